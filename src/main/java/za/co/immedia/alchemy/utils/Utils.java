package za.co.immedia.alchemy.utils;

import android.content.Context;

import za.co.immedia.helperkit.utils.FabrikConnectivityManager;

public final class Utils {
    private Utils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return FabrikConnectivityManager.isNetworkAvailable(context);
    }
}
