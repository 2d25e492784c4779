package za.co.immedia.alchemy.telemetry.database.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One telemetry event waiting to be sent: data is the event as JSON.
 */
@Entity(tableName = "queued_telemetry")
data class QueuedTelemetry(
    val data: String,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
