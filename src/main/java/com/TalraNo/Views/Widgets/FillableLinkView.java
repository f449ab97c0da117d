/*
 * Text view that shows a link. setData takes a URL, optionally followed by words, opens the URL on
 * click through UrlClickListener and underlines the text it displays.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;

import com.TalraNo.Common.UrlClickListener;

import org.apache.commons.lang3.StringUtils;

public class FillableLinkView extends FillableTextView {

    public FillableLinkView(Context context) {
        super(context);
    }

    public FillableLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FillableLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setData(String data) {
        // Splitting is on whitespace: null gives null and blank text gives an empty array, and the
        // parent treats both as empty.
        String[] splittedData = StringUtils.split(data);
        if (splittedData == null || splittedData.length == 0) {
            super.setData(null);
            return;
        }

        String urlString;
        String linkText;
        if (splittedData.length == 1) {
            // With one token the whole untrimmed input is used, so " u " keeps its spaces. "u a b"
            // would give URL "u" and text "a b".
            urlString = data;
            linkText = data;
        } else {
            urlString = splittedData[0];
            linkText = StringUtils.join(splittedData, " ", 1, splittedData.length);
        }

        setOnClickListener(new UrlClickListener(getContext(), urlString));
        super.setData(linkText);
        makeUnderlined();
    }

    private void makeUnderlined() {
        SpannableString content = new SpannableString(getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        setText(content);
    }
}
