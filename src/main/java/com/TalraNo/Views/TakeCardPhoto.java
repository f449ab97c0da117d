/*
 * Captures a photo of a card through the camera preview and turns it into stored images and
 * recognition work. A tap on the shoot button autofocuses and then takes a picture, which hands
 * the JPEG to the pictureCallback that subclasses supply. PictureCallbackTask crops the card-frame
 * region in the background, saves a full image and a thumbnail under random names, and writes
 * those names into the card's row for the front or back side. Unless the card is being edited, it
 * queues a server recognition request. Back on the UI thread, it queues local barcode recognition
 * on devices not marked slow and opens the target screen with the card id. Subclasses set card,
 * resTopTitle and pictureCallback.
 */
package com.TalraNo.Views;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TalraNo.BarcodeRecognition.BarcodeRecognitionManager;
import com.TalraNo.BarcodeRecognition.RecognitionTask;
import com.TalraNo.Common.ApiBackCompatibility;
import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Common.Utils;
import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;
import com.TalraNo.Model.Card;
import com.TalraNo.NetClient.Actions.BackCardRecognize;
import com.TalraNo.NetClient.Actions.CardRecognize;
import com.TalraNo.NetClient.Actions.FrontCardRecognize;
import com.TalraNo.R;
import com.TalraNo.RequestPoolManager.RequestPoolManager;
import com.TalraNo.Views.Widgets.AnotherCustomImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Базовый класс для экранов съёмки фотографии карты.
 */
public abstract class TakeCardPhoto extends CameraPreviewActivity {

    private static final boolean DEBUG = false;
    private static final String TAG = "TakeCardPhoto(!@#)";

    protected AnotherCustomImageButton takePhotoButton;
    protected View cardFrame;
    protected TextView topBarTitleTextView;
    protected TextView topBarHintTextView;


    /**
     * String resource id that findViews puts into the top bar title, so a subclass must set it
     * before findViews runs.
     */
    protected int resTopTitle;
    protected Card card;
    protected Camera.PictureCallback pictureCallback;
    /**
     * filename, thumbFilename and imageFile are written by createCardImages and then read by
     * doInBackground and addCardRecognizeApiAction, so they always describe the most recent shot.
     */
    protected String filename;
    protected String thumbFilename;
    protected File imageFile;
    /**
     * Held so onPause can cancel a shot that is still being processed.
     */
    protected TakeCardPhoto.PictureCallbackTask task;


    @Override
    protected void onResume() {

        super.onResume();

        System.gc();
        // Re-arms the shoot button so a new picture can be taken after returning to this screen.
        takePhotoButton.rearm();

        setWaitingLayoutState(WaitingLayoutState.NONE);

    }

    @Override
    protected void onPause() {
        super.onPause();

        if (task != null) {
            // cancel(true) may interrupt the background work. A cancelled AsyncTask skips
            // onPostExecute, so no local recognition is queued and no navigation happens after the
            // screen is left.
            task.cancel(true);
        }
    }

    /**
     * Maps the on-screen card frame onto the captured picture, assuming the frame is centred and
     * scaled by the width ratio alone. With a 1920x1080 picture, a layout 960 wide (k = 2) and a
     * 600x380 frame, the region is 1200x760, giving Rect(360, 160, 1560, 920).
     */
    protected Rect getCardRect() {

        Camera.Size actualPictureSize = camera.getParameters().getPictureSize();

        int finalWidth = actualPictureSize.width;
        int finalHeight = actualPictureSize.height;

        //Коэффициент масштаба между снимком и экраном
        float k = (float) finalWidth / layoutWrapper.getWidth();

        //Получаем ширину и длинну области в которой производится
        //распознавание на физическом экране устройства
        int width = (int) (cardFrame.getWidth() * k);
        int height = (int) (cardFrame.getHeight() * k);

        //Расчёт левого верхнего и правого нижнего углов области карты на снимке
        return new Rect(finalWidth / 2 - width / 2, finalHeight / 2 - height / 2, finalWidth / 2 + width / 2, finalHeight / 2 + height / 2);
    }

    /**
     * Both branches fill the same fields and differ only in the action subclass; imageFile must
     * already be set by createCardImages.
     */
    protected void addCardRecognizeApiAction(boolean front) {

        CardRecognize action;

        if (front) {
            action = new FrontCardRecognize();
            action.setImagePath(imageFile.getAbsolutePath());
            action.setCardId(card.getId());
            action.setTmpCardId(card.getTmpCardId());
        } else {
            action = new BackCardRecognize();
            action.setImagePath(imageFile.getAbsolutePath());
            action.setCardId(card.getId());
            action.setTmpCardId(card.getTmpCardId());
        }

        RequestPoolManager.getInstance().getPool().executeAction(action);
    }

    protected void addLocalRecognitionTask(boolean front) {
        RecognitionTask task;

        // A front shot always resets the state and queues recognition, while a back shot is
        // recognized only if the front has not already yielded a result.
        if (front) {
            card.setRecognitionState(Card.RecognitionState.NOT_RECOGNIZED);
            task = new RecognitionTask(imageFile, card, true);
            BarcodeRecognitionManager.getInstance().addRecognitionTask(task);
        } else {
            if (card.getRecognitionState() != Card.RecognitionState.FRONT_RECOGNIZED) {
                card.setRecognitionState(Card.RecognitionState.NOT_RECOGNIZED);
                task = new RecognitionTask(imageFile, card, false);
                BarcodeRecognitionManager.getInstance().addRecognitionTask(task);
            }
        }
    }

    /**
     * Writes a bitmap as a quality-100 JPEG into a subfolder of the public Pictures directory,
     * overwriting any file with the same name. A failed mkdirs only shows a toast, and the write
     * is then skipped.
     */
    protected void saveForDebug(String fileName, Bitmap bitmap){

        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "TalraNoApp");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                toast("failed to create directory");
            }
        }

        if(mediaStorageDir.exists()){

            File file = new File(mediaStorageDir.getPath() + File.separator + fileName);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                // Checked I/O failures are rethrown unchecked, so they surface to the caller
                // instead of being ignored.
                throw new RuntimeException("FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                throw new RuntimeException("IOException: " + e.getMessage());
            }
        }

    }

    protected void createCardImages(byte[] data) {

        // Separate UUIDs keep the full image and the thumbnail from sharing a name; this method
        // only picks the thumbnail name, and Utils.createCardImageThumb writes that file later.
        filename = "tmp_" + UUID.randomUUID().toString() + ".jpg";
        thumbFilename = "tmp_" + UUID.randomUUID().toString() + ".jpg";

        Rect rect = getCardRect();

        BitmapRegionDecoder decoder;
        try {
            decoder = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        }

        // Only the card region is decoded into memory, not the whole photo.
        Bitmap bitmap = decoder.decodeRegion(rect, null);

        try {
            // Images go to the app-private directory named by Config, not to shared storage.
            File dir = getDir(Config.getImageStorageDirName(), MODE_PRIVATE);
            imageFile = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.close();

        } catch (FileNotFoundException e) {
            throw new RuntimeException("FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        }

        System.out.println("ImageProcessor TakeCardPhoto current  before recycle memory= " + Runtime.getRuntime().freeMemory() / 1024 + "/" + Runtime.getRuntime().maxMemory() / 1024);
        // Recycling right after the JPEG is written frees the cropped bitmap's pixels before the
        // thumbnail step runs.
        bitmap.recycle();
        System.gc();
        System.out.println("ImageProcessor TakeCardPhoto current  after recycle memory= " + Runtime.getRuntime().freeMemory() / 1024 + "/" + Runtime.getRuntime().maxMemory() / 1024);
    }

    /**
     * Размещает кнопку съёмки по центру между рамкой карты и правым краем экрана.
     */
    protected void tunePhotoButton() {

        // Takes the device height, converted to dp, as the horizontal extent, with a 312 dp card
        // in the middle. For pixelsX = 640, the margin is 16, and the free width 320 - 156 - 32 =
        // 132 is capped to 100 for a square button.
        float pixelsX = Utils.convertPixelsToDp(DeviceInfo.getInstance().getHeightPixels());
        float cardWidth = 312;
        float marginaL = 0.05f * pixelsX / 2;
        float maxButtonWidth = 100;
        float buttonWidthPixels = pixelsX / 2 - cardWidth / 2 - (2 * marginaL);

        if (buttonWidthPixels > maxButtonWidth) {
            buttonWidthPixels = maxButtonWidth;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) Utils.convertDpToPixel(buttonWidthPixels), (int) Utils.convertDpToPixel(buttonWidthPixels));
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Centres the button in the strip right of the card; for pixelsX = 640 the right margin is
        // (320 - 156) / 2 - 100 / 2 = 32 dp.
        lp.setMargins(0, 0, (int) Utils.convertDpToPixel((pixelsX / 2 - cardWidth / 2) / 2 - buttonWidthPixels / 2), 0);

        takePhotoButton.setLayoutParams(lp);

    }

    @Override
    protected void addViewListeners() {
        super.addViewListeners();

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The picture is taken inside the focus callback whatever the value of
                    // success, so a failed focus still yields a shot.
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {

                            Camera.ShutterCallback callback = null;
                            // Without MediaActionSound the shutter callback stays null and this
                            // code plays no sound.
                            if (!ApiBackCompatibility.isMediaActionSoundAbsent()) {
                                callback = new Camera.ShutterCallback() {
                                    // HERE MAKE SOUND
                                    @Override
                                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                                    public void onShutter() {
                                        MediaActionSound sound = new MediaActionSound();
                                        sound.play(MediaActionSound.SHUTTER_CLICK);
                                        sound.release();
                                    }
                                };
                            }
                            camera.takePicture(callback, null, null, TakeCardPhoto.this.pictureCallback);

                        }
                    });
                } catch (RuntimeException e) {
                    // Only exceptions thrown by the autoFocus call itself land here; takePicture
                    // runs later inside the callback, outside this try.
                    toast(getResources().getString(R.string.TAKE_CARD_FROM_PHOTO_ACTIVITY_CAMERA_ERROR));
                }
            }
        });

        cardFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tapping the frame refocuses without taking a picture.
                    camera.autoFocus(null);
                } catch (RuntimeException e) {
                    toast(getResources().getString(R.string.TAKE_CARD_FROM_PHOTO_ACTIVITY_CAMERA_ERROR));
                }
            }
        });

    }

    @Override
    protected void findViews() {
        super.findViews();

        topBarTitleTextView = (TextView) findViewById(R.id.topBarTitle);
        topBarHintTextView = (TextView) findViewById(R.id.topBarHint);
        takePhotoButton = (AnotherCustomImageButton) this.findViewById(R.id.takePhotoButton);
        cardFrame = findViewById(R.id.cardFrame);


        topBarTitleTextView.setText(resTopTitle);

    }

    /**
     * Runs the background half of a shot: front picks the image and thumbnail columns and the
     * recognition side, edit suppresses the server request, and targetScreen is opened when
     * processing is done.
     */
    public class PictureCallbackTask extends AsyncTask<Object, Void, Void> {

        private boolean front;
        private boolean edit;
        private Class targetScreen;

        public PictureCallbackTask(boolean front, boolean edit, Class clazz) {
            this.front = front;
            this.edit = edit;
            this.targetScreen = clazz;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Slow devices skip local recognition; any server request queued in doInBackground
            // still runs.
            boolean isSlow =  DeviceInfo.getInstance().isSlowDevice();

            if (!isSlow){
                addLocalRecognitionTask(front);
            }

            setWaitingLayoutState(WaitingLayoutState.NONE);
            // The next screen receives the card id under "CARD_ID" and opens without animation;
            // this activity is not finished here.
            Intent intent = new Intent(TakeCardPhoto.this, targetScreen);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("CARD_ID", card.getId());
            startActivity(intent);

        }

        @Override
        protected Void doInBackground(Object... params) {

            // params[0] must be the JPEG bytes from the camera; this call also sets filename,
            // thumbFilename and imageFile for the steps below.
            createCardImages((byte[]) params[0]);

            ContentValues values = new ContentValues();
            if (front) {
                values.put("frontFull", filename);
            } else {
                values.put("backFull", filename);
            }

            Utils.createCardImageThumb(TakeCardPhoto.this, filename, thumbFilename);

            System.out.println("ImageProcessor doInBackground   createCardImageThumb= " + Runtime.getRuntime().freeMemory() / 1024 + "/" + Runtime.getRuntime().maxMemory() / 1024);
            if (front) {
                values.put("frontThumb", thumbFilename);
            } else {
                values.put("backThumb", thumbFilename);
            }

            // Updates only the two image columns for the chosen side in the card row matched by
            // _id.
            SQLiteDatabase db = HelperFactory.getHelper().getWritableDatabase();
            db.update("card", values, "_id = ?", new String[]{String.valueOf(card.getId())});

            // During edits no server recognition request is sent.
            if (!edit) {
                addCardRecognizeApiAction(front);
            }

            return null;
        }
    }

}
