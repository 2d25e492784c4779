/*
 * One string per size of a sender's profile picture. It is filled by Gson and kept inside the
 * sender's JSON, and a size the server omits stays null.
 */
package za.co.immedia.alchemy.models.chat;

import java.io.Serializable;

public class ProfileImage implements Serializable {
    private String original, medium, large, thumbnail;

    public String getOriginal() { return original; }
    public void setOriginal(String original) { this.original = original; }
    public String getMedium() { return medium; }
    public void setMedium(String medium) { this.medium = medium; }
    public String getLarge() { return large; }
    public void setLarge(String large) { this.large = large; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
}
