package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;
import androidx.room.Query;

/**
 * Cached chat messages (chat_messages). Blocking: call off the main thread.
 */
@Dao
public interface MessageDto {

    @Query("UPDATE chat_messages SET status = :status WHERE id = :dbMessageId")
    void updateDBMessage(String status, String dbMessageId);
}
