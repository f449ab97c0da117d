package com.TalraNo.ImageProcessor;

import android.content.Context;

import com.TalraNo.Config;
import com.TalraNo.TalraNoApplication;

import java.io.File;

public class ImageFileNameUtil {
    /**
     * Converts server image path up to local file name.
     *
     * Local name is equal to folder hierarchy up to file name,
     * where slashes are replaced by underscores.
     *
     * @param serverPath server image path
     * @return local file name
     */
    public static String convertServerPathToLocalPath(String serverPath) {
        // An empty path throws StringIndexOutOfBoundsException. Example: "/img/a/b.png" becomes
        // "img_a_b.png"; "a/b" and "a_b" map to the same name.
        if (serverPath.charAt(0) == '/') {
            serverPath = serverPath.substring(1);
        }
        return serverPath.replaceAll("/", "_");
    }

    public static File getLocalFile(String serverPath) {
        return new File(TalraNoApplication.getInstance().getDir(Config.getImageStorageDirName(), Context.MODE_PRIVATE), convertServerPathToLocalPath(serverPath));
    }
}
