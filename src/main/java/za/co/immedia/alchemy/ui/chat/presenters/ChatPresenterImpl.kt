/*
 * Drives the chat screen through ChatView. Each network call runs in a coroutine on the main
 * scope, and failures are caught and turned into view calls instead of thrown. Sends are tied to a
 * placeholder id, which is replaced with the server's message or marked failed. Message options
 * (reactions, block, report, pin, lock, delete) share one helper that reports errors through
 * showCmError. Group-scoped requests read the group id set by setGroupId.
 */
package za.co.immedia.alchemy.ui.chat.presenters

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.exceptions.exceptionFor
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.network.interfaces.ChatAttachmentsGateway
import za.co.immedia.alchemy.network.interfaces.ChatOptionsGateway
import za.co.immedia.alchemy.network.interfaces.ChatsGateway
import za.co.immedia.alchemy.network.interfaces.errorMessage
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.ChatAttachmentSaver
import za.co.immedia.alchemy.utils.FileHelper
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.alchemy.utils.shareIntent
import za.co.immedia.helperkit.helper.FileUtils
import java.io.File
import za.co.immedia.alchemy.utils.FileUtils as ChatFileUtils

/**
 * Sends texts and loads thread pages for the chat screen; socket messages are marked outbound
 * when the signed-in user sent them; attachments go up as one multipart request each; runs a
 * message's options and a member's profile calls.
 */
class ChatPresenterImpl(private val view: ChatView, private val settingsHelper: SettingsHelper) : ChatPresenter {
    /**
     * MainScope runs on the main dispatcher, so view calls stay on the main thread while the
     * suspend network calls do their own waiting.
     */
    private val scope = MainScope()
    /**
     * Set through setGroupId; fetchChatMessages sends "" while it is unset, and
     * processIncomingMedia uploads to it.
     */
    private var groupId: String? = null

    /**
     * Read on each use, so a change of signed-in user is seen straight away.
     */
    override val userId: String? get() = settingsHelper.applicationUser?.id

    override fun setGroupId(groupId: String?) {
        this.groupId = groupId
    }

    override fun isChatMessageValid(message: String) = message.isNotBlank()

    /**
     * Three outcomes: a message body replaces the placeholder; otherwise the placeholder is marked
     * failed; an error is shown only when the server answered. A null request throws inside
     * runCatching, so it ends as a silent failure.
     */
    override fun sendChat(request: SendChatRequest?, receiverId: String?, tempId: String, isResend: Boolean) {
        scope.launch {
            val response = runCatching {
                ApiFactory.create(ChatsGateway::class.java).sendChat(settingsHelper.tenantId, request!!)
            }.getOrNull()
            val sent = response?.body()
            if (sent != null) view.updateChatItemsList(sent, tempId) else view.updateChatMessageStatus(tempId)
            if (sent == null && response != null) view.showErrorMessage(exceptionFor(response.code(), response.errorMessage()))
        }
    }

    override fun fetchChatMessages(page: String?, isNewDayLoaded: Boolean, isFromMessageUpdate: Boolean) {
        // startLoading comes before the launch, and stopLoading runs after the request whatever
        // its outcome, because exceptions are caught.
        view.startLoading()
        scope.launch {
            val response = runCatching {
                // Pages hold 20 messages; page "3" asks for page 3, while null or "abc" asks for
                // page 0.
                ChatsApiFactory.getInstance().getChatsByPage(settingsHelper.tenantId, groupId.orEmpty(), page?.toIntOrNull() ?: 0, false, 20)
            }.getOrNull()
            val chats = response?.body()
            if (chats != null) view.setChatItemList(chats)
            else if (response != null) view.showErrorMessage(exceptionFor(response.code(), response.errorMessage()))
            view.stopLoading()
        }
    }

    override fun updateReceivedChatMessages(chatItemResponse: ChatItemResponse) {
        // Socket messages carry no direction, so it is taken from the sender: a message from the
        // signed-in user is marked Outbound.
        chatItemResponse.setDirection(if (chatItemResponse.sender?.id == userId) "Outbound" else "Inbound")
        view.onSocketMessageReceived(chatItemResponse)
    }

    override fun sendChatAttachment(
        filePath: String?, thumbnailPath: String?, contentType: String?, message: String?, chatGroupId: String?,
        localValue: String?, attachmentType: String?, tempSendChatRequestID: String, isPrivate: Boolean
    ) {
        scope.launch {
            // upload returns null on any failure, which marks the placeholder failed instead of
            // replacing it.
            val sent = upload(filePath, thumbnailPath, contentType, message, chatGroupId, localValue, attachmentType)
            if (sent != null) view.updateChatItemsList(sent, tempSendChatRequestID) else view.updateChatMessageStatus(tempSendChatRequestID)
        }
    }

    /**
     * The attachment as one multipart message: the file at path (and the thumbnail), or the text
     * value (a location's JSON, a vCard); null when it is not sent.
     */
    private suspend fun upload(
        path: String?, thumbnail: String?, contentType: String?, message: String?, groupId: String?, value: String?, attachmentType: String?
    ): ChatItemResponse? = runCatching {
        // text() adds a form field only when its value is non-null, so absent fields are left out
        // of the request. A file's media type is the given contentType, or else guessed from the
        // file. The thumbnail is always sent as image/jpeg. Any exception, or a response with no
        // body, gives null.
        val parts = mutableListOf<MultipartBody.Part>()
        fun text(name: String, text: String?) = text?.let { parts += MultipartBody.Part.createFormData(name, it) }
        fun file(name: String, file: File, type: String?) = parts.add(MultipartBody.Part.createFormData(name, file.name, file.asRequestBody(type?.toMediaTypeOrNull())))
        text("chatGroupId", groupId)
        text("message", message)
        text("contentType", contentType)
        text("attachmentType", attachmentType)
        text("localValue", value)
        path?.let { File(it).let { f -> file("file", f, contentType ?: FileUtils.getMimeType(f)) } }
        thumbnail?.let { file("thumbnail", File(it), "image/jpeg") }
        ApiFactory.create(ChatAttachmentsGateway::class.java).sendChatAttachment(settingsHelper.tenantId, parts).body()
    }.getOrNull()

    /** Sends a message made without a placeholder, then lists it as a new outgoing message. */
    private fun uploadAndShow(path: String?, contentType: String?, caption: String?, groupId: String?) {
        // The indicator is hidden before either outcome is shown; success lists the message
        // through removeChatMessageFailed with an empty id, since there is no placeholder.
        view.showLoadingIndicator()
        scope.launch {
            val sent = upload(path, null, contentType, caption, groupId, null, null)
            view.hideLoadingIndicator()
            if (sent != null) view.removeChatMessageFailed("", sent) else view.showToast(R.string.upload_failed)
        }
    }

    /** The image as it is, when it could not be compressed. */
    override fun getProcessedImageUri(path: String?, caption: String?, groupId: String?) =
        uploadAndShow(path, path?.let { FileUtils.getMimeType(File(it)) }, caption, groupId)

    /** The video (or GIF) as it is, when it could not be compressed. */
    override fun getProcessedVideoUri(uri: Uri, caption: String?, groupId: String?) =
        uploadAndShow(FileHelper().getFilePath(uri), App.getAppContext().contentResolver.getType(uri) ?: uri.path?.let { FileUtils.getMimeType(File(it)) }, caption, groupId)

    /** Shared-in media (a content uri in the screen's extra sharedKey): copied and sent. */
    override fun processIncomingMedia(sharedKey: String) {
        // The content is copied to storage on the IO dispatcher; the media type comes from the
        // content resolver, or else from the copied file.
        val uri = Uri.parse(view.getStringExtra(sharedKey))
        scope.launch {
            val file = withContext(Dispatchers.IO) { runCatching { ChatFileUtils.writeContentToStorage(uri, App.getAppContext()) }.getOrNull() }
            uploadAndShow(file?.path, App.getAppContext().contentResolver.getType(uri) ?: file?.let { FileUtils.getMimeType(it) }, null, groupId)
        }
    }

    /** Shares the image at url (type 1) through the user's choice of app, once downloaded. */
    override fun shareAttachmentStraight(url: String, type: Int) = share(Attachment().apply {
        messageAttachmentValue = url
        originalFileName = Uri.parse(url).lastPathSegment
    })

    /** Text (attachmentType 0) goes to the share sheet; any other type shares the message's first attachment. */
    override fun copyShareContent(chatItemResponse: ChatItemResponse, attachmentType: Int) {
        // For text, an empty or null message does nothing; otherwise the text goes to a plain-text
        // share sheet.
        if (attachmentType != 0) return share(chatItemResponse.attachments.first())
        if (chatItemResponse.message.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, chatItemResponse.message)
        view.startActionIntent(intent, App.getAppContext().getString(R.string.share_message))
    }

    /**
     * The attachment is copied into the cache's "shared" folder off the main thread; a failed copy
     * shows download_failed instead of the share sheet.
     */
    private fun share(attachment: Attachment) {
        view.showLoadingIndicator()
        scope.launch {
            val file = withContext(Dispatchers.IO) {
                runCatching { ChatAttachmentSaver.copy(attachment, File(App.getAppContext().cacheDir, "shared")) }.getOrNull()
            }
            view.hideLoadingIndicator()
            if (file == null) return@launch view.showToast(R.string.download_failed)
            view.startActionIntent(shareIntent(file), App.getAppContext().getString(R.string.share))
        }
    }

    /**
     * A null chatId throws inside call's runCatching, so the user sees the generic retry message
     * instead of a crash.
     */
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

    /**
     * The server's report record carries the reported user and whether that user had been reported
     * before.
     */
    override fun reportUser(userId: String?, reason: String) = call({ reportUser(tenant, userId!!, mapOf("reason" to reason)) }) {
        view.showCmUserSuccess(it!!, it.user, it.previouslyReported)
    }

    override fun fetchChatUserProfile(userId: String?) = call({ getProfile(tenant, userId!!) }) { view.setChatUserProfile(it!!) }

    override fun deleteMessage(chatItemResponse: ChatItemResponse) =
        call({ deleteChat(tenant, chatItemResponse.id) }) { view.deleteMessage(chatItemResponse) }

    /**
     * The view gets the same item it passed in, so it must flip the pin flag itself; the server's
     * answer is not read here.
     */
    override fun pinMessage(chatItemResponse: ChatItemResponse) = call({
        if (chatItemResponse.isPinned) unpin(tenant, chatItemResponse.id) else pin(tenant, chatItemResponse.id)
    }) { view.pinMessage(chatItemResponse) }

    override fun lockMessage(chatItemResponse: ChatItemResponse) = call({
        if (chatItemResponse.isLocked) unlock(tenant, chatItemResponse.id) else lock(tenant, chatItemResponse.id)
    }) { view.lockMessage(chatItemResponse) }

    /**
     * Read on every call, so requests use the tenant current at that moment.
     */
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
