/*
 * Shows a card picture composed with a shadow frame. On the first draw only, it reads the server
 * path, the previously loaded path and the card id from view tags. It locks the card and asks
 * ImageCache to load the image at the measured size, with the old path as placeholder and
 * mock_card as fallback, then releases the card. The bitmap modifier places the downloaded image
 * inside the card area and draws the shadow template over it. Every later draw goes straight to
 * the superclass.
 */
package com.TalraNo.Views.CardScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.ShowCardMetrics;
import com.TalraNo.Common.Utils;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.Model.Card;
import com.TalraNo.R;
import com.TalraNo.Views.Widgets.AspectImageView;

public class CardImageView extends AspectImageView {
    /**
     * Set before the cache request is made, so each view instance issues the request once,
     * whatever happens after.
     */
    private boolean placeholderHasBeenDisplayed;

    public CardImageView(Context context) {
        super(context);
    }

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!placeholderHasBeenDisplayed) {
            placeholderHasBeenDisplayed = true;
            String serverPath = (String) getTag(R.id.serverPath);
            String loadedServerPath = (String) getTag(R.id.loadedServerPath);
            // All three tags must be set before the view first draws; a missing card id fails when
            // the null Integer is unboxed.
            int id = (Integer) getTag(R.id.cardId);

            Card.lockCardWithId(id);

            ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
            options.width = getMeasuredWidth();
            options.height = getMeasuredHeight();
            options.placeholderFilePath = loadedServerPath;

            ImageProcessor.BitmapModifier bitmapModifier = new ImageProcessor.BitmapModifier() {
                @Override
                public Bitmap apply(Bitmap originalBitmap) {
                    Bitmap bmp = originalBitmap;
                    int w = getMeasuredWidth();
                    int h = getMeasuredHeight();
                    // Before layout the size is zero, and the original bitmap is returned
                    // unchanged.
                    if (w != 0 && h != 0) {
                        ShowCardMetrics metrics = new ShowCardMetrics(w, h);
                        Point cardImageSize = metrics.getImageSize();
                        Point cardImageMargins = metrics.getImageMargins();

                        Bitmap templateBmp = Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.show_card_shadow, w, h);
                        Bitmap scaledTemplateBmp = Bitmap.createScaledBitmap(templateBmp, w, h, true);
                        // createScaledBitmap can return its input when the size already matches,
                        // so the template is recycled only when a new copy was made.
                        if (scaledTemplateBmp != templateBmp)
                            templateBmp.recycle();
                        System.gc();

                        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                        // The card image is stretched 5 pixels wider and taller than the area from
                        // ShowCardMetrics and drawn at its margins.
                        Bitmap croppedBmp = Bitmap.createScaledBitmap(originalBitmap, cardImageSize.x + 5, cardImageSize.y + 5, true);
                        Canvas canvas = new Canvas(bmp);

                        canvas.drawBitmap(croppedBmp, cardImageMargins.x, cardImageMargins.y, null);
                        // The template is drawn second, so it lies on top of the card image.
                        canvas.drawBitmap(scaledTemplateBmp, 0, 0, null);
                        // The composed bitmap replaces the original, which is recycled and must
                        // not be used after apply returns a non-zero-size result.
                        originalBitmap.recycle();
                        System.gc();
                    }
                    return bmp;
                }
            };
            ImageCache.getInstance().showBitmapInImageView(serverPath, this, options, bitmapModifier, "CardImageView", R.drawable.mock_card);

            Card.releaseCardWithId(id);

        } else {
            super.onDraw(canvas);
        }
    }

}
