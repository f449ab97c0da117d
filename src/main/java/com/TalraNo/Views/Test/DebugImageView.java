/*
 * Image view that draws the server path stored in its serverPath tag as red text over the image,
 * so a test list shows which file each cell displays.
 */
package com.TalraNo.Views.Test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.TalraNo.ImageProcessor.RecyclingImageView;
import com.TalraNo.R;

public class DebugImageView extends RecyclingImageView {
    private Paint paint;

    public DebugImageView(Context context) {
        super(context);
        init();
    }

    public DebugImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DebugImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Read on every draw. A view whose tag was never set draws only the image.
        final String serverPath = (String) getTag(R.id.serverPath);
        if (serverPath != null) {
            // The text is drawn after super.onDraw so it lies on top of the bitmap. y = 20 is the
            // baseline, which matches the 20px text size so the text starts at the top edge.
            canvas.drawText(serverPath, 0,20, paint);
        }
    }

    /**
     * Opaque dark red fill paint. Paint.setTextSize takes pixels, not sp.
     */
    private void init() {
        paint = new Paint();
        paint.setColor(0xFF800000);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(20);
    }
}
