/*
 * Loads bitmaps from file paths into ImageViews off the UI thread and keeps decoded drawables in a
 * process-wide LRU memory cache. init must run before getInstance, which otherwise throws; init
 * builds the singleton and sets the resources and placeholder that later calls read. A show call
 * first looks up the path plus key specifier in the cache. On a miss it cancels any task already
 * bound to the view for a different path, puts an AsyncDrawable holding the placeholder and a new
 * BitmapWorkerTask into the view, and starts the task. The task decodes the file, possibly
 * downsampled into a reused bitmap, applies the modifier, caches the result and sets it only if
 * the view still points at that task.
 */
package com.TalraNo.ImageProcessor;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.TalraNo.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static com.TalraNo.Common.LogUtils.LOGD;
import static com.TalraNo.Common.LogUtils.makeLogTag;

public class ImageProcessor {

	private static final String TAG = makeLogTag(ImageProcessor.class);

	private Resources resources;
	private Bitmap placeholderBitmap;

	/**
	 * Keyed by file path concatenated with the cache key specifier; sizeOf counts entries in
	 * kilobytes, so the capacity passed in the constructor is a kilobyte budget.
	 */
	private LruCache<String, BitmapDrawable> memoryCache;

	/**
	 * Passed to checkState of evicted ReusingBitmapDrawable entries and searched by
	 * getBitmapFromReusableSet for decode targets; soft references let the VM clear entries under
	 * memory pressure, and iteration locks the set explicitly.
	 */
	private final Set<SoftReference<Bitmap>> reusableBitmaps;

    private static ImageProcessor instance = null;
    private static float percent;

	private ImageProcessor() {
		reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

		long maxMemory = Runtime.getRuntime().maxMemory();
		int availableMemoryInKB = (int) (maxMemory / 1024);
		int availableMemoryInMB = availableMemoryInKB / 1024;

		System.out.println("ImageProcessor addBitmapToMemoryCache current memory= " + Runtime.getRuntime().freeMemory() / 1024 + "/" + Runtime.getRuntime().maxMemory() / 1024);

		// Capacity in kilobytes to match sizeOf, so about 6000 KB of bitmaps; a 1000x1000
		// ARGB_8888 image takes 3906 KB, leaving room for only one such entry.
		int cacheSize = 6000;

		memoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			// Runs on eviction, replacement and removal: marks the old drawable as no longer
			// cached, and for a ReusingBitmapDrawable on Honeycomb or later also hands the
			// reusable set to its checkState.
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				} else {
					if (ReusingBitmapDrawable.class.isInstance(oldValue)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ReusingBitmapDrawable reusingBitmapDrawable = (ReusingBitmapDrawable) oldValue;
							reusingBitmapDrawable.setIsCached(false);
							reusingBitmapDrawable.checkState(reusableBitmaps);
						}
					}
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable drawable) {
				// Integer division truncates, so a drawable under 1024 bytes counts as 0 and takes
				// no capacity.
				return getBitmapSize(drawable) / 1024;
			}
		};
	}

	public static ImageProcessor getInstance() {
		if (instance == null) {
			throw new IllegalStateException("ImageCache not initialized.");
		}

		return instance;
	}

	/**
	 * Each call replaces the singleton with a fresh instance and an empty cache; resources and
	 * placeholder are assigned after construction, so they are still null inside the constructor.
	 */
	public static void init(Resources resources, Bitmap placeholderBitmap, float percentOfAvailableMemoryToUseForCache) {
		percent = percentOfAvailableMemoryToUseForCache;
		instance = new ImageProcessor();
        instance.placeholderBitmap = placeholderBitmap;
		instance.resources = resources;
	}

	/**
	 * Show placeholder bitmap in empty image
	 */
	public void showBitmapInImageView(String bitmapFilePath, ImageView imageView, Options options, BitmapModifier bitmapModifier, String cacheKeySpecifier) {
		// A null or empty path shows the placeholder directly, with no cache lookup and no task.
		if (TextUtils.isEmpty(bitmapFilePath)) {
            imageView.setImageBitmap(placeholderBitmap);
		} else {
			// The key is path plus specifier, so one file with different specifiers is cached
			// separately; a null specifier appends the text null.
			final BitmapDrawable bitmapDrawable = getBitmapFromMemCache(bitmapFilePath + cacheKeySpecifier);

			if (bitmapDrawable != null) {
				imageView.setImageDrawable(bitmapDrawable);
			} else {
				// False only when the view already has a task loading this same path, in which
				// case nothing new starts and that task keeps running.
				if (cancelPotentialWork(bitmapFilePath, imageView)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView, options);

					// The AsyncDrawable binds the task to the view so getBitmapWorkerTask can find
					// it later, both for cancelling and for the check in onPostExecute.
					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
					imageView.setImageDrawable(asyncDrawable);

					// doInBackground reads these by position: path, modifier, specifier.
					task.execute(bitmapFilePath, bitmapModifier, cacheKeySpecifier);
				}
			}
		}
	}

    /**
     * Show mock resource in empty image
     */
    public void showBitmapInImageView(String bitmapFilePath, ImageView imageView, Options options, BitmapModifier bitmapModifier, String cacheKeySpecifier, int resMock) {
        if (TextUtils.isEmpty(bitmapFilePath)) {
            // The mock resource is decoded on the calling thread on every call, and again for the
            // loading placeholder when a task starts.
            imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), resMock));
        } else {
            final BitmapDrawable bitmapDrawable = getBitmapFromMemCache(bitmapFilePath + cacheKeySpecifier);
            if (bitmapDrawable != null) {
                imageView.setImageDrawable(bitmapDrawable);
            } else {
                if (cancelPotentialWork(bitmapFilePath, imageView)) {
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, options);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, BitmapFactory.decodeResource(imageView.getResources(), resMock), task);
                    imageView.setImageDrawable(asyncDrawable);
                    task.execute(bitmapFilePath, bitmapModifier, cacheKeySpecifier);
                }
            }
        }
    }

    @Deprecated
	private void showCardListItem(String bitmapFilePath, ImageView imageView, Options options, BitmapModifier bitmapModifier, String cacheKeySpecifier) {
		if (TextUtils.isEmpty(bitmapFilePath)) {
			imageView.setImageResource(R.drawable.mock_card);
		} else {
			final BitmapDrawable bitmapDrawable = getBitmapFromMemCache(bitmapFilePath + cacheKeySpecifier);

			if (bitmapDrawable != null) {
				imageView.setImageDrawable(bitmapDrawable);
			} else {
				if (cancelPotentialWork(bitmapFilePath, imageView)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView, options);

					final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
					imageView.setImageDrawable(asyncDrawable);

					task.execute(bitmapFilePath, bitmapModifier, cacheKeySpecifier);
				}
			}
		}
	}

	private void addBitmapToMemoryCache(String key, BitmapDrawable bitmapDrawable) {
		// An existing entry is never overwritten, so when two tasks finish for one key the first
		// drawable stays cached while the second is still returned to its view.
		if (getBitmapFromMemCache(key) == null) {
			// Flagged as cached before insertion; entryRemoved clears the flag when the entry
			// leaves the cache.
			if (RecyclingBitmapDrawable.class.isInstance(bitmapDrawable)) {
				((RecyclingBitmapDrawable) bitmapDrawable).setIsCached(true);
			}
			
			memoryCache.put(key, bitmapDrawable);
		}
		
		System.out.println("ImageProcessor addBitmapToMemoryCache current memory= " + Runtime.getRuntime().freeMemory() / 1024 + "/" + Runtime.getRuntime().maxMemory() / 1024);
	}

	private BitmapDrawable getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	/**
	 * Holds the view weakly so a pending decode does not keep a discarded view alive; the required
	 * size is fixed in the constructor from Options and may be completed from the file in the
	 * background.
	 */
	public class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
		private String bitmapFilePath;
		private String cacheKeySpecifier;

		private final WeakReference<ImageView> imageViewReference;

		/**
		 * Set only for ONLY_ONE_DIMENSION_KNOWN; makes doInBackground read the file's bounds to
		 * compute the missing dimension.
		 */
		private boolean needToDetermineUnknownMeasurementFromFile;

		private int requiredWidth;
		private int requiredHeight;

		public BitmapWorkerTask(ImageView imageView, Options options) {
			imageViewReference = new WeakReference<ImageView>(imageView);

			// PARAMETERS_UNKNOWN reaches the default and leaves both dimensions zero, which makes
			// doInBackground decode the file at full size.
			switch (options.type) {
				case WIDTH_AND_HEIGHT_KNOWN:
					requiredWidth = options.width;
					requiredHeight = options.height;
					break;

				case ONLY_ONE_DIMENSION_KNOWN:
					needToDetermineUnknownMeasurementFromFile = true;

					// Width wins when positive; otherwise height is taken as given, even if it is
					// zero.
					if (options.width > 0) {
						requiredWidth = options.width;
					} else {
						requiredHeight = options.height;
					}
					break;

				case ONLY_ONE_DIMENSION_AND_ASPECT_KNOWN:
					if (options.width > 0) {
						requiredWidth = options.width;
						// Aspect is width over height: width 300 with aspect 1.5 gives height 200,
						// and height 200 gives width 300; the cast truncates.
						requiredHeight = (int)(requiredWidth / options.aspect);
					} else {
						requiredHeight = options.height;
						requiredWidth = (int)(requiredHeight * options.aspect);
					}
					break;

				default:
					break;
			}
		}

		/**
		 * Null until doInBackground has started, so cancelPotentialWork treats a task that has not
		 * begun as loading a different path and cancels it.
		 */
		public String getBitmapFilePath() {
			return bitmapFilePath;
		}

		@Override
		protected BitmapDrawable doInBackground(Object... params) {
			BitmapDrawable bitmapDrawable = null;
			bitmapFilePath = (String) params[0];
			BitmapModifier bitmapModifier = (BitmapModifier)params[1];
			cacheKeySpecifier = (String)params[2];

			Bitmap bitmap = null;

			// Both zero decodes full size, both positive decodes downsampled; otherwise the
			// missing dimension is computed from the file when the flag is set.
			if ((requiredWidth == 0) && (requiredHeight == 0)) {
				LOGD(TAG, "BitmapWorkerTask: width and height are both zero, decoding full bitmap.");
				bitmap = BitmapFactory.decodeFile(bitmapFilePath);
			} else {
				if ((requiredWidth > 0) && (requiredHeight > 0)) {
					LOGD(TAG, "BitmapWorkerTask: width and height are known, decoding sampled bitmap.");
					bitmap = decodeSampledBitmap(bitmapFilePath, requiredWidth, requiredHeight);
				} else {
					if (needToDetermineUnknownMeasurementFromFile == true) {
						determineUnknownMeasurementFromFile();

						LOGD(TAG, String.format("BitmapWorkerTask: determined required width: %d and height: %d.", requiredWidth, requiredHeight));

						bitmap = decodeSampledBitmap(bitmapFilePath, requiredWidth, requiredHeight);
					} else {
						// Reached when, for example, WIDTH_AND_HEIGHT_KNOWN had a zero dimension;
						// null is returned and nothing is cached. A negative dimension skips this
						// return but leaves bitmap null, with the same outcome.
						if ((requiredWidth == 0) || (requiredHeight == 0)) {
							LOGD(TAG, String.format("BitmapWorkerTask: no measurement determination flag and one of required measurement is zero; width: %d, height %d.", requiredWidth, requiredHeight));
							return bitmapDrawable;
						}
					}
				}
			}

			// A failed decode leaves bitmap null, so nothing is cached and the placeholder stays.
			if (bitmap != null) {
                // apply bitmap modifications if such are given
                if (bitmapModifier != null) {
                    // The modified bitmap is what gets cached, under the key that includes the
                    // specifier.
                    bitmap = bitmapModifier.apply(bitmap);
                }

				// From Honeycomb a ReusingBitmapDrawable is used, whose bitmap entryRemoved can
				// offer through checkState; older versions get a RecyclingBitmapDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					bitmapDrawable = new ReusingBitmapDrawable(resources, bitmap);
				} else {
					bitmapDrawable = new RecyclingBitmapDrawable(resources, bitmap);
				}
				addBitmapToMemoryCache(bitmapFilePath + cacheKeySpecifier, bitmapDrawable);
			}

			return bitmapDrawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable bitmapDrawable) {
			// A cancelled task may already have cached its drawable in doInBackground; only the
			// view update is skipped.
			if (isCancelled()) {
				bitmapDrawable = null;
			}

			LOGD(TAG, String.format("Setting bitmapDrawable; bitmapDrawable: %s", bitmapDrawable));

			if (bitmapDrawable != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

				LOGD(TAG, String.format("Setting bitmapDrawable; imageView: %s", imageView));

				// Sets the result only if the view's AsyncDrawable still refers to this task, so a
				// view rebound to another path is not overwritten by a stale load.
				if ((this == bitmapWorkerTask) && (imageView != null)) {
					imageView.setImageDrawable(bitmapDrawable);
				}
			}
		}

		private void determineUnknownMeasurementFromFile() {
			final BitmapFactory.Options options = new BitmapFactory.Options();

			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(bitmapFilePath, options);

			// For example, a 1600x800 file gives aspect 2, so a required width of 400 yields
			// height 200.
			float aspect = (float) options.outWidth / (float) options.outHeight;

			if (requiredWidth != 0) {
				requiredHeight = (int)(requiredWidth / aspect);
			} else {
				requiredWidth = (int)(requiredHeight * aspect);
			}

			LOGD(TAG, String.format("Determined unknown measurement from file; required width: %d, required height: %d.", requiredWidth, requiredHeight));
		}

	}

	/**
	 * Returns true when a new load should start: the view has no task, or its task's path is
	 * unknown or differs, in which case that task is cancelled with interruption; returns false
	 * when the existing task already loads the same path.
	 */
	private boolean cancelPotentialWork(String path, ImageView imageView) {
		boolean cancelWork = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapFilePath = bitmapWorkerTask.getBitmapFilePath();

			if (bitmapFilePath == null || !bitmapFilePath.equals(path)) {
				bitmapWorkerTask.cancel(true);
			} else {
				cancelWork = false;
			}
		}

		return cancelWork;
	}

	/**
	 * Finds the task through the AsyncDrawable in the view; any other drawable, such as a finished
	 * bitmap, yields null.
	 */
	private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	/**
	 * Two passes: a bounds-only decode fills outWidth and outHeight, from which the sample size is
	 * derived, then the real decode at that sample size.
	 */
	private Bitmap decodeSampledBitmap(String bitmapFilePath, int requiredWidth, int requiredHeight) {
		// First decode with inJustDecodeBounds = true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapFilePath, options);

		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, requiredWidth, requiredHeight);

		LOGD(TAG, String.format("Decoding sampled bitmap; source width: %d, source height: %d, sample size: %d.", options.outWidth, options.outHeight, options.inSampleSize));

		// Decode bitmap with inSampleSize set
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Must follow setting inSampleSize, because canUseForInBitmap uses it to compute the
			// decoded size.
			addInBitmapOptions(options);
		}
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(bitmapFilePath, options);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void addInBitmapOptions(BitmapFactory.Options options) {
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;

		// Try and find a bitmap to use for inBitmap
		Bitmap inBitmap = getBitmapFromReusableSet(options);

		if (inBitmap != null) {
			options.inBitmap = inBitmap;
		}
	}

	private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
		Bitmap bitmap = null;

		// A quick unsynchronized emptiness check first; iterating a synchronized set requires
		// holding its lock, which the block below does.
		if (reusableBitmaps.isEmpty() == false) {
			synchronized (reusableBitmaps) {
				final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
				Bitmap item;

				while (iterator.hasNext()) {
					item = iterator.next().get();

					if (null != item && item.isMutable()) {
						// Check to see it the item can be used for inBitmap
						if (canUseForInBitmap(item, options)) {
							bitmap = item;

							// Remove from reusable set so it can't be used again
							iterator.remove();
							break;
						}
					} else {
						// Remove from the set if the reference has been cleared.
						iterator.remove();
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * From KitKat any candidate whose allocation covers the decoded size fits: a 2000x1000 source
	 * at sample size 2 decodes to 1000x500, times 4 bytes for ARGB_8888 is 2,000,000 bytes. Before
	 * KitKat the candidate must match the source size exactly and no sampling may be used.
	 */
	private boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
		boolean answer = true;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final int width = targetOptions.outWidth / targetOptions.inSampleSize;
			final int height = targetOptions.outHeight / targetOptions.inSampleSize;
			final int byteCount = width * height * getBytesPerPixel(candidate.getConfig());

			if (byteCount > candidate.getAllocationByteCount()) {
				answer = false;
			}
		} else {
			if ((candidate.getWidth() != targetOptions.outWidth) || (candidate.getHeight() != targetOptions.outHeight) || (targetOptions.inSampleSize != 1)) {
				answer = false;
			}
		}

		return answer;
	}

	/**
	 * The candidate's own config sets the byte count used for comparison; configs not listed here
	 * count as one byte per pixel.
	 */
	private int getBytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.ARGB_8888) {
			return 4;
		} else {
			if ((config == Bitmap.Config.RGB_565) || (config == Bitmap.Config.ARGB_4444)) {
				return 2;
			} else {
				if (config == Bitmap.Config.ALPHA_8) {
					return 1;
				} else {
					return 1;
				}
			}
		}
	}

	/**
	 * Example: a 4000x3000 source with 500x500 required gives halves 2000x1500; sample 1 and 2
	 * both keep both halves above 500, at 4 the height is 375, so the result is 4 and the decode
	 * is 1000x750. A source no larger than required in either dimension keeps 1.
	 */
	private int calculateInSampleSize(int sourceWidth, int sourceHeight, int requiredWidth, int requiredHeight) {
		int sampleSize = 1;

		if ((sourceHeight > requiredHeight) || (sourceWidth > requiredWidth)) {
			int halfHeight = sourceHeight / 2;
			int halfWidth = sourceWidth / 2;

			// Calculate the largest sampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (((halfHeight / sampleSize) > requiredHeight) && ((halfWidth / sampleSize) > requiredWidth)) {
				sampleSize *= 2;
			}
		}

		return sampleSize;
	}

	/**
	 * Bytes held by the drawable's bitmap, using the most precise call the running API level
	 * offers; sizeOf divides this by 1024.
	 */
	private static int getBitmapSize(BitmapDrawable bitmapDrawable) {
		Bitmap bitmap = bitmapDrawable.getBitmap();

		// From KitKat onward use getAllocationByteCount() as allocated bytes can potentially be larger than bitmap byte count.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return bitmap.getAllocationByteCount();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				return bitmap.getByteCount();
			} else {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		}
	}

	/**
	 * Target size for a load; which of width, height and aspect are read depends on type, as the
	 * BitmapWorkerTask constructor shows.
	 */
	public static class Options {
		public enum ProcessingType {
			PARAMETERS_UNKNOWN,
			WIDTH_AND_HEIGHT_KNOWN,
			ONLY_ONE_DIMENSION_KNOWN,
			ONLY_ONE_DIMENSION_AND_ASPECT_KNOWN
		}

		public int width;
		public int height;
		/**
		 * Width divided by height; read only for ONLY_ONE_DIMENSION_AND_ASPECT_KNOWN.
		 */
		public float aspect;

		public ProcessingType type;

		public Options(ProcessingType type) {
			this.type = type;
		}
	}

    // interface defines methods that allow modifying Bitmap before it is set to ImageView
    public interface BitmapModifier {
        /**
         * Runs on the worker thread before caching; the returned bitmap is the one cached and
         * shown.
         */
        Bitmap apply(Bitmap bitmap);
    }
}
