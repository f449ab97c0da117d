/*
 * ImageView that draws a barcode described by a "FORMAT value" string given through setData.
 * onMeasure builds a ShowBarcodeMetrics box with a 1.466 width-to-height ratio fitted to the width
 * in portrait or the height in landscape. It asks that box for the barcode's pixel size and uses
 * it as the view size. onDraw renders a barcode bitmap of that size when no drawable is set.
 * modelName and fieldName come from XML attributes and identify the view to FillableView callers.
 */
package com.TalraNo.Views.GetCardFromPosScreen;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.TalraNo.Common.ShowBarcodeMetrics;
import com.TalraNo.Common.Utils;
import com.TalraNo.R;
import com.TalraNo.Views.Widgets.FillableView;
import com.google.zxing.BarcodeFormat;

import org.apache.commons.lang3.StringUtils;

public class BarcodeImageView extends ImageView implements FillableView
{
    public static final String TAG = "BarcodeImageView(!@#)";

    private BarcodeFormat format;

    private String data;
    private String modelName;
    private String fieldName;
    private ShowBarcodeMetrics metrics;

    public BarcodeImageView(Context context)
    {
        super(context);
    }

    public BarcodeImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Attributes are read only at run time; the layout editor's preview (isInEditMode) skips
        // them.
        if (!isInEditMode()) extractAttributes(context, attrs);
    }

    public BarcodeImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (!isInEditMode()) extractAttributes(context, attrs);
    }

    @Override protected void onDraw(Canvas canvas)
    {
        if (getDrawable() == null)
        {
            // Relies on metrics from an earlier onMeasure and on format and data from setData.
            Point px = metrics.getBarcodeSize(data, format);
            Bitmap bitmap = Utils.getBarcodeBitmap(format, data, px.x, px.y);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        super.onDraw(canvas);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);


        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Example: portrait width 733 gives height (int)(733 / 1.466) = 500; in landscape,
            // height 500 gives width (int)(500 * 1.466) = 733.
            metrics = new ShowBarcodeMetrics(width, (int)(width / 1.466));
        }
        else
        {
            metrics = new ShowBarcodeMetrics((int)(height * 1.466), height);
        }

        Point px = metrics.getBarcodeSize(data, format);
        // Replaces the size that super.onMeasure just set with the barcode size from metrics.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(px.x, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(px.y, MeasureSpec.EXACTLY));
    }

    @Override
    public String getFieldName()
    {
        return fieldName;
    }

    @Override
    public String getModelName()
    {
        return modelName;
    }

    @Override
    public void setData(String data)
    {
        // StringUtils.split with no separator splits on whitespace and drops empty tokens, so
        // "QR_CODE  abc" becomes ["QR_CODE", "abc"]. A value that itself contains a space gives
        // three parts and is rejected.
        String[] splitData = StringUtils.split(data);
        if (splitData.length != 2)
          throw new IllegalArgumentException("Argument format must contain format and barcode splitted by space");

        // valueOf throws IllegalArgumentException when the first token is not a BarcodeFormat
        // constant name.
        format = BarcodeFormat.valueOf(splitData[0]);
        this.data = splitData[1];
    }

    private void extractAttributes(Context context, AttributeSet attrs)
    {
        // Indices 0 and 1 are positions in the R.styleable.BarcodeImageView attribute array.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BarcodeImageView, 0, 0);
        try
        {
            modelName = array.getString(0);
            fieldName = array.getString(1);
        }
        finally
        {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            array.recycle();
        }
    }
}
