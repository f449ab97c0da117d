/*
 * Base screen that shows a live camera preview on a surface view and covers it with a progress
 * overlay for the first second after each resume. The camera is opened and configured in onResume
 * and released in onPause. The surface callback registered in setupActivity starts the preview
 * once the surface has a size and stops it when the surface goes away. The callbacks and the
 * lifecycle methods share the camera field, and both callbacks do nothing while it is null.
 * Subclasses supply the layout containing the ids looked up in findViews.
 */
package com.TalraNo.Views;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.TalraNo.Common.LogUtils;
import com.TalraNo.Common.Utils;
import com.TalraNo.R;
import com.TalraNo.Views.MainScreen.MyAnotherLayout;
import com.TalraNo.Views.Widgets.AspectSurfaceView;

import java.io.IOException;

public abstract class CameraPreviewActivity extends BaseActivity {

    private static final String TAG = LogUtils.makeLogTag(CameraPreviewActivity.class);

    protected RelativeLayout cameraPreviewProgressBarLayout;
    protected MyAnotherLayout layoutWrapper;
    protected AspectSurfaceView cameraPreview;
    protected Camera camera;
    protected SurfaceHolder surfaceHolder;

    /**
     * Bound to the main looper, so the delayed task that hides the overlay runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void setupActivity() {
        super.setupActivity();
        // surfaceHolder is assigned in findViews, so that must have run before this point or
        // addCallback throws a NullPointerException.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                LogUtils.LOGD(TAG, "surfaceCreated");
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // The surface can change before onResume has opened the camera or after onPause
                // has released it, and the null check skips those cases. A failed display binding
                // is only logged.
                if (camera != null) {
                    try {
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                    } catch (IOException e) {
                        Log.e(TAG, "Error starting preview");
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (camera != null) {
                    camera.stopPreview();
                }
            }
        });
    }

    @Override
    protected void findViews() {
        layoutWrapper = (MyAnotherLayout) findViewById(R.id.complex_navigation_wrapper);
        cameraPreview = (AspectSurfaceView) findViewById(R.id.cameraPreview);
        cameraPreviewProgressBarLayout = (RelativeLayout) findViewById(R.id.cameraPreviewProgressBarLayout);
        surfaceHolder = cameraPreview.getHolder();
    }

    @Override
    protected void addViewListeners() {
        // An empty listener makes the overlay clickable, so taps on it are consumed instead of
        // reaching the preview and controls beneath it while it is visible.
        cameraPreviewProgressBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraPreviewProgressBarLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraPreviewProgressBarLayout.setVisibility(View.GONE);
            }
        }, 1000);

        // Open the camera and configure picture and preview sizes.
        try {
            camera = Camera.open();

            // Configure camera size
            Camera.Parameters params = camera.getParameters();
            Camera.Size pictureSize = Utils.findMaximumSize(params.getSupportedPictureSizes());
            params.setPictureSize(pictureSize.width, pictureSize.height);
            // Example: a 4000x3000 picture size gives an aspect of 4000/3000 ≈ 1.333. That ratio
            // is used to choose the preview size and is also handed to the surface view, so the
            // preview frame matches the photo's shape.
            float aspect = (float) pictureSize.width / (float) pictureSize.height;
            Camera.Size previewSize = Utils.findMaximumSizeWithAspect(params.getSupportedPreviewSizes(), aspect);
            params.setPreviewSize(previewSize.width, previewSize.height);

            // Enable auto-focus if available.
            if (camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);

            cameraPreview.setAspect(aspect);
        } catch (Exception e) {
            // Any failure here is only logged. If Camera.open threw, camera stays null and the
            // surface callbacks skip it. If a later configuration step threw, camera remains open
            // and non-null.
            Log.e(TAG, "Error opening camera");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Releasing on pause frees the camera. Setting the field to null keeps the surface
            // callbacks from using the released object.
            camera.release();
            camera = null;
        }
    }
}
