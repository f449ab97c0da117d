/*
 * Downloads a URL into a sibling ".tmp" file and repeats the attempt until one succeeds or the try
 * count runs out. On success the temporary file is renamed to the destination; on failure it is
 * deleted and onError is called. downloadingImage streams the data in 1 KB chunks and passes each
 * exception to onError, which prints its stack trace.
 */
package com.TalraNo.images;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImgDownloader {
    /**
     * Public, static and non-final, so changing it alters the default try count for every
     * instance.
     */
    public static int COUNT_TRY_DEFAULT = 5;

    public final void downloadImage(String srcUrl, File dst) {
        downloadImage(srcUrl, dst, COUNT_TRY_DEFAULT);
    }

    public void downloadImage(String srcUrl, File dst, int cntOfTry) {
        boolean downloaded = false;
        File dstTmp = getTmpFile(dst);
        // A zero or negative count falls back to the default; for example, cntOfTry 0 gives 5
        // attempts.
        if (cntOfTry <= 0)
            cntOfTry = COUNT_TRY_DEFAULT;
        for (int i = 0; i < cntOfTry && downloaded != true; i++) {
            downloaded = downloadingImage(srcUrl, dstTmp);
        }
        //
        if (downloaded == true) {
            dstTmp.renameTo(dst);
        } else {
            dstTmp.delete();
            // The final call passes a null exception, so nothing is printed here; the exception
            // from each failed attempt was already reported inside downloadingImage.
            onError(srcUrl, dst, null);
        }
    }

    protected File getTmpFile(File src){
        // For example, the destination /cache/a.png gives /cache/a.png.tmp.
        return  new File(src.getParentFile(), src.getName() + ".tmp");
    }

    protected boolean downloadingImage(String srcUrl, File dst) {
        boolean result = false;
        InputStream input = null;
        BufferedOutputStream output = null;

        try {
            URL url = new URL(srcUrl);
            byte data[] = new byte[1024];
            int count;

            input = url.openStream();

            // FileOutputStream truncates the file, so a partial file left by an earlier failed
            // attempt is overwritten.
            output = new BufferedOutputStream(new FileOutputStream(dst));
            while ((count = input.read(data, 0, data.length)) >= 0) {
                output.write(data, 0, count);
            }
            // Closing here flushes the buffer before success is reported; the second close in
            // finally is harmless.
            output.close();
            // файл загружен
            return true;

        } catch (Exception e) {
            onError(srcUrl, dst, e);
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (Exception e) {
                    // ошибка закрытия игнорируется
                }
            if (output != null)
                try {
                    output.close();
                } catch (Exception e) {
                    // ошибка закрытия игнорируется
                }
        }
        // Reached only after an exception, so this always returns false.
        return result;
    }

    protected void onError(String srcUrl, File dst, Exception e) {
        if (e != null)
            e.printStackTrace();
    }
}
