/*
 * A span that turns off underlining for the text it covers and leaves every other paint setting as
 * it is.
 */
package com.TalraNo.Views.Widgets.spans;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText( false );
    }
}
