/*
 * Wraps android.util.Log so that debug and error messages are written only for tags in a fixed
 * allow-list, which holds just the tag made from "HTTPREST"; calls with any other tag are silently
 * dropped.
 */
package com.TalraNo.Common;

import android.util.Log;

import java.util.HashSet;

public class LogUtils {

    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Longer names are cut to their first MAX_LOG_TAG_LENGTH - 1 characters, e.g. a 30-character
     * class name yields 22; shorter ones are returned as is.
     */
    public static String makeLogTag(String str) {
        if (str.length() > MAX_LOG_TAG_LENGTH) {
            return str.substring(0, MAX_LOG_TAG_LENGTH - 1);
        }
        return str;
    }
    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }
    /**
     * Matching is exact string equality, so callers build tags with makeLogTag to hit an entry.
     */
    private static final HashSet<String> loggableTags = new HashSet<>();
    static{
        loggableTags.add(makeLogTag("HTTPREST"));
    }

    public static void LOGD(String tag, String message) {
        if (loggableTags.contains(tag)){
            Log.d(tag, message);
        }
    }
    public static void LOGD(String tag, String message, Throwable cause) {
        if (loggableTags.contains(tag)){
            Log.d(tag, message, cause);
        }
    }
    public static void LOGE(String tag, String message) {
        if (loggableTags.contains(tag)){
            Log.e(tag, message);
        }
    }
    public static void LOGE(String tag, String message, Throwable cause) {
        if (loggableTags.contains(tag)){
            Log.e(tag, message, cause);
        }
    }

    private LogUtils() {
    }
}
