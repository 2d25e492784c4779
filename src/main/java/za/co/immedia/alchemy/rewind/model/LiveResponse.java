package za.co.immedia.alchemy.rewind.model;

import java.util.List;

/**
 * A live station: its name, its logo and the URLs it streams on.
 */
public class LiveResponse {

    private String id;

    private String name;

    private String icon;

    private List<Stream> streams;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public List<Stream> getStreams() {
        return streams;
    }
}
