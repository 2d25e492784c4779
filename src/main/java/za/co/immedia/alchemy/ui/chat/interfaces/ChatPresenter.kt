package za.co.immedia.alchemy.ui.chat.interfaces

import android.net.Uri
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest

/**
 * The chat screen's actions, as the screen calls them. Results go back through ChatView rather
 * than through return values. setGroupId is expected before page loads, because ChatPresenterImpl
 * reads the group id when it fetches.
 */
interface ChatPresenter {
    /** The signed-in user's id. */
    val userId: String?
    fun setGroupId(groupId: String?)
    /**
     * In ChatPresenterImpl, any non-blank text is valid, so "  " is rejected and " hi" is
     * accepted.
     */
    fun isChatMessageValid(message: String): Boolean

    /** tempId: the placeholder the view shows until the server's message replaces it. */
    fun sendChat(request: SendChatRequest?, receiverId: String?, tempId: String, isResend: Boolean)
    /**
     * page is a page number held as text; ChatPresenterImpl turns null or non-numeric text into
     * page 0.
     */
    fun fetchChatMessages(page: String?, isNewDayLoaded: Boolean, isFromMessageUpdate: Boolean)
    fun updateReceivedChatMessages(chatItemResponse: ChatItemResponse)

    /**
     * tempSendChatRequestID plays the same role as sendChat's tempId: the placeholder is replaced
     * on success and marked on failure.
     */
    fun sendChatAttachment(
        filePath: String?, thumbnailPath: String?, contentType: String?, message: String?, chatGroupId: String?,
        localValue: String?, attachmentType: String?, tempSendChatRequestID: String, isPrivate: Boolean
    )
    fun getProcessedImageUri(path: String?, caption: String?, groupId: String?)
    fun getProcessedVideoUri(uri: Uri, caption: String?, groupId: String?)
    fun processIncomingMedia(sharedKey: String)
    fun shareAttachmentStraight(url: String, type: Int)
    fun copyShareContent(chatItemResponse: ChatItemResponse, attachmentType: Int)
    fun sendReaction(chatId: String?, reaction: String?)
    fun deleteReaction(chatId: String?)
    fun blockUser(userId: String?)
    fun reportUser(userId: String?, reason: String)
    fun fetchChatUserProfile(userId: String?)
    fun deleteMessage(chatItemResponse: ChatItemResponse)
    fun pinMessage(chatItemResponse: ChatItemResponse)
    /**
     * pinMessage and lockMessage toggle: the current isPinned or isLocked flag picks which call is
     * made.
     */
    fun lockMessage(chatItemResponse: ChatItemResponse)
}
