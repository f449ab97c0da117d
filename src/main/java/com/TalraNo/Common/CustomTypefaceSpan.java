/*
 * Text span that puts a given Typeface on the paint both when the text is measured and when it is
 * drawn, so the measured width matches what is painted. A colour, when given, is applied only at
 * draw time. Both update methods go through applyTypeface, which fakes any bold or italic that the
 * surrounding text asked for but the new typeface lacks.
 */
package com.TalraNo.Common;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the spanned text in a given Typeface object (TypefaceSpan itself takes only a family
 * name) and, in the three-argument form, in a given colour.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    /**
     * Null means the paint keeps its current colour. It is boxed so that no int value has to stand
     * for "none".
     */
    private final Integer color;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        this(family, typeface, null);
    }

    public CustomTypefaceSpan(String family, Typeface typeface, int color) {
        this(family, typeface, Integer.valueOf(color));
    }

    private CustomTypefaceSpan(String family, Typeface typeface, Integer color) {
        super(family);
        this.typeface = typeface;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint);
        if (color != null)
            paint.setColor(color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    /**
     * Keeps the bold or italic style of the text around the span by faking what the typeface lacks.
     */
    private void applyTypeface(Paint paint) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        // These are the style bits the old typeface had and the new one lacks. For example, an old
        // BOLD_ITALIC and a new ITALIC leave only BOLD to fake.
        int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);
        // A negative skew slants the glyphs to the right, which imitates italic for a typeface
        // that has none.
        if ((fake & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);

        paint.setTypeface(typeface);
    }
}
