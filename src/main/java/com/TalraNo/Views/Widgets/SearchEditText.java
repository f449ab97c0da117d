/*
 * Edit text for search input that fills the width of its RelativeLayout parent and uses a font
 * from the app's assets.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class SearchEditText extends EditText {

    private static final String FONT_FILENAME = "PFDinTextCondPro-Medium.ttf";
    private static final float[] FONT_SIZE_FACTORS = new float[]{0.05625f, 0.031640626f};

    public SearchEditText(Context context) {
        super(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        // The typeface is loaded from the asset file anew for each instance.
        Typeface font = Typeface.createFromAsset(context.getAssets(), FONT_FILENAME);
        setTypeface(font);
        setBackgroundColor(0xFF008000);
    }

}
