/*
 * Gson-filled chat attachment that keeps its type as the server's string and maps it to
 * AttachmentType only when asked.
 */
package za.co.immedia.alchemy.models.chat;

import java.io.Serializable;

import za.co.immedia.alchemy.models.chat.enums.AttachmentType;

/**
 * A file, image, video, GIF, voice note, location or contact card on a chat message.
 */
public class Attachment implements Serializable {
    private String id, messageAttachmentType, messageAttachmentValue, originalFileName, thumbnail;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMessageAttachmentType() { return messageAttachmentType; }
    public void setMessageAttachmentType(String type) { messageAttachmentType = type; }
    public String getMessageAttachmentValue() { return messageAttachmentValue; }
    public void setMessageAttachmentValue(String value) { messageAttachmentValue = value; }
    public String getOriginalFileName() { return originalFileName; }
    public void setOriginalFileName(String originalFileName) { this.originalFileName = originalFileName; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    /** Null for locations and contact cards. */
    public AttachmentType getAttachmentType() {
        // Compares the stored string with each constant's name, ignoring case, so a lower-case
        // type string matches its upper-case constant. A null or unmatched string makes every
        // comparison false, so the result is null.
        for (AttachmentType t : AttachmentType.values()) if (t.name().equalsIgnoreCase(messageAttachmentType)) return t;
        return null;
    }
}
