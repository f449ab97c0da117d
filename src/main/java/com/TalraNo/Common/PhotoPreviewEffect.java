/*
 * Turns a bitmap into a preview: it scales the bitmap to the photoPreviewWidth and
 * photoPreviewHeight dimensions, then clips it to a rectangle with 17dp rounded corners on a
 * transparent ARGB_8888 canvas. Both the input and the scaled copy are recycled, so the caller
 * must not use src after apply() returns.
 */
package com.TalraNo.Common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.TalraNoApplication;
import com.TalraNo.R;

/**
 * для фотографии делаем маленькую копию с закругленными углами
 */
public class PhotoPreviewEffect implements ImageProcessor.BitmapModifier
{
	@Override
	public Bitmap apply(Bitmap src)
	{
		Paint paint = new Paint();
		RectF rectF = new RectF();
		Rect rect = new Rect();
		int round = (int)Utils.convertDpToPixel(17.0f);

		final PorterDuffXfermode srcIn = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
		Resources rs = TalraNoApplication.getInstance().getResources();
		int width = (int)rs.getDimension(R.dimen.photoPreviewWidth);
		int height = (int)rs.getDimension(R.dimen.photoPreviewHeight);
		
		Bitmap original = Bitmap.createScaledBitmap(src, width, height, true);
		// createScaledBitmap can return src itself when it is already the target size; src is
		// recycled only when it differs, because original still has to be drawn below.
		if (original != src)
			src.recycle();
		System.gc();

		Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOut);
		// Starts fully transparent, so the area outside the rounded corners stays see-through.
		canvas.drawARGB(0, 0, 0, 0); //фон

		// Сначала рисуем «маску»
		int color = 0xffcccccc;
		paint.reset();
		paint.setColor(color);
		paint.setAntiAlias(true);
		rectF.set(0, 0, width, height);
		canvas.drawRoundRect(rectF, round, round, paint);
		// Теперь собственно изображение. Способ отрисовки задан выше.
		paint.setXfermode(srcIn);
		rect.set(0, 0, width, height);
		canvas.drawBitmap(original, rect, rect, paint);
		// When original is src, this also recycles the caller's bitmap.
		original.recycle();
		
		System.gc();
		return bmOut;
	}
}
