/*
 * Checks barcode drawing and reading, with zxing's reader as an independent judge. Bitmaps made by
 * Utils.getBarcodeBitmap and by BarcodeImageView are decoded back to their text and format, and
 * text coloured by BarcodeColoring is compared span by span with its expected grouping. Synthetic
 * card photos, saved as JPEG files, are given to BarcodeRecognizer. Each test first points the app
 * at the test server.
 */
package com.TalraNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.TalraNo.BarcodeRecognition.BarcodeRecognizer;
import com.TalraNo.Common.BarcodeColoring;
import com.TalraNo.Common.Utils;
import com.TalraNo.Views.CardScreen.BarcodeImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Barcode rendering and barcode recognition. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    @Test
    public void rendersBarcodesAndColoredNumbers() throws Exception {
        Start.pointAppAtServer();
        Bitmap ean = Utils.getBarcodeBitmap(BarcodeFormat.EAN_13, "4006381333931", 300, 120);
        assertEquals(300, ean.getWidth());
        assertEquals("4006381333931", read(ean).getText());

        // the card screen's view draws the number in its format, or as a QR code when it does not fit
        String[][] cases = {{"EAN_8", "96385074", "EAN_8"}, {"EAN_13", "CARD-77", "QR_CODE"}};
        for (String[] c : cases) {
            BarcodeImageView view = new BarcodeImageView(RuntimeEnvironment.getApplication());
            view.setBarcodeFormat(BarcodeFormat.valueOf(c[0]));
            view.setBarcodeNumber(c[1]);
            // Measuring, laying out and drawing into a spare 320x200 canvas makes the view build
            // its bitmap, which is then read from its private barcodeBitmap field.
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 320, 200);
            view.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
            Result shown = read(ReflectionHelpers.getField(view, "barcodeBitmap"));
            assertEquals(c[1], shown.getText());
            assertEquals(c[2], shown.getBarcodeFormat().name());
        }

        // numbers are grouped by length, each group in its own colour; other text by its words
        String[][] groups = {{"4006381333931", "4 006381 333931"}, {"1234567812345678", "1234 5678 1234 5678"},
            {"12345", "12 345"}, {" AB  12 ", "AB 12"}};
        for (String[] g : groups) {
            TextView text = new TextView(RuntimeEnvironment.getApplication());
            BarcodeColoring.setColorized(text, g[0]);
            assertEquals(g[1], text.getText().toString());
            ForegroundColorSpan[] spans = ((Spanned) text.getText()).getSpans(0, g[1].length(), ForegroundColorSpan.class);
            String[] words = g[1].split(" ");
            // One colour span for each group, and each span covers exactly its group.
            assertEquals(words.length, spans.length);
            for (int i = 0; i < spans.length; i++) {
                int start = ((Spanned) text.getText()).getSpanStart(spans[i]);
                assertEquals(words[i], g[1].substring(start, ((Spanned) text.getText()).getSpanEnd(spans[i])));
            }
            // Only the first two groups are compared: next to each other they must differ in
            // colour.
            if (spans.length > 1) assertEquals(false, spans[0].getForegroundColor() == spans[1].getForegroundColor());
        }
    }

    @Test
    public void recognizesBarcodesInPhotos() throws Exception {
        Start.pointAppAtServer();
        // The last row is a photo with no barcode, for which the recognizer must return null.
        Object[][] photos = {{BarcodeFormat.EAN_13, "4006381333931"}, {BarcodeFormat.QR_CODE, "https://example.org/c/42"},
            {BarcodeFormat.CODE_128, "A-77"}, {null, null}};
        for (Object[] p : photos) {
            BarcodeRecognizer.RecognitionResult r = BarcodeRecognizer.recognizeBarCode(photo((BarcodeFormat) p[0], (String) p[1]));
            if (p[0] == null) {
                assertNull(r);
            } else {
                assertEquals(p[1], r.barcode);
                assertEquals(p[0], r.barcodeFormat);
            }
        }
    }

    /** A card photo as a JPEG file, 780x492, the barcode (if any) drawn by zxing's writer over most of it. */
    private static File photo(BarcodeFormat format, String number) throws Exception {
        BufferedImage img = new BufferedImage(780, 492, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 492; y++) for (int x = 0; x < 780; x++) img.setRGB(x, y, 0xf4f0e8);
        if (format != null) {
            // A QR code is asked for at 440x440 and a linear code at 700x440. It is centred across
            // the width by the matrix's real size, so 700 wide gives a left edge of 40, and it
            // starts 26 px down, so a 440-high code ends at 466 of 492.
            int w = format == BarcodeFormat.QR_CODE ? 440 : 700;
            BitMatrix m = new MultiFormatWriter().encode(number, format, w, 440);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    img.setRGB((780 - m.getWidth()) / 2 + x, 26 + y, m.get(x, y) ? 0x101010 : 0xffffff);
                }
            }
        }
        // The image is saved as a lossy JPEG in the app cache, so the recognizer has to cope with
        // compression noise, as with a camera photo.
        File file = File.createTempFile("card", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(img, "jpg", file);
        return file;
    }

    private static Result read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are copied row by row with a stride of the width, the layout RGBLuminanceSource
        // expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The hybrid binarizer turns the pixels into black and white before decoding, and decode
        // throws if no code is found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
    }
}
