/*
 * Stateless helpers shared by screens and data code: parsing key=value strings, comparing
 * locations, reporting logic errors with stack traces through the request pool, reflection-based
 * binding of model getters into FillableView widgets, bitmap sampling, rounding and barcode
 * rendering, card image thumbnails and renames, API timestamp conversion, camera size choice and
 * distance formatting. walkViewTree drives both fillViewsWithData and setupFonts. The two sampled
 * decoders share calculateInSampleSize, the sendLogicError overloads share
 * convertStackTraceToString, and findMaximumSizeWithAspect falls back to findMaximumSize. No
 * fields are kept between calls.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.TalraNo.Config;
import com.TalraNo.Model.Brand;
import com.TalraNo.NetClient.Actions.BrandList;
import com.TalraNo.NetClient.Actions.ReportLogicError;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.Widgets.FillableView;
import com.TalraNo.Views.Widgets.typefacesupport.ViewWithTypeface;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Utils {
	
	public static interface OnViewFoundListener {
		public void onViewFound(View view);
	}
	
	/**
	 * Splits on '&' then '='; only parts with exactly one non-empty split pair are kept, and a
	 * later duplicate key overwrites an earlier one. No URL decoding is done. Example:
	 * "a=1&b&c=2&d=x=y" gives {a=1, c=2}.
	 */
	public static Map<String, String> keyValueStringToMap(String s) {
		final Map<String, String> map = new HashMap<String, String>();
		 
		String[] parts = s.split("&");
		for (String part : parts) {
			String[] ff = part.split("=");
			if (ff.length == 2) {
				map.put(ff[0], ff[1]);
			}
		}
		
		return map;
	}
	
	/**
	 * A new fix is rejected only when it falls inside the previous fix's accuracy radius and is
	 * itself less accurate. Example: previous accuracy 50 m, new fix 20 m away with accuracy 80 m
	 * gives false; with no previous fix the result is always true.
	 */
	public static boolean isBetterLocation(Location prevLocation, Location newLocation) {
		boolean result = true;
		
		if (prevLocation != null) {
			if (prevLocation.distanceTo(newLocation) < prevLocation.getAccuracy() && newLocation.getAccuracy() > prevLocation.getAccuracy()) {
				result = false;
			}			
		}
		
		return result;
	}
	
	/**
	 * Wrapping the value in an ORMLite SelectArg makes it a bound query parameter instead of text
	 * spliced into SQL.
	 */
	public static SelectArg wrapValueIntoSelectArg(Object value) {
		SelectArg selectArg = new SelectArg();
		selectArg.setValue(value);
		return selectArg;
	}
	
	public static void sendLogicError(String message, String details) {
		// The captured trace starts with the getStackTrace and sendLogicError frames themselves.
		sendLogicError(message, details, Thread.currentThread().getStackTrace());
	}
	
	public static void sendLogicError(String message, String details, StackTraceElement[] stacktrace) {
		ReportLogicError action = new ReportLogicError();
		action.setMessage(message);
		// Details and trace are separated by a blank line.
		action.setDetails(details + "\n\n" + convertStackTraceToString(stacktrace));
		RequestPoolManager.getInstance().getPool().executeAction(action);
	}
	
	public static String convertStackTraceToString(StackTraceElement[] stacktrace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement traceElement : stacktrace) {
			// A newline goes only between frames, so there is no trailing newline and an empty
			// array yields an empty string.
			if (sb.length() > 0)
			sb.append("\n");
			sb.append(traceElement);
		}
		return sb.toString();
	}

	@Deprecated
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {
		// The opaque rounded rectangle drawn first acts as a mask: SRC_IN then keeps bitmap pixels
		// only where it was painted, leaving the corners transparent. The input bitmap is
		// recycled, so callers must not use it afterwards.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		
		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		
		paint.setAntiAlias(true);			
		canvas.drawARGB(0, 0, 0, 0);
		
		paint.setColor(color);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		bitmap.recycle();
					
		return result;
	}
	
	public static void fillViewsWithData(final Object model, final ViewGroup rootView) {
		walkViewTree(rootView, FillableView.class, new OnViewFoundListener() {
			@Override
			public void onViewFound(View view) {
				FillableView fillableView = (FillableView) view;
				fillViewWithData(model, fillableView);
			}
		});
	}
	
	public static void setupFonts(final ViewGroup rootView) {
		walkViewTree(rootView, ViewWithTypeface.class, new OnViewFoundListener() {
			@Override
			public void onViewFound(View view) {
				ViewWithTypeface viewWithTypeface = (ViewWithTypeface) view;
				Fonts.setTypeface(viewWithTypeface);
			}
		});
	}
	
	public static void fillViewWithData(Object model, FillableView fillableView) {
		try {
			// Binding happens only when both arguments are present and the view names no model or
			// names the model's simple class name; when a Class is passed, its own simple name is
			// compared instead of "Class".
			if (model != null && fillableView != null &&
					( fillableView.getModelName() == null ||
							(model instanceof Class ? ((Class) model).getSimpleName() : model.getClass().getSimpleName())
									.equals(fillableView.getModelName()))) {
				
				Method getterMethod;
				// Passing a Class looks the getter up on that class, which lets static getters be
				// bound since invoke ignores the receiver for static methods. Example: field name
				// "title" resolves to a public getTitle().
				if (model instanceof Class) {
					getterMethod = ((Class) model).getMethod("get" + StringUtils.capitalize(fillableView.getFieldName()));
				} else {
					getterMethod = model.getClass().getMethod("get" + StringUtils.capitalize(fillableView.getFieldName()));
				}
				Object data = getterMethod.invoke(model);
				// Any non-null value is shown through String.valueOf, e.g. an Integer 5 becomes
				// "5"; null is passed through as null.
				fillableView.setData(data == null ? null : String.valueOf(data));
			}
				
		} catch (NoSuchMethodException e) {
				
		} catch (InvocationTargetException e) {
			throw new RuntimeException("InvocationTargetException: " + e.getMessage());			
		} catch (IllegalAccessException e) {
			throw new RuntimeException("IllegalAccessException: " + e.getMessage());
		}
		
	}
	
	/**
	 * Depth-first: a child group's descendants are reported before the group itself, and the root
	 * view is never tested.
	 */
	public static void walkViewTree(ViewGroup rootView, Class searchingViewClass, OnViewFoundListener onViewFoundListener) {
		
		if (rootView != null) {
			
			int childCount = rootView.getChildCount();
			
			for (int i=0; i<childCount; i++) {
				View view = rootView.getChildAt(i);
				
				if (view instanceof ViewGroup) {
					walkViewTree((ViewGroup) view, searchingViewClass, onViewFoundListener);
				}
				
				if (searchingViewClass.isInstance(view)) {
					onViewFoundListener.onViewFound(view);
				}
			}
		}
	}
	
	@Deprecated
	public static Bitmap decodeSampledBitmapFromStorage(String filepath, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		
		// The first decode only fills the bounds in options; the sample size is then derived from
		// them before the real decode.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(filepath, options);
		
		return bitmap;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources resources, int resourceId, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resourceId, options);
		
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
		
		return bitmap;		
	}
	
	/**
	 * Doubles the sample size while both halved dimensions stay above the request. Example:
	 * 4000x3000 with request 1000x750 halves to 2000x1500; size 1 passes and becomes 2, then 750 >
	 * 750 fails, so 2 is returned and the decode is 2000x1500. Images within the request get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		
		int inSampleSize = 1;
		
		if (height > reqHeight || width > reqWidth) {

			// Half of the raw height and width
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
	
	public static Bitmap getBarcodeBitmap(BarcodeFormat barcodeFormat, String content, int barcodeWidth, int barcodeHeight) {
		Writer writer = new MultiFormatWriter();
		
		// Row-major pixel buffer: row j starts at j*barcodeWidth, filled black where the matrix
		// bit is set and white elsewhere.
		int[] pixels = new int[barcodeWidth * barcodeHeight];
		
		try {
			BitMatrix bitMatrix = writer.encode(content, barcodeFormat, barcodeWidth, barcodeHeight);
			
			for (int j=0; j<barcodeHeight; j++) {
				int offset = j*barcodeWidth;
				for (int i=0; i<barcodeWidth; i++) {
					pixels[offset + i] = bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE;
				}
			}
			
		} catch (WriterException e) {
			throw new RuntimeException("WriterException: " + e.getMessage());
		}
		
		Bitmap bitmap = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, barcodeWidth, 0, 0, barcodeWidth, barcodeHeight);
		
		return bitmap;
	}
	
	public static void createCardImageThumb(Context context, String fullImageFileName, String thumbImageFileName) {
		try {
			File storageDirFile = context.getDir(Config.getImageStorageDirName(), Context.MODE_PRIVATE);
			File fullImageFile = new File(storageDirFile, fullImageFileName);
			File thumbImageFile = new File(storageDirFile, thumbImageFileName);
			
			FileInputStream fos = new FileInputStream(fullImageFile);
			FileOutputStream out = new FileOutputStream(thumbImageFile);
			
			Bitmap fullImageBitmap = BitmapFactory.decodeStream(fos);
			
			// The thumbnail is always 310x194 dp converted to pixels, whatever the source aspect;
			// JPEG quality 100 is then used.
			int thumbWidth = (int) convertDpToPixel(310.0f);
			int thumbHeight = (int) convertDpToPixel(194.0f);
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(fullImageBitmap, thumbWidth, thumbHeight, false);
			// createScaledBitmap can return the source itself when the size already matches, so
			// recycling it then would destroy the bitmap about to be compressed.
			if (scaledBitmap != fullImageBitmap)
				fullImageBitmap.recycle();
			System.gc();
			
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			
			scaledBitmap.recycle();
			System.gc();
			
			fos.close();
			out.close();
			
		} catch (FileNotFoundException e) {
			throw new RuntimeException("FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException("IOException: " + e.getMessage());
		}
	}
	
	public static float calculateAspect(Context context, int drawableId) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), drawableId, o);
		
		// Reads only the image bounds, no pixels, and returns width divided by height.
		return ((float) o.outWidth) / o.outHeight;
	}
	
	/**
	 * API timestamps are in seconds and are scaled to milliseconds, e.g. 90 becomes 90000 ms; 0
	 * means absent and yields null.
	 */
	public static Date apiTimestampToDate(long timestamp) {
		Date date = null;
		
		if (timestamp != 0) {
			date = new Date();
			date.setTime(timestamp * 1000l);
		}
		
		return date;
	}
	
	public static String apiTimestampToDateString(long timestamp) {
		String dateString = null;
		
		if (timestamp != 0) {
			// '0' is not a pattern letter, so it prints as literal zeros after the milliseconds,
			// giving six fraction digits such as ".123000".
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS000");
			dateString = format.format(apiTimestampToDate(timestamp)); 
		}
		
		return dateString;
	}
	
	/**
	 * Returns milliseconds, not the seconds apiTimestampToDate takes; empty, null or unparsable
	 * input returns 0. Both directions use the default time zone.
	 */
	public static long dateStringToTimestamp(String dateSting) {
		long timestamp = 0;
		
		if (!StringUtils.isEmpty(dateSting)) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			// Only the first three fraction digits are milliseconds.
			String trimmed = dateSting;
			// Example: "...12:30:45.123000" is cut to "...12:30:45.123" before parsing.
			int dotIndex = trimmed.lastIndexOf('.');
			if (dotIndex >= 0 && trimmed.length() > dotIndex + 4) {
				trimmed = trimmed.substring(0, dotIndex + 4);
			}
			try {
				timestamp = format.parse(trimmed).getTime();
			} catch (ParseException e) {
				
			}
		}
		
		return timestamp;
	}
	
	/**
	 * Both null and the literal text "null" become an empty string.
	 */
	public static String apiNullStringToEmptyString(String apiStringResponse) {
		String result = "";
		
		if (apiStringResponse == null) {
			result = "";
		} else {
			if (apiStringResponse.equals("null")) {
				result = "";
			} else {
				result = apiStringResponse;
			}
		}
		
		return result;
	}
	
	/**
	 * Ratios here are height divided by width. Among sizes within 0.04 of the target ratio the one
	 * with the nearest height wins; if none qualifies, the nearest height over all sizes is taken.
	 * Example: target 1280x720 (0.5625) accepts 1920x1080 with height difference 360. An empty
	 * list returns null.
	 */
	public static Camera.Size getClosestSize(List<Camera.Size> supportedSizes, int width, int height) {
		final double ASPECT_TOLERANCE = 0.04;
		double targetRatio = (double) height / width;
		
		if (supportedSizes == null) return null;
		
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		
		int targetHeight = height;
		
		for (Camera.Size size : supportedSizes) {
			double ratio = (double) size.height / size.width;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : supportedSizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		
		return optimalSize;
	}
	
	public static Camera.Size findMaximumSize(List<Camera.Size> pictureSizes) {
		Camera.Size maximumPictureSize = null;
		for (Camera.Size size : pictureSizes) {
			// A size replaces the current best when it is wider or taller, so the result depends
			// on list order rather than area. Example: [1000x500, 800x600] ends at 800x600.
			if (maximumPictureSize == null || maximumPictureSize.width < size.width
					|| maximumPictureSize.height < size.height) {
				maximumPictureSize = size;
			}
		}
		return maximumPictureSize;
	}
	
	public static Camera.Size findMaximumSizeWithAspect(List<Camera.Size> pictureSizes, float aspect) {
		
		final float ASPECT_TOLERANCE = 0.04f;
		
		Camera.Size maximumPictureSize = null;
		for (Camera.Size size : pictureSizes) {
			// Aspect here is width divided by height, the inverse of getClosestSize's ratio.
			float currentAspect = (float) size.width / size.height;
			if (Math.abs(currentAspect - aspect) < ASPECT_TOLERANCE &&
					(maximumPictureSize == null || maximumPictureSize.width < size.width
							|| maximumPictureSize.height < size.height)) {
					maximumPictureSize = size;
			}
		}
		
		if (maximumPictureSize == null) {
			maximumPictureSize = findMaximumSize(pictureSizes);
		}
		
		return maximumPictureSize;
	}
	
	public static String getFormattedDistance(Context context, float meters) {
		String formattedMetres;
		
		// Example: 0 gives "0 m", 1500 gives "1.5 km", exactly 1000 stays "1000 m" and 999.9 is
		// truncated to "999 m". String.format follows the default locale, so the decimal separator
		// can be a comma.
		if (meters == 0) {
			formattedMetres = "0 " + context.getResources().getString(R.string.METERS_ABBREVIATION);
		} else {
			if (meters > 1000) {
				formattedMetres = String.format("%.1f ", meters / 1000) + context.getResources().getString(R.string.KILOMETERS_ABBREVIATION);
			} else {
				formattedMetres =  String.format("%d ", (int) meters) + context.getResources().getString(R.string.METERS_ABBREVIATION);
			}
		}
		
		return formattedMetres;
	}
	
	public static String getMimeType(String url) {
		String type;
		
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        // Extensions with no known type produce null.
	        type = mime.getMimeTypeFromExtension(extension);
	    } else {
	    	type = null;
	    }
	    
	    return type;
	}

	/**
	 * Null, empty or whitespace-only data hides the text view; the extra views always take the
	 * same visibility as the text view.
	 */
	public static void populateDataOrHide(TextView textView, String data, View ... extraViewsToHide) {
		if (StringUtils.isBlank(data)) {
			textView.setVisibility(View.GONE);
		
			for (View extraViewToHide : extraViewsToHide) {
				extraViewToHide.setVisibility(View.GONE);
			}
		} else {
			textView.setVisibility(View.VISIBLE);
			
			for (View extraViewToHide : extraViewsToHide) {
				extraViewToHide.setVisibility(View.VISIBLE);
			}
			
			textView.setText(data);
		}
	}
	
	public static void updateBrandListIfNecessary() {
		if (Brand.isBrandListOutdated()) {
    		BrandList action = new BrandList();
    		action.setQuery("");
    		RequestPoolManager.getInstance().getPool().executeAction(action);
    		
    		// The update time is recorded as soon as the request is queued, not when it completes,
    		// so no new request is sent until Brand reports the list outdated again.
    		Brand.setBrandListUpdateTime(System.currentTimeMillis());
    	}
	}
	
	public static float convertDpToPixel(float dp){
		// Density-independent conversion px = dp × dpi / 160; e.g. 310 dp at 480 dpi gives 930 px.
		float px = dp * (DeviceInfo.getInstance().getDensityDpi() / 160f);
		return px;
	}
	
    public static float convertPixelsToDp(float px){
    	float dp = px / (DeviceInfo.getInstance().getDensityDpi() / 160f);
    	return dp;
    }
    
    public static void renameCardImage(Context context, String oldFileName, String newFileName) {
    	File storageDirFile = context.getDir(Config.getImageStorageDirName(), Context.MODE_PRIVATE);
		File oldFile = new File(storageDirFile, oldFileName);
		File newFile = new File(storageDirFile, newFileName);
		
		// The result of renameTo is ignored, so a failed rename leaves the old file in place
		// without any error.
		oldFile.renameTo(newFile);
    }
    
	public static <T> String collectionToString(Collection<T> collection, String prefix, String postfix, String separator1) {
		String result;
		
		// A null or empty collection yields null rather than an empty string.
		if (collection == null || collection.size() == 0) {
			result = null;
		} else {
			String separator = separator1 == null ? ", " : separator1;
			StringBuilder sb = new StringBuilder();
			
			if (prefix != null) sb.append(prefix);
			for (T object : collection) {
				sb.append(object).append(separator);
			}
			// Drops the separator appended after the last element. Example: [a, b] with prefix
			// "[", postfix "]" and a null separator gives "[a, b]".
			sb.setLength(sb.length() - separator.length());
			if (postfix != null) sb.append(postfix);
			
			result = sb.toString();
		}

		return result;
	}
}
