package za.co.immedia.alchemy.telemetry.database.repos;

import androidx.room.Dao;
import androidx.room.Insert;

import za.co.immedia.alchemy.telemetry.database.entities.QueuedTelemetry;

/**
 * Telemetry events waiting to be sent. Blocking: call off the main thread.
 */
@Dao
public interface QueuedTelemetryDto {

    @Insert
    void queue(QueuedTelemetry telemetry);
}
