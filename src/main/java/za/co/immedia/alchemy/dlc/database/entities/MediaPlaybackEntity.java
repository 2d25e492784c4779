/*
 * A Room row in media_playback, keyed by a generated id, holding an item's progress and duration.
 */
package za.co.immedia.alchemy.dlc.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * How far an item has been played.
 */
@Entity(tableName = "media_playback")
public class MediaPlaybackEntity {

    /**
     * Left at 0 before insert so that Room generates the key.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Empty by default, so the non-null column has a value until one is set.
     */
    @NonNull
    public String itemId = "";

    public long playbackProgress;

    public long playbackDuration;
}
