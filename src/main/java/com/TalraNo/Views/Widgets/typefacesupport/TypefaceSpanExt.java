/*
 * Passes the family name and the platform typeface unchanged to CustomTypefaceSpan and adds no
 * behaviour of its own.
 */
package com.TalraNo.Views.Widgets.typefacesupport;

import com.TalraNo.Common.CustomTypefaceSpan;

/**
 * Span drawing text in a given typeface; the work is done by CustomTypefaceSpan. The parameter is
 * android.graphics.Typeface, not this package's Typeface enum.
 */
public class TypefaceSpanExt extends CustomTypefaceSpan {
    public TypefaceSpanExt(String family, android.graphics.Typeface typeface) {
        super(family, typeface);
    }
}
