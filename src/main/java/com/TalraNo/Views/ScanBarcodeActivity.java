/*
 * Opens the device camera while the screen is in front and releases it on pause. The top bar title
 * and hint get bold and light fonts, and a cancel handler goes back. cameraOpened records whether
 * the open succeeded, and onPause releases the camera only when it is true.
 */
package com.TalraNo.Views;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.TalraNo.Common.Fonts;
import com.TalraNo.R;

public class ScanBarcodeActivity extends BaseActivity {

    private static final String TAG = "ScanBarcodeActivity(!@#)";

    private TextView topBarTitleTextView, topBarHintTextView;
    private View barcodeFrame;

    private Camera camera;
    private boolean cameraOpened;

    /**
     * Public, with a single View parameter, which is the signature Android needs to bind this from
     * an onClick attribute in a layout.
     */
    public void onCancelClick(View v) {
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_card_photo);
        setupActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        camera = null;
        // Camera.open throws when the camera cannot be opened, for example when another app holds
        // it; the message is shown as a toast and cameraOpened stays false.
        try {
            camera = Camera.open();
            cameraOpened = true;
        } catch (Exception e) {
            cameraOpened = false;
            toast(e.getMessage());
        }

        if (cameraOpened) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps, and clearing the flag keeps a later
        // pause from releasing it again.
        if (cameraOpened) {
            camera.release();
            cameraOpened = false;
        }
    }

    @Override
    protected void findViews() {
        topBarTitleTextView = (TextView) findViewById(R.id.topBarTitle);
        topBarHintTextView = (TextView) findViewById(R.id.topBarHint);

        barcodeFrame = findViewById(R.id.cardFrame);
    }

    @Override
    protected void setupFonts() {
        topBarTitleTextView.setTypeface(Fonts.getBoldFont());
        topBarHintTextView.setTypeface(Fonts.getLightFont());
    }

    @Override
    protected void addViewListeners() {

    }
}
