/*
 * Sender of a chat message. Gson fills it, and ChatItemConverters stores it as JSON inside the
 * message's row.
 */
package za.co.immedia.alchemy.models.chat;

import java.io.Serializable;

public class ChatSenderResponse implements Serializable {
    private String id, username;
    private boolean trustedSender;
    /**
     * Starts as an empty ProfileImage, so reading a size gives null, not a null pointer. The
     * exception is JSON that sets profileImage to null.
     */
    private ProfileImage profileImage = new ProfileImage();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public boolean getTrustedSender() { return trustedSender; }
    public void setTrustedSender(boolean trustedSender) { this.trustedSender = trustedSender; }
    public ProfileImage getProfileImage() { return profileImage; }
    public void setProfileImage(ProfileImage profileImage) { this.profileImage = profileImage; }
}
