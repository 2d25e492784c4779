package za.co.immedia.alchemy.ui.chat.presenters

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import retrofit2.Response
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.network.interfaces.ChatOptionsGateway
import za.co.immedia.alchemy.network.interfaces.ChatsGateway
import za.co.immedia.alchemy.network.interfaces.errorMessage
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * Sends texts and loads thread pages for the chat screen; socket messages are marked outbound
 * when the signed-in user sent them; runs a message's options and a member's profile calls. The
 * members of issue 13 do nothing yet.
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

    /** Text (attachmentType 0) goes to the share sheet. */
    override fun copyShareContent(chatItemResponse: ChatItemResponse, attachmentType: Int) {
        if (attachmentType != 0 || chatItemResponse.message.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, chatItemResponse.message)
        view.startActionIntent(intent, App.getAppContext().getString(R.string.share_message))
    }

    override fun sendReaction(chatId: String?, reaction: String?) = call({ sendReaction(tenant, chatId!!, mapOf("reaction" to reaction)) }) {
        view.updateChatItemsList(it!!, it.id)
        view.sendReactionToast(reaction.orEmpty(), R.string.reaction_sent)
    }

    override fun deleteReaction(chatId: String?) = call({ deleteReaction(tenant, chatId!!) }) {
        view.updateChatItemsList(it!!, it.id)
        view.removeReactionToast(R.string.reaction_removed)
    }

    /** The chat is loaded again: the member's messages come back hidden. */
    override fun blockUser(userId: String?) = call({ blockUser(tenant, userId!!) }) {
        view.hideLoadingIndicator()
        view.refreshChat()
    }

    override fun reportUser(userId: String?, reason: String) = call({ reportUser(tenant, userId!!, mapOf("reason" to reason)) }) {
        view.showCmUserSuccess(it!!, it.user, it.previouslyReported)
    }

    override fun fetchChatUserProfile(userId: String?) = call({ getProfile(tenant, userId!!) }) { view.setChatUserProfile(it!!) }

    override fun deleteMessage(chatItemResponse: ChatItemResponse) =
        call({ deleteChat(tenant, chatItemResponse.id) }) { view.deleteMessage(chatItemResponse) }

    override fun pinMessage(chatItemResponse: ChatItemResponse) = call({
        if (chatItemResponse.isPinned) unpin(tenant, chatItemResponse.id) else pin(tenant, chatItemResponse.id)
    }) { view.pinMessage(chatItemResponse) }

    override fun lockMessage(chatItemResponse: ChatItemResponse) = call({
        if (chatItemResponse.isLocked) unlock(tenant, chatItemResponse.id) else lock(tenant, chatItemResponse.id)
    }) { view.lockMessage(chatItemResponse) }

    private val tenant get() = settingsHelper.tenantId

    /** Runs a message option's call; a refusal (or no answer) shows the server's reason. */
    private fun <T> call(request: suspend ChatOptionsGateway.() -> Response<T>, onSuccess: (T?) -> Unit) {
        scope.launch {
            val response = runCatching { ApiFactory.create(ChatOptionsGateway::class.java).request() }.getOrNull()
            if (response?.isSuccessful == true) onSuccess(response.body())
            else view.showCmError(response?.errorMessage() ?: App.getAppContext().getString(R.string.something_went_wrong_retry))
        }
    }
}
