package za.co.immedia.commonresourcekit.playback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the maker's commonresourcekit YouTubeVideoPlaybackActivity (not served by any
 * registry): plays the YouTube "video_url" it is given in YouTube's own web page.
 */
public class YouTubeVideoPlaybackActivity extends Activity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(getIntent().getStringExtra("video_url"));
        setContentView(web);
    }
}
