package com.lanmerix.lib;

import android.util.Log;

/**
 * Logging helpers used by the library's classes, written over android.util.Log.
 */
public class ecLogUtil {
    public static void ecLogError(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void ecLogDebug(String tag, String msg)
    {
        Log.d(tag, msg);
    }
}
