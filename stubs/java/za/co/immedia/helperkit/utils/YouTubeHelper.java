package za.co.immedia.helperkit.utils;

/**
 * Stand-in for the maker's helperkit YouTubeHelper (not served by any registry).
 */
public final class YouTubeHelper {
    private YouTubeHelper() {
    }

    public static boolean isYoutubeUrl(String url) {
        return url != null && (url.contains("youtube.com/") || url.contains("youtu.be/"));
    }
}
