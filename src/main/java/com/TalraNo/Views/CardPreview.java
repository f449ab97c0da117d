package com.TalraNo.Views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.TalraNo.Common.ImageCache;
import com.TalraNo.Common.PhotoPreviewEffect;
import com.TalraNo.ImageProcessor.ImageProcessor;
import com.TalraNo.R;

/**
 * Adds the card frame and the captured-image thumbnail to the camera preview screen.
 */
public abstract class CardPreview extends CameraPreviewActivity {

    private static final String TAG = "CardPreview(!@#)";

    protected TextView topBarTitleTextView;
    protected TextView topBarHintTextView;
    protected View cardFrame;
    protected ImageView cardPreview;

    @Override
    protected void findViews() {
        super.findViews();
        topBarTitleTextView = (TextView) findViewById(R.id.topBarTitle);
        topBarHintTextView = (TextView) findViewById(R.id.topBarHint);
        cardFrame = findViewById(R.id.cardFrame);
        cardPreview = (ImageView) findViewById(R.id.cardPreview);
    }

    protected void showCardPreview(String imagePath) {
        // The target size is known beforehand. getDimension returns pixels as a float, and the
        // cast truncates it, so 120.7 becomes 120.
        ImageCache.Options options = new ImageCache.Options(ImageProcessor.Options.ProcessingType.WIDTH_AND_HEIGHT_KNOWN);
        options.width = (int) resources.getDimension(R.dimen.photoPreviewWidth);
        options.height = (int) resources.getDimension(R.dimen.photoPreviewHeight);

        ImageCache.getInstance().showBitmapInImageView(imagePath, cardPreview, options,
                new PhotoPreviewEffect(), CardPreview.class.getSimpleName());
    }
}
