/*
 * Reads the group's last-viewed message date and a list of topic messages from the message store,
 * and returns both as a pair.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.dlc.database.repos.MessageDto
import za.co.immedia.alchemy.models.chat.ChatItemResponse

suspend fun loadLastViewedTopic(
    messageDto: MessageDto,
    fragment: ChatMessageKtFragment
): Pair<String, List<ChatItemResponse>> {

    val lastViewedMessageDate =
        messageDto.getLastViewedMessage(
            fragment.mGroupId ?: ""
        )

    val messageList =
        if (
            fragment.mGroupType.equals(
                "ThreadChatGroup"
            )
        ) {
            // ThreadChatGroup is paged: the offset is currentOffset times limit, so an offset of 2
            // with a limit of 20 skips 40 rows.
            messageDto.getThreadTopic(
                fragment.mGroupId ?: "",
                "",
                fragment.limit,
                fragment.currentOffset *
                        fragment.limit
            )
        } else {
            messageDto.getThreadTopicMessage(
                fragment.mGroupId ?: "",
                ""
            )
        }

    return Pair(
        lastViewedMessageDate,
        messageList
    )
}
