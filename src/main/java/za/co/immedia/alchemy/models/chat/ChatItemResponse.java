package za.co.immedia.alchemy.models.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * A chat message, as the server sends it and as chat_messages caches it.
 */
@Entity(tableName = "chat_messages")
public class ChatItemResponse implements Serializable {

    @PrimaryKey
    @NonNull
    public String id;

    public String groupId;

    private String message;

    private String createdAt;

    private Long createdAtTimeStamp;

    private String status;

    private Integer sequenceNumber;

    @ColumnInfo(defaultValue = "0")
    private boolean trustDeleted;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCreatedAtTimeStamp() {
        return createdAtTimeStamp;
    }

    public void setCreatedAtTimeStamp(Long createdAtTimeStamp) {
        this.createdAtTimeStamp = createdAtTimeStamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean getTrustDeleted() {
        return trustDeleted;
    }

    public void setTrustDeleted(boolean trustDeleted) {
        this.trustDeleted = trustDeleted;
    }
}
