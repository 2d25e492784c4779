package za.co.immedia.helperkit.utils;

import android.content.Context;

/**
 * Stand-in for the maker's helperkit FabrikConnectivityManager (not served by any registry).
 */
public final class FabrikConnectivityManager {
    private FabrikConnectivityManager() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isOnline(context);
    }
}
