package za.co.immedia.alchemy.models.chat.chatgroup1_7;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A chat group, as the server sends it and as chat_group caches it.
 */
@Entity(tableName = "chat_group")
public class ChatGroup {

    @PrimaryKey
    @NonNull
    private String id;

    private String name;

    private String draftMessage;

    @ColumnInfo(defaultValue = "0")
    private boolean verified;

    /** Whether the signed-in user has joined the group (from the server; not cached). */
    @Ignore
    private boolean member;

    @Ignore
    private boolean notificationsEnabled;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDraftMessage() {
        return draftMessage;
    }

    public void setDraftMessage(String draftMessage) {
        this.draftMessage = draftMessage;
    }

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }
}
