/*
 * A mutable holder of what has been chosen for playback, shared through an unsynchronised static
 * slot. RewindMediaPlayerJ reads its URL and type in play, then writes its stream state and
 * position.
 */
package za.co.immedia.alchemy.rewind.model;

/**
 * What plays now. getInstance() is null until something was chosen for playback.
 */
public class RewindPlaybackState {

    public enum State {PLAYING, PAUSED, STOPPED}

    public enum StreamType {LIVESTREAM, PODCAST, ADVERT, VIDEO, BILLBOARD, ICE}

    /**
     * Set only through setInstance. Replacing it does not affect a player that already holds the
     * old object, which keeps updating that old one.
     */
    private static RewindPlaybackState instance;

    /**
     * Null until set; RewindMediaPlayerJ sets PLAYING in play and resume, PAUSED in pause, and
     * STOPPED in stop.
     */
    private State streamState;
    private StreamType streamType;
    private String playbackID;
    private String liveStreamURL;
    private String podcastArtist;
    private String podcastTitle;
    private String podcastDescription;
    private String podcastImage;
    private String advertTitle;
    private boolean localMedia;
    /**
     * Written by RewindMediaPlayerJ.pause from ExoPlayer's current position, in milliseconds; 0
     * until then.
     */
    private long playbackPosition;

    public static RewindPlaybackState getInstance() {
        return instance;
    }

    public static void setInstance(RewindPlaybackState state) {
        instance = state;
    }

    /**
     * True only for LIVESTREAM; podcasts, adverts and every other type give false.
     */
    public boolean isLiveStream() {
        return streamType == StreamType.LIVESTREAM;
    }

    public State getStreamState() {
        return streamState;
    }

    public void setStreamState(State streamState) {
        this.streamState = streamState;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public String getPlaybackID() {
        return playbackID;
    }

    public void setPlaybackID(String playbackID) {
        this.playbackID = playbackID;
    }

    /**
     * RewindMediaPlayerJ.play parses this as a Uri and plays it whatever the stream type.
     */
    public String getLiveStreamURL() {
        return liveStreamURL;
    }

    public void setLiveStreamURL(String liveStreamURL) {
        this.liveStreamURL = liveStreamURL;
    }

    public String getPodcastArtist() {
        return podcastArtist;
    }

    public void setPodcastArtist(String podcastArtist) {
        this.podcastArtist = podcastArtist;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public void setPodcastTitle(String podcastTitle) {
        this.podcastTitle = podcastTitle;
    }

    public String getPodcastDescription() {
        return podcastDescription;
    }

    public String getPodcastImage() {
        return podcastImage;
    }

    public String getAdvertTitle() {
        return advertTitle;
    }

    public boolean isLocalMedia() {
        return localMedia;
    }

    public long getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(long playbackPosition) {
        this.playbackPosition = playbackPosition;
    }
}
