/*
 * Reads a barcode from an image file with ZXing. The file is decoded to a Bitmap, scaled to
 * 200x126, turned into an RGB luminance source and binarized by HybridBinarizer. MultiFormatReader
 * then decodes it, limited to the formats listed by getHints. The result holds the barcode text
 * and format, or is null when no barcode is found; file and I/O errors are rethrown as
 * RuntimeException.
 */
package com.TalraNo.BarcodeRecognition;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class BarcodeRecognizer {
    public static final String TAG = "BarcodeRecognizer(!@#)";

    public static RecognitionResult recognizeBarCode(File image) {
        RecognitionResult recognitionResult = null;
        InputStream inputStream = null;
        Result rawResult;
        try {
            inputStream = new FileInputStream(image);
            Bitmap fullBitmap = BitmapFactory.decodeStream(inputStream);
            // Decoding always runs on a fixed 200x126 image, whatever the source size or aspect
            // ratio. The full-size bitmap is recycled right away to free its memory, unless it
            // already had that size and is the one scaled.
            Bitmap bitmap = Bitmap.createScaledBitmap(fullBitmap, 200, 126, true);
            if (bitmap != fullBitmap)
                fullBitmap.recycle();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One ARGB int per pixel, 200 * 126 = 25200 entries, filled row by row with a stride
            // equal to the width.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            // Throws NotFoundException when none of the allowed formats can be read from the
            // binarized image.
            rawResult = reader.decode(binBitmap, getHints());
            inputStream.close();
        } catch (FileNotFoundException e) {
            // Unchecked, so it passes out of RecognitionTask.run, whose finally block still fires
            // the finished event.
            throw new RuntimeException("FileNotFoundException: " + e.getMessage());
        } catch (NotFoundException e) {
            // recognitionResult is still null here, so "no barcode" is reported as a null result,
            // not as an exception.
            return recognitionResult;
        } catch (IOException e) {
            throw new RuntimeException("IOException: " + e.getMessage());
        }
        recognitionResult = new RecognitionResult(rawResult.getText(), rawResult.getBarcodeFormat());
        return recognitionResult;
    }

    /**
     * Builds a new map on each call; the POSSIBLE_FORMATS hint restricts the reader to the 16
     * formats listed below.
     */
    private static Map<DecodeHintType, ?> getHints() {
        Collection<BarcodeFormat> possibleFormats = new Vector<>();
        BarcodeFormat supported[] = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
                    BarcodeFormat.AZTEC,
        BarcodeFormat.PDF_417, BarcodeFormat.CODABAR, BarcodeFormat.MAXICODE};
        possibleFormats.addAll(Arrays.asList(supported));
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        return hints;
    }

    /**
     * Plain holder whose public fields RecognitionTask copies onto the card and into the database.
     */
    public static class RecognitionResult {
        public String barcode;
        public BarcodeFormat barcodeFormat;

        public RecognitionResult(String barcode, BarcodeFormat barcodeFormat) {
            this.barcode = barcode;
            this.barcodeFormat = barcodeFormat;
        }
    }
}
