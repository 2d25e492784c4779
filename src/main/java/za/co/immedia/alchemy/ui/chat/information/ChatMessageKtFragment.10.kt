package za.co.immedia.alchemy.ui.chat.information

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.Toast
import com.tomergoldst.tooltips.ToolTip
import com.tomergoldst.tooltips.ToolTipsManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.chat.ProfileImage
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.models.chat.enums.ChatDirection
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.ui.login.LoginActivity
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.utils.NetworkUtils

/**
 * Chat screen fragment. It renders a group's messages, sends text over the web socket and adds
 * outgoing messages locally before the server replies.
 */
class ChatMessageKtFragment : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {
    private var activity: Activity? = null
    var binding: FragmentChatBinding? = null
    private var isLoading = false
    var mChatAdapter: ChatAdapterK? = null
    var mGroupId: String? = null
    private var mGroupName: String? = null
    private var mRunStartLoading: Runnable? = null
    private var mRunStopLoading: Runnable? = null
    private var mTipBuilder: ToolTip.Builder? = null
    private var mToolTipsManager: ToolTipsManager? = null
    private var mWebSocketService: WebSocketService? = null
    /**
     * Bound to the main looper so the loading runnables can touch views.
     */
    private val mHandlerLoading = Handler(Looper.getMainLooper())
    var mGroupType: String? = null
    lateinit var mChatItems: List<ChatItemResponse>

    private fun showAttachmentAndAudioButtons() {
        binding?.activityChatButtonSend?.visibility = View.INVISIBLE
        binding?.idAndroidButtonRecord?.visibility = View.VISIBLE
        binding?.idCameraChatButton?.visibility = View.VISIBLE
        binding?.attachButton?.visibility = View.VISIBLE
    }

    private fun copyText(content: String?) {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), content))
        Toast.makeText(getApplicationContext(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    private fun setChatToolTip() {
        mToolTipsManager = ToolTipsManager()
        // The tooltip points at the record button and is laid out inside the bottom send layout.
        mTipBuilder = ToolTip.Builder(requireActivity(), binding!!.idAndroidButtonRecord, binding!!.chatSendBtmLayout, getString(R.string.record_tooltip), 3)
        mTipBuilder!!.setAlign(1)
        mTipBuilder!!.setGravity(1)
        mTipBuilder!!.setBackgroundColor(getColor(R.color.tool_tip_color_background))
        mTipBuilder!!.setTextAppearance(R.style.TextAppearance_Tooltip)
    }

    private fun snapButtonToHome(buttonView: View) {
        vibrate()
        // Cancel any running drag animation so the snap-back starts from the button's current
        // position.
        buttonView.animate().cancel()
        buttonView.animate().scaleX(1F).setDuration(250).start()
        buttonView.animate().scaleY(1F).setDuration(250).start()
        buttonView.animate().translationX(0f).setDuration(150).setInterpolator(BounceInterpolator()).start()
        binding!!.idRecordingCancelChevron.animate().alpha(0F).translationX(0f).setDuration(150).start()
        // Zero duration hides the cancel hints at once instead of fading them.
        binding!!.idCancel1.animate().alpha(0F).setDuration(0).start()
        binding!!.idCancel2.animate().alpha(0F).setDuration(0).start()
        binding!!.idCancelText.animate().alpha(0F).setDuration(0).start()
        // The input is set to alpha 0 here so it can fade back in once the delayed block makes it
        // visible.
        binding!!.activityChatMessageEditText.animate().alpha(0F).setDuration(0).start()
        // The 200 ms delay lets the 150 ms bounce finish before the recorder is swapped for the
        // normal input row.
        binding!!.idPodcastRecorderContainer.postDelayed({
            binding!!.idPodcastRecorderContainer.visibility = View.GONE
            binding!!.activityChatMessageEditText.visibility = View.VISIBLE
            binding!!.idCameraChatButton.visibility = View.VISIBLE
            binding!!.attachButton.visibility = View.VISIBLE
            binding!!.activityChatMessageEditText.animate().alpha(1F).setDuration(100).start()
        }, 200)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            goHome()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun submitChat() {
        // The checks run in order: valid text, then network, then a service, then a connected
        // socket. Any failure shows its own toast and sends nothing, and the typed text stays in
        // the input.
        if (mChatPresenter!!.isChatMessageValid(binding!!.activityChatMessageEditText.text.toString().trim())) {
            if (NetworkUtils.isOnline(applicationContext)) {
                if (mWebSocketService != null) {
                    if (mWebSocketService!!.isSocketConnected()) {
                        val chatRequest = SendChatRequest(
                            binding!!.activityChatMessageEditText.text.toString().trim(), mGroupId, UUID.randomUUID().toString())
                        // The request must be built before the input is cleared, because its text
                        // is read from the edit text.
                        clearInput()
                        sendChat(chatRequest)
                    } else {
                        // The socket is restarted, but this message is not queued. The user has to
                        // send it again.
                        startSocketIfEnded()
                        Toast.makeText(getActivity(), R.string.something_went_wrong_retry, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.something_went_wrong_retry, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(applicationContext, R.string.network_connectivity_error, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(getActivity(), R.string.empty_message_error, Toast.LENGTH_SHORT).show()
        }
    }

    // Builds a placeholder outgoing message and adds it to the list and the local cache.
    private fun getTempChatItemResponse(chatRequest: SendChatRequest?, attachment: Attachment?, replyMessage: ChatItemResponse? = null): ChatItemResponse {
        val chatItemResponse = ChatItemResponse()
        chatItemResponse.isFromBlockMember = false
        // A temporary id from the clock. sendChat hands it to the presenter with the request.
        chatItemResponse.id = System.currentTimeMillis().toString()
        chatItemResponse.replyCount = 0
        chatItemResponse.isPinned = false
        chatItemResponse.groupName = mGroupName
        chatItemResponse.groupType = mGroupType
        chatItemResponse.groupId = chatRequest?.groupId
        chatItemResponse.message = chatRequest?.message
        chatItemResponse.type = "Message"
        chatItemResponse.status = "Loading"
        chatItemResponse.direction = "Outbound"
        chatItemResponse.setContentRemoved(false)
        chatItemResponse.createdAt = DateHelper.getCurrentDate()
        chatItemResponse.updatedAt = chatItemResponse.createdAt
        chatItemResponse.trackingId = chatRequest?.trackingId
        chatItemResponse.isPlaying = false
        chatItemResponse.useShortDateTimeFormat = false
        chatItemResponse.setIsHeader(false)
        chatItemResponse.setHeaderText("")
        chatItemResponse.latestReplyStamp = null
        chatItemResponse.parentMessage = replyMessage
        // Start with an empty attachment list. An attachment passed in below replaces it with a
        // single item.
        chatItemResponse.attachments=listOf<Attachment?>()
        chatItemResponse.setReactionList(emptyList())
        chatItemResponse.setUserReaction("")
        chatItemResponse.trustDeleted=false

        val user = mSettingsHelper.applicationUser
        if (user != null) {
            val senderResponse = ChatSenderResponse()
            senderResponse.trustedSender = user.trusted
            senderResponse.id = user.id
            senderResponse.username = user.fullName + user.email + user.countryCode + user.phoneNumber + user.id
            val profileImage = ProfileImage()
            profileImage.original = user.profileImageUrl
            profileImage.medium = user.profileImageUrl
            profileImage.large = user.profileImageUrl
            profileImage.thumbnail = user.profileImageUrl
            senderResponse.profileImage = profileImage
            chatItemResponse.sender = senderResponse
        }
        if (attachment != null) {
            chatItemResponse.attachments=listOf(attachment)
            // Keeps the local path of the attachment on the placeholder.
            chatItemResponse.localFilePath = attachment.messageAttachmentValue
        }

        // Thread groups insert at a sorted index from findInsertionIndex. Every other group,
        // including a null groupType, goes through checkHeaders and addItem and scrolls to
        // position 0.
        if (chatItemResponse.groupType.equals("ThreadChatGroup")) {
            val binarySearch = findInsertionIndex(mChatItems, chatItemResponse);
            mChatAdapter!!.addTopicItem(chatItemResponse,binarySearch)
            if(chatItemResponse.getDirection() === ChatDirection.OUTBOUND)
            binding!!.recyclerView.smoothScrollToPosition(binarySearch);
            MessageDbCache.getInstance().add(chatItemResponse)
        } else {
            checkHeaders()
            mChatAdapter!!.addItem(chatItemResponse)

            MessageDbCache.getInstance().add(chatItemResponse)
            if (chatItemResponse.getDirection() === ChatDirection.OUTBOUND) {
                binding!!.recyclerView.smoothScrollToPosition(0)
            }
        }
        return chatItemResponse

    }

    private fun sendChat(chatRequest: SendChatRequest?, replyMessage: ChatItemResponse? = null) {
        val chatItemResponse = getTempChatItemResponse(chatRequest, null, replyMessage)
        // The placeholder's id is passed along, so later updates can refer to the item by that id.
        mChatPresenter.sendChat(chatRequest, null, chatItemResponse.id, false)
    }

    private fun clearInput() {
        // Guards against a cleared binding, so clearing the input is skipped once the view is
        // gone.
        if (binding != null && binding!!.activityChatMessageEditText != null) {
            binding!!.activityChatMessageEditText.text?.clear()
        }
        // Called after clearing, so the draft sees an empty input.
        updateDraftMessage()
    }


    override val compositeSubscription: CompositeSubscription
        get() = CompositeSubscription()

    override fun showRegisterPrompt() {
        CustomDialog.newBuilder(getActivity())
            .setTitle(R.string.prompt_register_title)
            .setMessage(R.string.prompt_register_msg)
            .setPositiveButton(R.string.label_login) {
                navigateToLoginScreen()
            }
            .setNegativeButton(R.string.may_be_latter_text) { obj: CustomDialog -> obj.dismiss() }
            .setOnDismissListener { requireActivity().finish() }
            .show()    }

    override fun navigateToLoginScreen() {
        val intent = Intent(activity, LoginActivity::class.java)
        // Tells the login screen which tab to select.
        intent.putExtra(LoginActivity.SELECTED_TAB, R.id.navigation_messages)
        startActivity(intent)
        requireActivity().finish()
    }

    override fun startLoading() {
        isLoading = true
        // isLoading is set before the early return, so the flag stays current. A repeat call while
        // the bar is visible does not post the runnable again.
        if (binding != null && binding!!.activityChatSmoothProgressBar != null && binding!!.activityChatSmoothProgressBar.visibility == View.VISIBLE) return
        binding?.activityChatSmoothProgressBar?.visibility = View.VISIBLE
        // Runs only if a start runnable was assigned, after a 50 ms delay.
        mRunStartLoading?.let { mHandlerLoading.postDelayed(it, 50) }
    }

    override fun stopLoading() {
        isLoading = false
        // Same guard as startLoading: a repeat call while the bar is hidden posts nothing.
        if (binding != null && binding!!.activityChatSmoothProgressBar != null && binding!!.activityChatSmoothProgressBar.visibility == View.GONE) return
        binding?.activityChatSmoothProgressBar?.visibility = View.GONE
        mRunStopLoading?.let { mHandlerLoading.postDelayed(it, 1000) }
    }

    /**
     * Removes the item with the given id from the adapter and from the cache, the cache on an IO
     * coroutine. It then adds chatItemResponse back, using the same placement rules as a new
     * outgoing message.
     */
    override fun removeChatMessageFailed(id: String, chatItemResponse: ChatItemResponse) {
        mChatAdapter?.deleteItemById(id)
        CoroutineScope(Dispatchers.IO).launch {
            MessageDbCache.getInstance().delete(id)
        }
        if (chatItemResponse.groupType.equals("ThreadChatGroup")) {
            val binarySearch = findInsertionIndex(mChatItems, chatItemResponse);
            mChatAdapter!!.addTopicItem(chatItemResponse,binarySearch)
            if(chatItemResponse.getDirection() === ChatDirection.OUTBOUND)
                binding!!.recyclerView.smoothScrollToPosition(binarySearch);
            MessageDbCache.getInstance().add(chatItemResponse)
        } else {
            checkHeaders()
            mChatAdapter!!.addItem(chatItemResponse)
            MessageDbCache.getInstance().add(chatItemResponse)
            if (chatItemResponse.getDirection() === ChatDirection.OUTBOUND) {
                binding!!.recyclerView.smoothScrollToPosition(0)
            }
        }
    }

}
