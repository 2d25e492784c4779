/*
 * One URL a live station streams on, as LiveResponse lists them.
 */
package za.co.immedia.alchemy.rewind.model;

public class Stream {

    private String url;

    public String getUrl() {
        return url;
    }
}
