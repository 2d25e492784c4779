package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;

/**
 * Cached chat groups (chat_group).
 */
@Dao
public interface GroupDto {
}
