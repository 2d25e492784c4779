package za.co.immedia.alchemy.remote.model.mix;

/**
 * An item of the rewind (mix) feed; the web socket pushes new ones as "live".
 */
public class MixContentModel {

    private String id;

    private String title;

    private String mediaUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }
}
