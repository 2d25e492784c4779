/*
 * Room queries over chat_group, keyed by group id. Writers that update a column call addGroup
 * first. INSERT OR IGNORE makes a bare row when the id is new and leaves an existing row
 * untouched, while an UPDATE on a missing id changes nothing.
 */
package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup;

/**
 * Cached chat groups (chat_group). Blocking: call off the main thread.
 */
@Dao
public interface GroupDto {

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM chat_group WHERE id = :groupId")
    ChatGroup getGroupById(String groupId);

    @Query("INSERT OR IGNORE INTO chat_group (id) VALUES (:groupId)")
    void addGroup(String groupId);

    @Query("UPDATE chat_group SET draftMessage = :message WHERE id = :groupId")
    void setDraftMessage(String groupId, String message);

    /**
     * Null when the group has no row or no draft saved.
     */
    @Query("SELECT draftMessage FROM chat_group WHERE id = :groupId")
    String getDraftMessage(String groupId);

    @Query("UPDATE chat_group SET lastViewedMessage = :createdAt WHERE id = :groupId")
    void setLastViewedMessage(String groupId, String createdAt);

    /** The groups the server listed last, in the order first cached (thread topics have no name). */
    @Query("SELECT * FROM chat_group WHERE name IS NOT NULL ORDER BY rowid")
    List<ChatGroup> getGroups();

    @Query("UPDATE chat_group SET name = :name, verified = :verified WHERE id = :groupId")
    void setGroup(String groupId, String name, boolean verified);

    /**
     * For a new id this creates the row and then fills name and verified; for a cached one it only
     * overwrites those two columns.
     */
    default void saveGroup(ChatGroup group) {
        addGroup(group.getId());
        setGroup(group.getId(), group.getName(), group.getVerified());
    }

    default void updateDraftMessage(String groupId, String message) {
        addGroup(groupId);
        setDraftMessage(groupId, message);
    }
}
