package za.co.immedia.alchemy.models.chat;

import java.util.List;

/**
 * One page of a group's chat items. nextPage and previousPage are page numbers as strings, null
 * at either end.
 */
public class ChatsResponse {

    private List<ChatItemResponse> chatItems;

    private String nextPage;

    private String previousPage;

    private String lastReadTime;

    private List<String> deletedChatIds;

    private List<String> deletedChatGroupIds;

    public List<ChatItemResponse> getChatItems() {
        return chatItems;
    }

    public String getNextPage() {
        return nextPage;
    }

    public String getPreviousPage() {
        return previousPage;
    }

    public String getLastReadTime() {
        return lastReadTime;
    }

    public List<String> getDeletedChatIds() {
        return deletedChatIds;
    }

    public List<String> getDeletedChatGroupIds() {
        return deletedChatGroupIds;
    }
}
