package za.co.immedia.alchemy.dlc.database.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A message sequence number of a group that the server no longer has.
 */
@Entity(tableName = "deleted_message")
public class DeletedMessageEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    public String sequenceNumber;

    @NonNull
    public String groupId;

    public DeletedMessageEntity(@NonNull String sequenceNumber, @NonNull String groupId) {
        this.sequenceNumber = sequenceNumber;
        this.groupId = groupId;
    }
}
