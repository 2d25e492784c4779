package za.co.immedia.alchemy.utils;

import android.util.Log;

/**
 * The app's log.
 */
public final class FileLog {
    private static final String TAG = "Alchemy";

    private FileLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
