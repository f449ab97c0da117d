/*
 * Button that passes only the first click to its listener until rearm is called.
 */
package com.TalraNo.Views.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class SingleClickButton extends Button {

    private OnClickListener listener;
    private boolean clicked;

    public SingleClickButton(Context context) {
        super(context);

        init();
    }

    public SingleClickButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SingleClickButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public void rearm() {
        clicked = false;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is only stored here; the handler set in init decides whether to call it.
        this.listener = onClickListener;
    }

    private void init() {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clicked && listener != null) {
                    listener.onClick(v);
                }

                // Set even when no listener exists, so a click before setOnClickListener still
                // uses up the single click.
                clicked = true;
            }
        });
    }

}
