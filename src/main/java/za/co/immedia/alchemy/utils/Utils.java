/*
 * Static helpers for checking the network, hiding the keyboard and downscaling an image to a JPEG
 * in the cache folder.
 */
package za.co.immedia.alchemy.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import za.co.immedia.helperkit.utils.FabrikConnectivityManager;

public final class Utils {
    private Utils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return FabrikConnectivityManager.isNetworkAvailable(context);
    }

    public static void hideKeyboard(Activity activity) {
        // A null activity, or one with no focused view, makes this call do nothing.
        View view = activity == null ? null : activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The image at path as a JPEG of at most 1280 px a side in the cache folder; its path. Throws
     * IllegalStateException when the image cannot be read or written.
     */
    public static String compressImage(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions and does not decode any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1280) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) throw new IllegalStateException("Not an image: " + path);
        File dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        // The name uses the current time in milliseconds, so each call writes a new file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Compresses at JPEG quality 80 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.getPath();
    }
}
