package za.co.immedia.alchemy.dlc.database;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import za.co.immedia.alchemy.database.DbHelper;
import za.co.immedia.alchemy.remote.model.notices.NoticeModel;

/**
 * The notices kept for offline use. getAll and insertAll block (call them off the main thread);
 * deleteById returns at once and deletes in the background.
 */
public class NoticeDBCache {
    private static final NoticeDBCache INSTANCE = new NoticeDBCache();
    private final Executor background = Executors.newSingleThreadExecutor();

    public static NoticeDBCache getInstance() {
        return INSTANCE;
    }

    public List<NoticeModel> getAll() {
        return DbHelper.getInstance().noticeRepo().getAll();
    }

    public void insertAll(List<NoticeModel> notices) {
        DbHelper.getInstance().noticeRepo().insertAll(notices);
    }

    public void deleteById(String id) {
        background.execute(() -> DbHelper.getInstance().noticeRepo().deleteById(id));
    }
}
