/*
 * Static wrappers over android.util.Log under a fixed tag, except one debug overload that takes
 * the caller's tag. The d overloads and e(Throwable) pass text through String.valueOf, so a null
 * message is logged as "null".
 */
package za.co.immedia.alchemy.utils;

import android.util.Log;

public final class FileLog {
    private static final String TAG = "Alchemy";

    private FileLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
