package za.co.immedia.alchemy.database;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import za.co.immedia.alchemy.App;
import za.co.immedia.alchemy.dlc.database.entities.DeletedMessageEntity;
import za.co.immedia.alchemy.dlc.database.entities.MediaPlaybackEntity;
import za.co.immedia.alchemy.dlc.database.repos.DeletedMessageDto;
import za.co.immedia.alchemy.dlc.database.repos.GroupDto;
import za.co.immedia.alchemy.dlc.database.repos.MessageDto;
import za.co.immedia.alchemy.dlc.database.repos.NoticeDto;
import za.co.immedia.alchemy.dlc.database.repos.OfflinePodcastDto;
import za.co.immedia.alchemy.models.chat.ChatItemResponse;
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup;
import za.co.immedia.alchemy.remote.model.notices.NoticeModel;
import za.co.immedia.alchemy.telemetry.database.entities.QueuedTelemetry;
import za.co.immedia.alchemy.telemetry.database.repos.QueuedTelemetryDto;

/**
 * The app's database, one instance per process. Older files are upgraded by the checked-in migrations.
 */
@Database(entities = {ChatGroup.class, ChatItemResponse.class, MediaPlaybackEntity.class,
        DeletedMessageEntity.class, NoticeModel.class, QueuedTelemetry.class}, version = 16, exportSchema = false)
public abstract class DbHelper extends RoomDatabase {

    static final String NAME = "alchemy.db";

    static DbHelper instance;

    public static synchronized DbHelper getInstance() {
        if (instance == null) {
            instance = Room.databaseBuilder(App.getAppContext(), DbHelper.class, NAME)
                    .addMigrations(new DbHelper_AutoMigration_14_15_Impl(), new DbHelper_AutoMigration_15_16_Impl())
                    .build();
        }
        return instance;
    }

    public abstract DeletedMessageDto deletedMessageRepo();

    public abstract MessageDto groupMessageRepo();

    public abstract GroupDto groupRepo();

    public abstract NoticeDto noticeRepo();

    public abstract QueuedTelemetryDto queuedTelemetryRepo();

    public abstract OfflinePodcastDto offlinePodcastRepo();
}
