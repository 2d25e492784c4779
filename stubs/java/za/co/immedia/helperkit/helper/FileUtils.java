package za.co.immedia.helperkit.helper;

import java.io.File;
import java.net.URLConnection;

/**
 * Stand-in for the maker's helperkit FileUtils (not served by any registry).
 */
public final class FileUtils {
    private FileUtils() {
    }

    /** From the file name, or null. */
    public static String getMimeType(File file) {
        return URLConnection.guessContentTypeFromName(file.getName());
    }
}
