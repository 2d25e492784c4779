package za.co.immedia.commonresourcekit.playback;

import android.app.Activity;

/**
 * Stand-in for the maker's commonresourcekit VideoPlayerActivity (not served by any registry); issue 13 makes it
 * play the "video_url" it is given.
 */
public class VideoPlayerActivity extends Activity {
}
