package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import za.co.immedia.alchemy.dlc.database.entities.DeletedMessageEntity;

/**
 * Sequence numbers known to be deleted on the server. Blocking: call off the main thread.
 */
@Dao
public interface DeletedMessageDto {

    @Insert
    void saveAll(List<DeletedMessageEntity> deletedMessages);

    @Query("SELECT * FROM deleted_message WHERE groupId = :groupId")
    List<DeletedMessageEntity> getDeletedMessage(String groupId);
}
