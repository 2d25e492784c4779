package za.co.immedia.alchemy.dlc.database.repos;

import androidx.room.Dao;

/**
 * The downloaded (offline) podcasts. The app has no downloads page, so nothing is queried yet.
 */
@Dao
public interface OfflinePodcastDto {
}
