/*
 * Shows server images in ImageViews through a single process-wide instance that keeps a private
 * on-disk copy of each image. A request first looks for the local file, and if it is there the
 * file goes straight to the ImageProcessor. Otherwise an optional placeholder is shown, the view
 * is queued in awaitingImageViews, and one DownloadImage per server path is registered in
 * downloadImageActions. When a download succeeds, its bytes are written to the local file and each
 * queued view is redisplayed on the main thread, using the arguments stored in its tags. init must
 * run before getInstance.
 */
package com.TalraNo.Common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.TalraNo.Config;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.NetClient.Actions.CallbackType;
import com.TalraNo.NetClient.Actions.DownloadImage;
import com.TalraNo.NetClient.Callbacks.OnRawSuccessCallback;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ImageCache {
    private static final String TAG = "ImageCache(!@#)";
    private static final boolean DEBUG = true;

    /**
     * Set only by init; getInstance throws until then.
     */
    private static ImageCache instance = null;

    private ImageProcessor imageProcessor;
    private Context context;
    /**
     * Views waiting for any download, held softly so a waiting view can still be
     * garbage-collected; guarded by synchronizing on the set itself.
     */
    private final HashSet<SoftReference<ImageView>> awaitingImageViews = new HashSet<>();
    /**
     * Pending downloads keyed by server path, so a second miss for the same path while one is in
     * flight only queues its view instead of starting another download; entries are removed on
     * success, failure or cancel.
     */
    private final HashMap<String, DownloadImage> downloadImageActions = new HashMap<>();
    /**
     * Bound to the main looper so queued views are redrawn on the UI thread, whatever thread the
     * download callback runs on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ImageCache() {
    }

    /**
     * Throws IllegalStateException when init has not been called yet.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ImageCache not initialized.");
        }
        return instance;
    }

    /**
     * Each call replaces the instance, dropping the queued views and pending-download entries held
     * by the previous one.
     */
    public static void init(Context context, ImageProcessor imageProcessor) {
        instance = new ImageCache();
        instance.imageProcessor = imageProcessor;
        instance.context = context;
    }

    /**
     * Does nothing for a blank path. The tags record this call's arguments so a later redisplay
     * can repeat the call from the view alone; since they are read at redisplay time, a view
     * re-bound to another path in the meantime is redrawn with its newest path.
     */
    public void showBitmapInImageView(final String serverPath, final ImageView imageView, Options options,
                                      ImageProcessor.BitmapModifier bitmapModifier, String cacheKeySpecifier) {
        if (!StringUtils.isBlank(serverPath)) {
            File imageFile = getLocalFile(serverPath);
            imageView.setTag(R.id.serverPath, serverPath);
            imageView.setTag(R.id.imageProcessorOptions, options);
            imageView.setTag(R.id.bitmapModifier, bitmapModifier);
            imageView.setTag(R.id.cacheKeySpecifier, cacheKeySpecifier);
            // A cached file wins: no placeholder, no queueing, no download.
            if (imageFile.exists()) {
                imageProcessor.showBitmapInImageView(imageFile.getAbsolutePath(), imageView, options, bitmapModifier,
                        cacheKeySpecifier);
            } else if (serverPath.contains("tmp")) {
                // A path containing "tmp" gets neither placeholder nor download; the miss is only
                // reported.
                Utils.sendLogicError("Trying to request local image from server: ", serverPath);
            } else {
                // With a blank placeholderFilePath the view keeps whatever it showed before until
                // the download completes.
                if (!StringUtils.isBlank(options.placeholderFilePath)) {
                    imageProcessor.showBitmapInImageView(options.placeholderFilePath, imageView, options, bitmapModifier,
                            cacheKeySpecifier);
                }
                // The view is queued even when a download for this path is already pending, so
                // every caller is redrawn when it finishes.
                synchronized (awaitingImageViews) {
                    awaitingImageViews.add(new SoftReference<>(imageView));
                }
                // Only presence in the map is checked, so whichever overload started the download
                // decides the redisplay variant: views queued through the mock-resource overload
                // are redrawn without it if the download was started here.
                if (downloadImageActions.get(serverPath) == null) {
                    createAndExecuteDownloadAction(serverPath);
                }
            }
        }
    }

    /**
     * Same flow as the overload above, with resMockImage forwarded to the ImageProcessor for the
     * cached file, the placeholder and the redisplay after download.
     */
    public void showBitmapInImageView(final String serverPath, final ImageView imageView, Options options,
                                      ImageProcessor.BitmapModifier bitmapModifier, String cacheKeySpecifier, int resMockImage) {
        if (!StringUtils.isBlank(serverPath)) {
            File imageFile = getLocalFile(serverPath);
            imageView.setTag(R.id.serverPath, serverPath);
            imageView.setTag(R.id.imageProcessorOptions, options);
            imageView.setTag(R.id.bitmapModifier, bitmapModifier);
            imageView.setTag(R.id.cacheKeySpecifier, cacheKeySpecifier);
            if (imageFile.exists()) {
                imageProcessor.showBitmapInImageView(imageFile.getAbsolutePath(), imageView, options, bitmapModifier,
                        cacheKeySpecifier, resMockImage);
            } else if (serverPath.contains("tmp")) {
                Utils.sendLogicError("Trying to request local image from server: ", serverPath);
            } else {
                if (!StringUtils.isBlank(options.placeholderFilePath)) {
                    imageProcessor.showBitmapInImageView(options.placeholderFilePath, imageView, options, bitmapModifier,
                            cacheKeySpecifier, resMockImage);
                }
                synchronized (awaitingImageViews) {
                    awaitingImageViews.add(new SoftReference<>(imageView));
                }
                if (downloadImageActions.get(serverPath) == null) {
                    createAndExecuteDownloadAction(serverPath, resMockImage);
                }
            }
        }
    }

    /**
     * Maps a server path to a flat file name inside the app's private image directory, which
     * Context.getDir creates when missing; whether the file exists is left to the caller.
     */
    public File getLocalFile(String serverPath) {
        return new File(context.getDir(Config.getImageStorageDirName(), Context.MODE_PRIVATE),
                convertServerPathToLocalPath(serverPath));
    }

    /**
     * Overwrites any existing file with the given bytes; I/O failures surface as unchecked
     * RuntimeExceptions carrying the original message.
     */
    public void saveImageBytesToFile(byte[] bitmapBytes, File imageFile) {
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bitmapBytes);
            fos.close();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        }
    }

    private String convertServerPathToLocalPath(String serverPath) {
        String localPath;
        // Drops one leading slash so the file name does not start with an underscore.
        if (serverPath.charAt(0) == '/') {
            localPath = serverPath.substring(1);
        } else {
            localPath = serverPath;
        }
        // Remaining slashes become underscores so the path turns into one file name, e.g.
        // "/users/7/avatar.png" becomes "users_7_avatar.png".
        return localPath.replaceAll("/", "_");
    }

    /**
     * Adds a placeholder path shown while the real image downloads; everything else comes from
     * ImageProcessor.Options.
     */
    public static class Options extends ImageProcessor.Options {
        public String placeholderFilePath;

        public Options(ProcessingType processingType) {
            super(processingType);
        }
    }

    /**
     * The action is put into downloadImageActions before it executes, so later misses for the same
     * path see it as pending.
     */
    public void createAndExecuteDownloadAction(final String serverPath) {
        final DownloadImage action = new DownloadImage();
        getLocalFile(serverPath);
        action.setServerPath(serverPath);

        action.addCallback(new OnRawSuccessCallback() {
            @Override
            protected void handleResponse() {
                DownloadImage downloadImageAction = (DownloadImage) apiAction;
                String serverPath = downloadImageAction.getServerPath();
                byte[] bitmapBytes = downloadImageAction.getResponse().getBody();
                // With a null body nothing is saved, redrawn or unregistered.
                if (bitmapBytes != null) {
                    // The file is written before the views are redrawn, so each redisplay finds it
                    // on disk and shows the downloaded image.
                    saveImageBytesToFile(bitmapBytes, getLocalFile(serverPath));
                    updateAwaitingImageViews();
                    synchronized (downloadImageActions){
                        downloadImageActions.remove(serverPath);
                    }
                }
            }
        }, CallbackType.ON_SUCCESS);
        unregisterOnFailOrCancel(action, serverPath);
        downloadImageActions.put(serverPath, action);
        // The callable returns false without executing while RequestPoolManager's service is not
        // bound, and true once execute has been called; it is handed to CancellableRepeatingTask
        // together with 1000.
        new CancellableRepeatingTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean srvBound = RequestPoolManager.getInstance().isServiceBound();
                if (!srvBound) return false;
                action.execute();
                return true;
            }
        }, 1000);
    }

    /**
     * Variant used by the mock-resource overload; unlike its sibling it carries resMock into the
     * redisplay of the waiting views.
     */
    private void createAndExecuteDownloadAction(final String serverPath, final int resMock) {
        final DownloadImage action = new DownloadImage();
        action.setServerPath(serverPath);

        action.addCallback(new OnRawSuccessCallback() {
            @Override
            protected void handleResponse() {
                DownloadImage downloadImageAction = (DownloadImage) apiAction;
                String serverPath = downloadImageAction.getServerPath();
                byte[] bitmapBytes = downloadImageAction.getResponse().getBody();
                if (bitmapBytes != null) {
                    saveImageBytesToFile(bitmapBytes, getLocalFile(serverPath));
                    updateAwaitingImageViews(resMock);
                    synchronized (downloadImageActions){
                        downloadImageActions.remove(serverPath);
                    }
                }
            }
        }, CallbackType.ON_SUCCESS);
        unregisterOnFailOrCancel(action, serverPath);
        downloadImageActions.put(serverPath, action);
        new CancellableRepeatingTask(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean srvBound = RequestPoolManager.getInstance().isServiceBound();
                if (!srvBound) return false;
                action.execute();
                return true;
            }
        }, 1000);
    }

    /**
     * A refused or dropped download is unregistered too, so a later miss can start a new one.
     */
    private void unregisterOnFailOrCancel(DownloadImage action, final String serverPath) {
        Runnable unregister = new Runnable() {
            @Override
            public void run() {
                synchronized (downloadImageActions) {
                    downloadImageActions.remove(serverPath);
                }
            }
        };
        action.addCallback(unregister, CallbackType.ON_FAIL);
        action.addCallback(unregister, CallbackType.ON_CANCEL);
    }

    /**
     * Runs after any successful download and empties the whole queue, not only views for the
     * downloaded path. E.g. with A waiting for a.png and B for b.png, finishing a.png shows A's
     * file, while B finds no file, gets its placeholder again and is requeued without a second
     * download because b.png is still pending.
     */
    private void updateAwaitingImageViews() {
        synchronized (awaitingImageViews) {
            for (Iterator<SoftReference<ImageView>> iterator = awaitingImageViews.iterator(); iterator.hasNext(); ) {
                final ImageView awaitingImageView = iterator.next().get();
                // Views already collected are just dropped by the remove below.
                if (awaitingImageView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Arguments come from the tags, not from the download, so the view's
                            // current binding is used.
                            String serverPath = (String) awaitingImageView.getTag(R.id.serverPath);
                            Options options = (Options) awaitingImageView.getTag(R.id.imageProcessorOptions);
                            ImageProcessor.BitmapModifier bitmapModifier =
                                    (ImageProcessor.BitmapModifier) awaitingImageView.getTag(R.id.bitmapModifier);
                            String cacheKeySpecifier = (String) awaitingImageView.getTag(R.id.cacheKeySpecifier);
                            showBitmapInImageView(serverPath, awaitingImageView, options, bitmapModifier,
                                    cacheKeySpecifier);
                        }
                    });
                }
                iterator.remove();
            }
        }
    }

    /**
     * Same as above, but each view goes back through the mock-resource overload with resMock.
     */
    private void updateAwaitingImageViews(final int resMock) {
        synchronized (awaitingImageViews) {
            for (Iterator<SoftReference<ImageView>> iterator = awaitingImageViews.iterator(); iterator.hasNext(); ) {
                final ImageView awaitingImageView = iterator.next().get();
                if (awaitingImageView != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String serverPath = (String) awaitingImageView.getTag(R.id.serverPath);
                            Options options = (Options) awaitingImageView.getTag(R.id.imageProcessorOptions);
                            ImageProcessor.BitmapModifier bitmapModifier =
                                    (ImageProcessor.BitmapModifier) awaitingImageView.getTag(R.id.bitmapModifier);
                            String cacheKeySpecifier = (String) awaitingImageView.getTag(R.id.cacheKeySpecifier);
                            showBitmapInImageView(serverPath, awaitingImageView, options, bitmapModifier,
                                    cacheKeySpecifier, resMock);
                        }
                    });
                }
                iterator.remove();
            }
        }
    }
}
