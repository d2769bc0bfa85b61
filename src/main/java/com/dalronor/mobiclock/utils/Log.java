package com.dalronor.mobiclock.utils;

/**
 * App-side log entry point; passes each message on to Android's log.
 */
public class Log {

    public static void e(String tag, String message) {
        // Tag and message go out unchanged at error level.
        android.util.Log.e(tag, message);
    }
}
