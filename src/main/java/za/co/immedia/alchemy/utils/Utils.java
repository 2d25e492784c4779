package za.co.immedia.alchemy.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import za.co.immedia.helperkit.utils.FabrikConnectivityManager;

public final class Utils {
    private Utils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return FabrikConnectivityManager.isNetworkAvailable(context);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The image to send; it is sent as it is (issue 13 compresses it). */
    public static String compressImage(String path, Context context) {
        return path;
    }
}
