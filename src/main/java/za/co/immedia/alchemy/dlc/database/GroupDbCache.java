package za.co.immedia.alchemy.dlc.database;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import za.co.immedia.alchemy.database.DbHelper;
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup;

/**
 * Reads cached chat groups; safe to call from the main thread (the query runs on another).
 */
public class GroupDbCache {
    private static GroupDbCache instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized GroupDbCache getInstance() {
        if (instance == null) instance = new GroupDbCache();
        return instance;
    }

    /** Null when the group is not cached. */
    public ChatGroup getGroupById(String groupId) {
        try {
            return executor.submit(() -> DbHelper.getInstance().groupRepo().getGroupById(groupId)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}
