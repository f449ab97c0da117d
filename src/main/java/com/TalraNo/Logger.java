/*
 * Appends a framed debug record, optionally with the current thread's stack, to a daily log file
 * at the root of external storage, doing nothing when that storage is not mounted.
 */
package com.TalraNo;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    @SuppressWarnings("rawtypes")
    public static void log(Class contextClass, String message, boolean printStackTrace) {
        // When storage is absent or read-only, the message is dropped silently.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            // One file per calendar day: the name takes its date from the current time, so records
            // written after midnight go to a new file.
            File logFile = new File(Environment.getExternalStorageDirectory(),
                    new SimpleDateFormat("'TalraNo_'yyyy-MM-dd'.log'").format(new Date()));
            try {
                // Returns false when the file already exists; the stream then opens in append
                // mode, so earlier records stay.
                logFile.createNewFile();
                FileOutputStream fis = new FileOutputStream(logFile, true);
                String contextClassName = (contextClass == null ? "no context class" : contextClass.getName());
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(new Date());
                StringBuilder logRecordBuilder = new StringBuilder();
                logRecordBuilder.append("==========Begin record: "+timestamp+"==========\n");
                logRecordBuilder.append("(" +contextClassName + "): " + message+"\n");
                if(printStackTrace) {
                    // The trace starts with the getStackTrace and log frames themselves, before
                    // the caller's frames.
                    StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                    for (StackTraceElement element : stackTraceElements) {
                        logRecordBuilder.append(element.toString()+"\n");
                    }
                }
                logRecordBuilder.append("==========End record: "+timestamp+"==========\n");

                // Bytes are encoded with the platform default charset.
                fis.write(logRecordBuilder.toString().getBytes());
                fis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A null contextObject throws NullPointerException from getClass before anything is written.
     */
    public static void log(Object contextObject, String message, boolean printStackTrace) {
        log(contextObject.getClass(), message, printStackTrace);
    }
}
