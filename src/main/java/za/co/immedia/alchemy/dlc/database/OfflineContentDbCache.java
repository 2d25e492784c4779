package za.co.immedia.alchemy.dlc.database;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import za.co.immedia.alchemy.database.DbHelper;

/**
 * The content kept for offline use. init returns at once and opens (creates or upgrades) the
 * database in the background, so that later reads find it ready.
 */
public class OfflineContentDbCache {
    private static final OfflineContentDbCache INSTANCE = new OfflineContentDbCache();
    private final Executor background = Executors.newSingleThreadExecutor();

    public static OfflineContentDbCache getInstance() {
        return INSTANCE;
    }

    public void init() {
        background.execute(() -> DbHelper.getInstance().getOpenHelper().getWritableDatabase());
    }
}
