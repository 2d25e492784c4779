/*
 * Gson fills this chat message model from the server, and Room stores it in chat_messages. Every
 * field without @Ignore is a column. Room reaches private fields through their getters and
 * setters. The sender, parent, attachments and reactions go through ChatItemConverters. Two
 * getters derive values: the timestamp is parsed from createdAt and then kept, and the direction
 * text is mapped to ChatDirection.
 */
package za.co.immedia.alchemy.models.chat;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import za.co.immedia.alchemy.models.chat.enums.ChatDirection;
import za.co.immedia.helperkit.helper.DateHelper;

/**
 * A chat message, as the server sends it and as chat_messages caches it (the nested parts as JSON).
 * The @Ignore fields live in memory only.
 */
@Entity(tableName = "chat_messages")
@TypeConverters(ChatItemConverters.class)
public class ChatItemResponse implements Serializable {

    /**
     * Room needs a non-null primary key, so a message must have an id before it can be cached. A
     * stored id clashes with the existing row.
     */
    @PrimaryKey
    @NonNull
    public String id;

    public String groupId;

    private String message;

    private String createdAt;

    /**
     * A nullable Long, so a missing stamp is told apart from zero and getCreatedAtTimeStamp knows
     * when to parse.
     */
    private Long createdAtTimeStamp;

    private String status;

    /**
     * Integer, so a message without a sequence number stays null rather than reading as 0.
     */
    private Integer sequenceNumber;

    /**
     * The column default gives rows already in the table false when this column is added.
     */
    @ColumnInfo(defaultValue = "0")
    private boolean trustDeleted;

    private String groupName, groupType, type, updatedAt, latestReplyStamp, trackingId, userReaction;
    /**
     * One field named direction in both the JSON and the table. getDirection maps it to the enum,
     * and both setters write it.
     */
    @SerializedName("direction")
    @ColumnInfo(name = "direction")
    private String directionName;
    /**
     * Not stored, so localFilePath and headerText are null on messages read back from the cache.
     */
    @Ignore
    private String localFilePath, headerText;
    private int replyCount;
    private boolean isPinned, isStarred, isLocked, isFromBlockMember, contentRemoved;
    /**
     * Display flags that are not stored. They read false on every message loaded from the cache,
     * whatever they were before saving.
     */
    @Ignore
    private boolean isPlaying, useShortDateTimeFormat, isHeader;
    /**
     * Recursive: the parent can itself have a parent, and the whole chain is written into this
     * row's JSON.
     */
    private ChatItemResponse parentMessage;
    /**
     * Starts empty. A message built here, or parsed from JSON without attachments, has an empty
     * list rather than null. JSON with an explicit null still sets null.
     */
    private List<Attachment> attachments = new ArrayList<>();
    private List<Object> reactionList;
    /**
     * Starts as an empty sender for the same reason. Its fields stay null until set.
     */
    private ChatSenderResponse sender = new ChatSenderResponse();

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

    /** The server's, else parsed from createdAt (as for a message made here). */
    public Long getCreatedAtTimeStamp() {
        // Parses only when no stamp is held. Otherwise date stays null and the stored stamp is
        // returned unchanged.
        Date date = createdAtTimeStamp == null ? DateHelper.getDateFromString(createdAt) : null;
        // A parsed date is kept, so later calls skip parsing. If createdAt does not parse, null is
        // returned and parsing is tried again on the next call.
        if (date != null) createdAtTimeStamp = date.getTime();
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

    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    /** Never null ("" when the server sends none), as the chat screen compares it. */
    public String getGroupType() { return groupType == null ? "" : groupType; }
    public void setGroupType(String groupType) { this.groupType = groupType; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    /** Outbound for the signed-in user's own messages. */
    public ChatDirection getDirection() {
        // Only the text Outbound, in any case, gives OUTBOUND. Null, empty or any other value
        // gives INBOUND.
        return "Outbound".equalsIgnoreCase(directionName) ? ChatDirection.OUTBOUND : ChatDirection.INBOUND;
    }

    /**
     * Writes the same field as setDirectionName, so the two setters are interchangeable.
     */
    public void setDirection(String direction) { this.directionName = direction; }
    public String getDirectionName() { return directionName; }
    public void setDirectionName(String directionName) { this.directionName = directionName; }
    public String getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
    public String getLatestReplyStamp() { return latestReplyStamp; }
    public void setLatestReplyStamp(String latestReplyStamp) { this.latestReplyStamp = latestReplyStamp; }
    public String getTrackingId() { return trackingId; }
    public void setTrackingId(String trackingId) { this.trackingId = trackingId; }
    public String getLocalFilePath() { return localFilePath; }
    public void setLocalFilePath(String localFilePath) { this.localFilePath = localFilePath; }
    public String getUserReaction() { return userReaction; }
    public void setUserReaction(String userReaction) { this.userReaction = userReaction; }
    public String getHeaderText() { return headerText; }
    public void setHeaderText(String headerText) { this.headerText = headerText; }
    public int getReplyCount() { return replyCount; }
    public void setReplyCount(int replyCount) { this.replyCount = replyCount; }
    public boolean isPinned() { return isPinned; }
    public void setPinned(boolean pinned) { isPinned = pinned; }
    public boolean isStarred() { return isStarred; }
    public void setStarred(boolean starred) { isStarred = starred; }
    public boolean isLocked() { return isLocked; }
    public void setLocked(boolean locked) { isLocked = locked; }
    public boolean isPlaying() { return isPlaying; }
    public void setPlaying(boolean playing) { isPlaying = playing; }
    public boolean isFromBlockMember() { return isFromBlockMember; }
    public void setFromBlockMember(boolean fromBlockMember) { isFromBlockMember = fromBlockMember; }
    public boolean getUseShortDateTimeFormat() { return useShortDateTimeFormat; }
    public void setUseShortDateTimeFormat(boolean useShortDateTimeFormat) { this.useShortDateTimeFormat = useShortDateTimeFormat; }
    public boolean isHeader() { return isHeader; }
    public void setIsHeader(boolean header) { isHeader = header; }
    public boolean getContentRemoved() { return contentRemoved; }
    public void setContentRemoved(boolean contentRemoved) { this.contentRemoved = contentRemoved; }
    public ChatItemResponse getParentMessage() { return parentMessage; }
    public void setParentMessage(ChatItemResponse parentMessage) { this.parentMessage = parentMessage; }
    public List<Attachment> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }
    public List<Object> getReactionList() { return reactionList; }
    public void setReactionList(List<Object> reactionList) { this.reactionList = reactionList; }
    public ChatSenderResponse getSender() { return sender; }
    public void setSender(ChatSenderResponse sender) { this.sender = sender; }
}
