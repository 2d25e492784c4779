package za.co.immedia.commonresourcekit.playback;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Stand-in for the maker's commonresourcekit VideoPlayerActivity (not served by any registry): plays
 * the "video_url" it is given, with the platform's media controls.
 */
public class VideoPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
        setContentView(video);
        video.start();
    }
}
