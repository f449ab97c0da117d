package com.TalraNo.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Holds one image file with its requested size and aspect ratio, and derives the target width and
 * height from them.
 */
public class ImgAndroidLoader {
    protected int reqWidth, reqHeight;
    /**
     * Требуемое соотношение сторон
     */
    protected float reqRatio;
    /**
     * Размеры изображения
     */
    protected int width, height;
    /**
     * Исходные размеры изображения в файле
     */
    protected int imgWidth, imgHeight;
    /**
     * Соотношение
     */
    protected float ratio;

    /**
     * Опции
     */
    BitmapFactory.Options options;

    protected boolean isEval = false;

    public static final int SAMPLE_SIZE_UNKNOWN = -1;
    protected int sampleSize = SAMPLE_SIZE_UNKNOWN;

    protected File img;


    /**
     * reqRatio is an int, so only whole-number ratios can be passed. A value of 0 or less makes
     * evalParams take the ratio from the file itself.
     */
    public ImgAndroidLoader(File img, int reqWidth, int reqHeight, int reqRatio) {
        this.img = img;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
        this.reqRatio = reqRatio;
    }

    /**
     * With both sizes given, they are used as is. With only one size given, the other side comes
     * from reqRatio or, when that is not positive, from the file's own proportions. Returns at
     * once when isEval is true.
     */
    protected synchronized void evalParams(){
        if (isEval)
            return;
        //
        if (reqWidth==0 && reqHeight==0 && (ratio==0 || ratio==1)){
            //только SampleSize
            width=reqWidth;
            height=reqHeight;
        }else if (reqWidth>0 && reqHeight>0){
            //SampleSize + подогнанный Bitmap
            width=reqWidth;
            height=reqHeight;
        }else if (reqWidth>0 || reqHeight>0){
            //SampleSize + соотношение сторон
            if (reqRatio>0){
                ratio = reqRatio;
                applyRatio();
            }else{
                loadImageSize();
                // Example: a 1200x800 file gives ratio 1.5, and with reqWidth 300, applyRatio then
                // sets height 200.
                ratio=(float)imgWidth/imgHeight;
                applyRatio();
            }
        }
    }

    /**
     * Загружает изображение и возвращает его.<br>
     * Загрузка выполняется только если целевые размеры не заданы, иначе возвращается null.
     * @return результат загрузки изображения
     */
    public Bitmap load(){
        Bitmap ret = null;
        //
        if (reqWidth==0 && reqHeight==0){
            //просто загрузим не заботясь о параметрах загрузки
            ret =  BitmapFactory.decodeFile(img.getAbsolutePath());
        }
        return ret;
    }

    /**
     * reqWidth takes precedence over reqHeight. The computed side is truncated by the int cast.
     * Example: reqHeight 100 with ratio 1.5 gives width 150.
     */
    protected void applyRatio(){
        if (reqWidth>0){
            width = reqWidth;
            height = (int) ((float) reqWidth / ratio);
        }else{
            height = reqHeight;
            width = (int) ((float) height * ratio);
        }
    }

    /**
     * With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates no
     * pixels. The options object is reused, so the flag stays set on it.
     */
    protected void loadImageSize() {
        if (options == null)
            options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(img.getAbsolutePath(), options);
        imgWidth = options.outWidth;
        imgHeight = options.outHeight;
    }

    /**
     * Returns a power-of-two inSampleSize that is never below 1. Example: for 4000x3000 to 500x500
     * the halves are 2000x1500, scale goes 1, 2, 4 and stops because 1500/4 = 375 is not above
     * 500. The decode is then 1000x750.
     */
    public static int evalSampleSize(int src_width, int src_height, int target_width, int target_height) {
        int require_width = target_width, require_height = target_height;
        int scale = 1;

        // When neither side exceeds its target, scale stays 1.
        if ((src_height > require_height) || (src_width > require_width)) {
            final int halfHeight = src_height / 2;
            final int halfWidth = src_width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / scale) > require_height
                    && (halfWidth / scale) > require_width) {
                scale *= 2;
            }
        }
        return scale;
    }

    public static Bitmap loadBitmap(File src, int sampleSize, int reqWidth, int reqHeight, int reqRatio){
        return null;
    }

    /**
     * Decodes twice: first for bounds only, then with the sample size applied. The sample size
     * comes from the imgWidth, imgHeight, width and height fields, not from the bounds just read
     * into options.
     */
    private Bitmap decodeSampledBitmap(String src, int reqWidth, int reqHeight) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);

        // Calculate inSampleSize
        options.inSampleSize = evalSampleSize(imgWidth, imgHeight, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(src, options);
    }

    /**
     * Bytes per pixel for a config. For example, a 100x100 ARGB_8888 bitmap takes 40000 bytes.
     * Configs not listed count as 1.
     */
    public static int getBytesPerPixel(Bitmap.Config config) {
        switch (config) {
            case ALPHA_8:
                //Each pixel is stored as a single translucency (alpha) channel.
                return 1;
            // Falls through to share the return value of 2 with ARGB_4444.
            case RGB_565:
                //Each pixel is stored on 2 bytes and only the RGB channels are encoded: red is stored with 5 bits of precision
                //(32 possible values), green is stored with 6 bits of precision and blue is stored with 5 bits of precision.
                //This configuration can produce slight visual artifacts depending on the configuration of the source. For example,
                //without dithering, the result might show a greenish tint.
            case ARGB_4444:
                //Deprecated. Because of the poor quality of this configuration,
                //it is advised to use ARGB_8888 instead.
                return 2;
            case ARGB_8888:
                //Each pixel is stored on 4 bytes. Each channel (RGB and alpha for translucency)
                //is stored with 8 bits of precision (256 possible values).This configuration
                //is very flexible and offers the best quality. It should be used whenever possible.
                return 4;
            default:
                return 1;
        }
    }
}
