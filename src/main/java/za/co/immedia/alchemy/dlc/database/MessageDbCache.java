package za.co.immedia.alchemy.dlc.database;

import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import za.co.immedia.alchemy.database.DbHelper;
import za.co.immedia.alchemy.dlc.database.repos.MessageDto;
import za.co.immedia.alchemy.models.chat.ChatItemResponse;

/**
 * Writes to the chat message cache, one at a time in call order on a background thread. Called
 * from the main thread a write returns at once; from any other thread it returns when done.
 */
public class MessageDbCache {
    private static MessageDbCache instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized MessageDbCache getInstance() {
        if (instance == null) instance = new MessageDbCache();
        return instance;
    }

    private void run(Runnable write) {
        Future<?> done = executor.submit(write);
        if (Looper.myLooper() == Looper.getMainLooper()) return;
        try {
            done.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MessageDto dto() {
        return DbHelper.getInstance().groupMessageRepo();
    }

    public void add(ChatItemResponse item) {
        addAll(Collections.singletonList(item));
    }

    public void addAll(List<ChatItemResponse> items) {
        run(() -> dto().save(items));
    }

    public void delete(String id) {
        run(() -> dto().deleteById(id));
    }

    public void deleteMessageById(String id) {
        delete(id);
    }

    public void deleteMessage(ChatItemResponse item) {
        delete(item.id);
    }

    public void deleteMessageByGroupId(String groupId) {
        run(() -> dto().deleteByGroupId(groupId));
    }

    /** Replaces the cached message dbMessageId (say a placeholder) with item. */
    public void updateMessage(ChatItemResponse item, String dbMessageId) {
        run(() -> {
            dto().deleteById(dbMessageId);
            dto().save(Collections.singletonList(item));
        });
    }

    /** Each flips the cached flag, as the chat screen flips the shown one. */
    public void pinMessage(ChatItemResponse item) {
        run(() -> dto().togglePinned(item.id));
    }

    public void starMessage(ChatItemResponse item) {
        run(() -> dto().toggleStarred(item.id));
    }

    public void lockMessage(ChatItemResponse item) {
        run(() -> dto().toggleLocked(item.id));
    }

    public void setLastViewedMessage(String groupId, String createdAt) {
        run(() -> {
            DbHelper.getInstance().groupRepo().addGroup(groupId);
            DbHelper.getInstance().groupRepo().setLastViewedMessage(groupId, createdAt);
        });
    }
}
