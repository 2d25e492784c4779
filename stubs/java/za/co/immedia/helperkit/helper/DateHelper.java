package za.co.immedia.helperkit.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's helperkit DateHelper (not served by any registry). Server times are UTC,
 * yyyy-MM-dd'T'HH:mm:ss with up to seven fraction digits.
 */
public final class DateHelper {
    private static final Pattern SERVER_TIME = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(?:\\.(\\d{1,3})\\d*)?.*");

    private DateHelper() {
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Now in GMT, as yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    public static String getGMTTImeStamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** Now, as the server writes times. */
    public static String getCurrentDate() {
        return utc("yyyy-MM-dd'T'HH:mm:ss.SSS'0000'").format(new Date());
    }

    /** The date to page a chat from: a message's createdAt as it is. */
    public static String getPaginationRequestDateTime(String createdAt) {
        return createdAt;
    }

    /** Null when the text is no server time. */
    public static Date getDateFromString(String date) {
        Matcher m = SERVER_TIME.matcher(date == null ? "" : date);
        if (!m.matches()) return null;
        try {
            long millis = m.group(2) == null ? 0 : Long.parseLong((m.group(2) + "00").substring(0, 3));
            return new Date(utc("yyyy-MM-dd'T'HH:mm:ss").parse(m.group(1)).getTime() + millis);
        } catch (ParseException e) {
            return null;
        }
    }

    /** A server time in the device's zone, as pattern says; the text itself if it is no server time. */
    public static String format(String date, String pattern) {
        Date d = getDateFromString(date);
        return d == null ? date : new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }
}
