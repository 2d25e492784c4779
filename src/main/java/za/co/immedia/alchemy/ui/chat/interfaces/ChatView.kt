/*
 * Holds the chat screen's side of the presenter contract: loading state, list updates keyed by
 * message ids, toasts and content-moderation results. A sent message first shows under a temporary
 * id. The presenter later replaces it through updateChatItemsList or marks it through
 * updateChatMessageStatus.
 */
package za.co.immedia.alchemy.ui.chat.interfaces

import android.content.Intent
import android.os.Bundle
import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.models.chat.ChatCampaign
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.models.contentmoderation.ReportedContent
import za.co.immedia.alchemy.models.contentmoderation.ReportedUser
import za.co.immedia.alchemy.models.user.ChatUserProfile

/** The chat screen as ChatPresenter drives it. */
interface ChatView {
    /**
     * Holds the screen's RxJava subscriptions, so they share one lifetime that can be cleared
     * together.
     */
    val compositeSubscription: CompositeSubscription
    fun showRegisterPrompt()
    fun navigateToLoginScreen()
    fun startLoading()
    fun stopLoading()
    /**
     * ChatPresenterImpl passes "" as id when a message had no placeholder and simply has to be
     * listed as new.
     */
    fun removeChatMessageFailed(id: String, chatItemResponse: ChatItemResponse)
    fun onSocketMessageReceived(chatItemResponse: ChatItemResponse)
    fun setPaginationValues(nextPage: String?, previousPage: String?)
    /**
     * Called with the placeholder's temporary id when a send gets no message back.
     */
    fun updateChatMessageStatus(dbMessageId: String)
    /**
     * dbMessageId names the item to replace: a placeholder's temporary id after a send, or the
     * message's own id after a reaction change.
     */
    fun updateChatItemsList(chatItemResponse: ChatItemResponse, dbMessageId: String)
    fun updateChatItem(chatId: String)
    fun showHideChatCampaign(chatCampaign: ChatCampaign)
    fun setChatItemList(chatsResponse: ChatsResponse)
    fun deleteMessage(chatItemResponse: ChatItemResponse)
    fun pinMessage(pinMessage: ChatItemResponse)
    fun lockMessage(lockMessage: ChatItemResponse)
    fun showErrorMessage(throwable: Throwable)
    fun setChatMessageText(messageText: String)
    /**
     * ChatPresenterImpl parses the returned value as the uri of shared-in media.
     */
    fun getStringExtra(extraSharedImage: String): String
    fun removeSharedExtra()
    fun getChatTextMessage(): String
    fun showLoadingIndicator()
    fun hideLoadingIndicator()
    fun transitionTo(toClass: Class<*>?, extras: Bundle?, requestCode: Int, finish: Boolean)
    fun startActionIntent(intent: Intent, title: String)
    fun sendReactionToast(reactionCode: String, message: Int)
    fun removeReactionToast(message: Int)
    fun showToast(message: Int)
    fun showToast(message: String, length: Int)
    fun showCmError(message: String?)
    fun showCmSuccess(reportedContent: ReportedContent, chatItem: ChatItemResponse)
    /**
     * previouslyReported tells whether the sender had already been reported before this report.
     */
    fun showCmUserSuccess(reportedUser: ReportedUser, chatSenderResponse: ChatSenderResponse, previouslyReported: Boolean)
    fun setChatUserProfile(chatUserProfile: ChatUserProfile)
    fun refreshChat()
    fun finishActivity()
}
