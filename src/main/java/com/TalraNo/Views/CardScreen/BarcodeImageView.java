/*
 * Draws a barcode for the set number and format, producing the bitmap lazily on the first draw at
 * the view's measured size and then reusing it. When the format rejects the number it renders a QR
 * code instead, and while no bitmap exists it falls back to ordinary ImageView drawing.
 */
package com.TalraNo.Views.CardScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.TalraNo.Common.Utils;
import com.google.zxing.BarcodeFormat;

public class BarcodeImageView extends ImageView {

    public static final String TAG = "BarcodeImageView(!@#)";
    private String barcodeNumber;
    private BarcodeFormat barcodeFormat;
    /**
     * Once rendered, this cached bitmap is never rebuilt, because neither setter clears it; a
     * later change of number or format keeps showing the first image.
     */
    private Bitmap barcodeBitmap;

    public BarcodeImageView(Context context) {
        super(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarcodeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rendering waits until both number and format are set and uses the measured size, so it
        // only gives a correctly sized bitmap after layout.
        if (barcodeBitmap == null && barcodeFormat != null && barcodeNumber != null) {
            try {
                barcodeBitmap = Utils.getBarcodeBitmap(barcodeFormat, barcodeNumber, getMeasuredWidth(), getMeasuredHeight());
            } catch (IllegalArgumentException e) {
                // the number does not fit the format, fall back to a QR code
                barcodeBitmap = Utils.getBarcodeBitmap(BarcodeFormat.QR_CODE, barcodeNumber, getMeasuredWidth(), getMeasuredHeight());
            }
        }
        if (barcodeBitmap != null) {
            // The bitmap is drawn unscaled at the top-left corner, since it was generated at the
            // view's measured size.
            canvas.drawBitmap(barcodeBitmap, 0, 0, null);
        } else {
            super.onDraw(canvas);
        }
    }

    public String getBarcodeNumber() {
        return barcodeNumber;
    }

    public void setBarcodeNumber(String barcodeNumber) {
        this.barcodeNumber = barcodeNumber;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public void setBarcodeFormat(BarcodeFormat barcodeFormat) {
        this.barcodeFormat = barcodeFormat;
    }
}
