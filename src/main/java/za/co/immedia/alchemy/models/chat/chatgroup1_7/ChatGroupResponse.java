package za.co.immedia.alchemy.models.chat.chatgroup1_7;

import java.util.List;

/**
 * The tenant's chat groups, each flagged for the signed-in user.
 */
public class ChatGroupResponse {

    private List<ChatGroup> chatGroups;

    public List<ChatGroup> getChatGroups() {
        return chatGroups;
    }
}
