/*
 * Room queries over chat_messages, plus one read from chat_group. Reads filter by group, optional
 * search text and a createdAtTimeStamp bound. Writes save whole messages, delete them, flip flags
 * or rewrite status.
 */
package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import za.co.immedia.alchemy.models.chat.ChatItemResponse;

/**
 * Cached chat messages (chat_messages). Blocking: call off the main thread. Lists come newest
 * first; search "" lists all, other text only the messages equal to it.
 */
@Dao
public interface MessageDto {

    @Query("UPDATE chat_messages SET status = :status WHERE id = :dbMessageId")
    void updateDBMessage(String status, String dbMessageId);

    /**
     * REPLACE means a message whose id is already cached overwrites the old row, so saving the
     * same list twice leaves one copy of each.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(List<ChatItemResponse> items);

    @Query("DELETE FROM chat_messages WHERE id = :id")
    void deleteById(String id);

    @Query("DELETE FROM chat_messages WHERE groupId = :groupId")
    void deleteByGroupId(String groupId);

    @Query("SELECT lastViewedMessage FROM chat_group WHERE id = :groupId")
    String getLastViewedMessage(String groupId);

    @Query("SELECT * FROM chat_messages WHERE groupId = :groupId AND :search IN ('', message) ORDER BY createdAtTimeStamp DESC")
    List<ChatItemResponse> getThreadTopicMessage(String groupId, String search);

    /**
     * Paged read: limit 20 with offset 40 returns the 41st to 60th newest matches.
     */
    @Query("SELECT * FROM chat_messages WHERE groupId = :groupId AND :search IN ('', message) ORDER BY createdAtTimeStamp DESC LIMIT :limit OFFSET :offset")
    List<ChatItemResponse> getThreadTopic(String groupId, String search, int limit, int offset);

    /**
     * Keeps only messages strictly newer than from, but the descending order means LIMIT keeps the
     * newest of them. With 50 newer rows and limit 20, the newest 20 come back.
     */
    @Query("SELECT * FROM chat_messages WHERE groupId = :groupId AND :search IN ('', message) AND createdAtTimeStamp > :from ORDER BY createdAtTimeStamp DESC LIMIT :limit")
    List<ChatItemResponse> getMessageFromDate(String groupId, String search, int limit, long from);

    /**
     * Strictly older than from, nearest first, so passing the oldest shown timestamp as from pages
     * back through history.
     */
    @Query("SELECT * FROM chat_messages WHERE groupId = :groupId AND :search IN ('', message) AND createdAtTimeStamp < :from ORDER BY createdAtTimeStamp DESC LIMIT :limit")
    List<ChatItemResponse> getMessageFromDateBackward(String groupId, String search, int limit, long from);

    /**
     * Same filter and order as getMessageFromDateBackward.
     */
    @Query("SELECT * FROM chat_messages WHERE groupId = :groupId AND :search IN ('', message) AND createdAtTimeStamp < :from ORDER BY createdAtTimeStamp DESC LIMIT :limit")
    List<ChatItemResponse> getThreadMessageFromDate(String groupId, String search, int limit, long from);

    /**
     * NOT turns 0 into 1 and 1 into 0; an id with no row changes nothing.
     */
    @Query("UPDATE chat_messages SET isPinned = NOT isPinned WHERE id = :id")
    void togglePinned(String id);

    @Query("UPDATE chat_messages SET isStarred = NOT isStarred WHERE id = :id")
    void toggleStarred(String id);

    @Query("UPDATE chat_messages SET isLocked = NOT isLocked WHERE id = :id")
    void toggleLocked(String id);

    /** Messages still being sent when the screen closes will not be sent. */
    @Query("UPDATE chat_messages SET status = 'Error' WHERE groupId = :groupId AND status = 'Loading'")
    void updatePendingMessagesToFailed(String groupId);
}
