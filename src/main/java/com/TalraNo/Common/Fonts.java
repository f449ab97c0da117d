/*
 * Loads three condensed typefaces from the app's assets into shared static fields, hands them out
 * through getters, and applies one to a view based on the variant that view reports.
 * initWithContext must run before any getter or setTypeface, because until then every typeface
 * field is null.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.graphics.Typeface;

import com.TalraNo.Views.Widgets.typefacesupport.ViewWithTypeface;

public class Fonts {

    private static Context context;

    private static Typeface lightFont;
    private static Typeface boldFont;
    private static Typeface regularFont;

    public static void initWithContext(Context ctx) {
        context = ctx;
        lightFont = Typeface.createFromAsset(ctx.getAssets(), "RobotoCondensed-Light.ttf");
        boldFont = Typeface.createFromAsset(ctx.getAssets(), "RobotoCondensed-Bold.ttf");
        regularFont = Typeface.createFromAsset(ctx.getAssets(), "RobotoCondensed-Regular.ttf");
    }

    public static Typeface getLightFont() {
        return lightFont;
    }

    public static Typeface getBoldFont() {
        return boldFont;
    }

    public static Typeface getRegularFont() {
        return regularFont;
    }

    public static void setTypeface(ViewWithTypeface v) {
        switch (v.getTypefaceVariant()) {
            // on demand: put more typefaces here
            case MEDIUM:
                v.setTypeface(regularFont);
                break;
            case BOLD:
                v.setTypeface(boldFont);
                break;
            // Any other variant falls back to the light face.
            default:
                v.setTypeface(lightFont);
                break;
        }
    }
}
