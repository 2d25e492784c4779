package za.co.immedia.alchemy.models.chat.chatgroup1_7;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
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
}
