package za.co.immedia.helperkit.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the maker's helperkit DateHelper (not served by any registry).
 */
public final class DateHelper {
    private DateHelper() {
    }

    /** Now in GMT, as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    public static String getGMTTImeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
