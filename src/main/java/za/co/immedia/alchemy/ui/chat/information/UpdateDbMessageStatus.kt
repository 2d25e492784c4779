/*
 * Passes a chat item's status with a database message id to the group message repo's
 * updateDBMessage to update that message.
 */
package za.co.immedia.alchemy.ui.chat.information

import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.models.chat.ChatItemResponse

suspend fun ChatThreadActivity.updateDbMessageStatus(item: ChatItemResponse, dbMessageId: String) {

    DbHelper.getInstance().groupMessageRepo().updateDBMessage(
            item.status,
            dbMessageId
    )
}
