package za.co.immedia.alchemy.ui.chat.presenters

import android.net.Uri
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.network.interfaces.ChatsGateway
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * Sends texts and loads thread pages for the chat screen; socket messages are marked outbound
 * when the signed-in user sent them. The members of issues 12 and 13 do nothing yet.
 */
class ChatPresenterImpl(private val view: ChatView, private val settingsHelper: SettingsHelper) : ChatPresenter {
    private val scope = MainScope()
    private var groupId: String? = null

    override val userId: String? get() = settingsHelper.applicationUser?.id

    override fun setGroupId(groupId: String?) {
        this.groupId = groupId
    }

    override fun isChatMessageValid(message: String) = message.isNotBlank()

    override fun sendChat(request: SendChatRequest?, receiverId: String?, tempId: String, isResend: Boolean) {
        scope.launch {
            val sent = runCatching {
                ApiFactory.create(ChatsGateway::class.java).sendChat(settingsHelper.tenantId, request!!).body()
            }.getOrNull()
            if (sent != null) view.updateChatItemsList(sent, tempId) else view.updateChatMessageStatus(tempId)
        }
    }

    override fun fetchChatMessages(page: String?, isNewDayLoaded: Boolean, isFromMessageUpdate: Boolean) {
        view.startLoading()
        scope.launch {
            val chats = runCatching {
                ChatsApiFactory.getInstance().getChatsByPage(settingsHelper.tenantId, groupId.orEmpty(), page?.toIntOrNull() ?: 0, false, 20).body()
            }.getOrNull()
            if (chats != null) view.setChatItemList(chats)
            view.stopLoading()
        }
    }

    override fun updateReceivedChatMessages(chatItemResponse: ChatItemResponse) {
        chatItemResponse.setDirection(if (chatItemResponse.sender?.id == userId) "Outbound" else "Inbound")
        view.onSocketMessageReceived(chatItemResponse)
    }

    override fun sendChatAttachment(
        global_receiver_ids: String?, receiverId: String?, message_type: String?, message: String?, chatGroupId: String?,
        localValue: String?, attachmentType: String?, tempSendChatRequestID: String, isPrivate: Boolean
    ) = Unit

    override fun getProcessedImageUri(path: String?, caption: String?, groupId: String?) = Unit
    override fun getProcessedVideoUri(uri: Uri, caption: String?, groupId: String?) = Unit
    override fun processIncomingMedia(sharedKey: String) = Unit
    override fun shareAttachmentStaright(url: String, type: Int) = Unit
    override fun copyShareContent(chatItemResponse: ChatItemResponse, attachmentType: Int) = Unit
    override fun sendReaction(chatId: String?, reaction: String?) = Unit
    override fun deleteReaction(chatId: String?) = Unit
    override fun blockUser(userId: String?) = Unit
    override fun reportUser(userId: String?, reason: String) = Unit
    override fun fetchChatUserProfile(userId: String?) = Unit
    override fun deleteMessage(chatItemResponse: ChatItemResponse) = Unit
    override fun pinMessage(chatItemResponse: ChatItemResponse) = Unit
    override fun lockMessage(chatItemResponse: ChatItemResponse) = Unit
}
