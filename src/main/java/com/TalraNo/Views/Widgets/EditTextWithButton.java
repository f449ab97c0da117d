/*
 * Pairs a single-line edit text with an image button at its right edge and switches them between
 * two states. In EDITABLE the field is enabled and the button hidden. In NOT_EDITABLE the field is
 * disabled, padded on the right for the button's image, and the button is shown. Pressing the
 * button clears the text and returns to EDITABLE, and each actual state change is reported to an
 * optional listener.
 */
package com.TalraNo.Views.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.R;
import com.TalraNo.Views.Widgets.typefacesupport.EditTextWithTypeface;

public class EditTextWithButton extends RelativeLayout {

    private EditTextWithTypeface editText;
    private ImageButton button;
    private OnStateChangedListener onStateChangedListener;
    /**
     * Starts null, so the first setState call from init always applies its changes and notifies.
     */
    private EditTextWithButton.State state;
    private Drawable buttonDrawable = getResources().getDrawable(R.drawable.cross);

    public EditTextWithButton(Context context) {
        super(context);
        init();
    }

    public EditTextWithButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public CharSequence getText() {
        return editText.getText();
    }

    /**
     * Both children must exist before setState runs, since it touches both the edit text and the
     * button.
     */
    private void init() {
        initEditText();
        initButton();

        addView(editText);
        addView(button);

        // The layout editor previews the NOT_EDITABLE look, with the button shown.
        if (isInEditMode()) {
            setState(State.NOT_EDITABLE);
        } else {
            setState(State.EDITABLE);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initButton() {
        button = new ImageButton(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // 8 dp is converted using the display density; at a density of 2.0 this gives 16 pixels of
        // top margin.
        float top = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        layoutParams.setMargins(0, (int) top, 0, 0);
        button.setLayoutParams(layoutParams);
        button.setImageDrawable(buttonDrawable);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only in NOT_EDITABLE, so this check matches it. Switching
                // to EDITABLE also hides the button and calls the listener.
                if (state != State.EDITABLE) {
                    editText.setText("");
                    setState(State.EDITABLE);
                }
            }
        });
    }

    private void initEditText() {
        // Inflating with a null root drops the layout's own layout parameters, which are replaced
        // just below. The layout's root must be an EditTextWithTypeface or the cast fails.
        editText = (EditTextWithTypeface) LayoutInflater.from(getContext()).inflate(R.layout.v_et_with_typeface, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        editText.setLayoutParams(layoutParams);
        editText.setSingleLine();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        // Setting the current state again does nothing, and the listener is not called.
        if (this.state != state) {
            if (state == State.EDITABLE) {
                // The right padding is set equal to the left one, replacing what the NOT_EDITABLE
                // state put there.
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingLeft(), editText.getPaddingBottom());
                editText.setEnabled(true);
                button.setVisibility(View.GONE);
            } else {
                // A right padding equal to the cross image's intrinsic width keeps the text from
                // running under the button.
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), buttonDrawable.getIntrinsicWidth(), editText.getPaddingBottom());
                editText.setEnabled(false);
                button.setVisibility(View.VISIBLE);
            }

            this.state = state;
            if (onStateChangedListener != null) {
                onStateChangedListener.stateChanged(state);
            }
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        editText.setOnEditorActionListener(l);
    }

    public void setFilters(InputFilter[] filters) {
        editText.setFilters(filters);
    }

    public interface OnStateChangedListener {
        void stateChanged(State thisState);
    }

    public enum State {
        NOT_EDITABLE, EDITABLE
    }
}
