package za.co.immedia.alchemy.ui.chat.information

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.BottomSheetMessageOptionsBinding
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.enums.AttachmentType
import za.co.immedia.alchemy.models.chat.enums.ChatDirection
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.ForwardActivity
import za.co.immedia.alchemy.ui.chat.bottomsheet.MessageOption
import za.co.immedia.alchemy.ui.chat.bottomsheet.MessageOptionAdapter
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.contentmoderation.ReportContentDialog
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {

    private lateinit var activity: Activity
    private var bottomSheetDialog: BottomSheetDialog? = null

    //pagination variables
    private var previousPageNo: String? = null
    internal var nextPageNo: String? = null
    private var isLoading: Boolean = false
    private var floaterDismissed: Boolean = false
    internal var isLoadingForward: Boolean = false

    private var mReadOnly = false
    private var mUserVerified = false

    internal var binding: FragmentChatBinding? = null
    internal var mChatAdapter: ChatAdapterK? = null
    internal lateinit var mChatItems: MutableList<ChatItemResponse>

    override fun refreshChat() {
        mChatItems.clear()
        mChatAdapter!!.clearChatItems()
        nextPageNo = "0"
        isLoadingForward = false
        startLoadingMessagesBackward(getFirstMessage(), nextPageNo!!)
    }

    private fun shouldFetchNextPage(totalItemCount: Int, lastCompletelyVisibleItemPosition: Int): Boolean {
        return !previousPageNo.equals(nextPageNo, ignoreCase = true) &&
                !isLoading && lastCompletelyVisibleItemPosition + 4 >= totalItemCount &&
                !TextUtils.isEmpty(nextPageNo)
    }

    private fun showUnreadFloater() {
        if (binding?.unreadFloatingIndicator?.root?.visibility != View.VISIBLE) {
            binding?.unreadFloatingIndicator?.tvLastUnread?.text =
                getString(
                    if (isLoadingForward)
                        R.string.floating_last_read_message_below
                    else
                        R.string.floating_last_read_message
                )
            binding?.unreadFloatingIndicator?.root?.visibility = View.VISIBLE
            binding?.unreadFloatingIndicator?.root?.setOnClickListener {
                dismissUnreadFloater()
            }
        }
    }

    private fun dismissUnreadFloater() {
        floaterDismissed = true
        if (binding?.unreadFloatingIndicator?.root?.visibility == View.VISIBLE) {
            val animFadein: Animation =
                AnimationUtils.loadAnimation(
                    requireActivity().applicationContext,
                    R.anim.fade_out
                )
            animFadein.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    binding?.unreadFloatingIndicator?.root?.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            binding?.unreadFloatingIndicator?.root?.startAnimation(animFadein)
        }
    }

    override fun initMessageOptions(chatItemResponse: ChatItemResponse) {
        if (chatItemResponse.trustDeleted)
            return
        val messageOptions: MutableList<MessageOption> = ArrayList()
        val adminOptions: MutableList<MessageOption>
        var attachment: Attachment? = null
        if (!chatItemResponse.contentRemoved) {
            if (chatItemResponse.direction == ChatDirection.OUTBOUND) {
                messageOptions.add(MessageOption.DELETE)
            }
            if (chatItemResponse.status.lowercase() == "delivered" || chatItemResponse.status.lowercase() == "pending") {
                if (!mReadOnly && chatItemResponse.groupType != "ThreadChatGroup")
                    messageOptions.add(MessageOption.REPLY)
                if (chatItemResponse.isStarred)
                    messageOptions.add(MessageOption.UNSTAR)
                else
                    messageOptions.add(MessageOption.STAR)
                if (chatItemResponse.attachments.isEmpty()) {
                    messageOptions.add(MessageOption.FORWARD)
                } else {
                    attachment = chatItemResponse.attachments.get(0)
                    when (attachment?.attachmentType) {
                        AttachmentType.FILE -> {
                            messageOptions.add(MessageOption.SAVE_FILE)
                            messageOptions.add(MessageOption.SHARE_FILE)
                        }
                        AttachmentType.IMAGE -> {
                            messageOptions.add(MessageOption.SAVE_IMAGE)
                            messageOptions.add(MessageOption.SHARE_IMAGE)
                        }
                        AttachmentType.VIDEO -> {
                            messageOptions.add(MessageOption.SAVE_VIDEO)
                            messageOptions.add(MessageOption.SHARE_VIDEO)
                        }
                        AttachmentType.GIF -> {
                            messageOptions.add(MessageOption.SAVE_GIF)
                            messageOptions.add(MessageOption.SHARE_GIF)
                        }
                        AttachmentType.AUDIO -> {
                            messageOptions.add(MessageOption.SAVE_AUDIO)
                            messageOptions.add(MessageOption.SHARE_AUDIO)
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(chatItemResponse.message)) {
                messageOptions.add(MessageOption.COPY_TEXT)
            }
            if (chatItemResponse.direction == ChatDirection.INBOUND) {
                messageOptions.add(MessageOption.REPORT)
                if (!chatItemResponse.sender.trustedSender) {
                    messageOptions.add(MessageOption.BLOCK_USER)
                    messageOptions.add(MessageOption.REPORT_USER)
                } else {
                    messageOptions.add(MessageOption.REPORT_USER)
                }
            }
        }

        // Set-up bottom sheet
        val bottomSheetBinding: BottomSheetMessageOptionsBinding = BottomSheetMessageOptionsBinding.inflate(layoutInflater)
        val bottomSheetView = bottomSheetBinding.root
        setupOptionsBottomSheetDialog(bottomSheetView)
        if (chatItemResponse.status.lowercase() == "delivered" || chatItemResponse.status.lowercase() == "pending") {
            if (!chatItemResponse.contentRemoved) {
                setupOptionsBottomSheetReactions(bottomSheetBinding, chatItemResponse)
            }
        }

        val messageOptionAdapter = MessageOptionAdapter(messageOptions, { option: MessageOption? ->
            bottomSheetDialog!!.dismiss()
            when (option) {
                MessageOption.COPY_TEXT -> copyText(chatItemResponse.message)
                MessageOption.FORWARD -> {
                    if (TextUtils.isEmpty(chatItemResponse.message)) return@MessageOptionAdapter
                    val intent = Intent(getActivity(), ForwardActivity::class.java)
                    intent.putExtra(Intent.EXTRA_TEXT, chatItemResponse.message.trim { it <= ' ' })
                    intent.putExtra(
                        "extra_chat_parent_id", chatItemResponse.groupId
                    )
                    startActivity(intent)
                }
                MessageOption.DELETE -> showDeleteMessageDialog(chatItemResponse)
                MessageOption.STAR, MessageOption.UNSTAR -> starMessage(chatItemResponse)
                MessageOption.CANCEL -> {
                }
                MessageOption.REPLY -> {
                    showReplyToTextDialog(chatItemResponse)
                    bottomSheetDialog!!.dismiss()
                }
                MessageOption.REPORT -> {
                    ReportContentDialog(requireContext(), chatItemResponse, null, ReportDialogListener(this)).show()
                }
                MessageOption.BLOCK_USER -> {
                    showCmBlockDialog(chatItemResponse)
                }
                MessageOption.REPORT_USER -> {
                    ReportContentDialog(requireContext(), null, chatItemResponse.sender, ReportSenderDialogListener(this, chatItemResponse)).show()
                }
                MessageOption.SAVE_IMAGE, MessageOption.SAVE_VIDEO, MessageOption.SAVE_GIF,
                MessageOption.SAVE_AUDIO, MessageOption.SAVE_FILE -> {
                    saveAttachment(attachment, shareOnSuccess = false)
                }
                MessageOption.SHARE_FILE, MessageOption.SHARE_IMAGE, MessageOption.SHARE_VIDEO,
                MessageOption.SHARE_AUDIO, MessageOption.SHARE_GIF -> {
                    saveAttachment(attachment, shareOnSuccess = true)
                }
                else -> {
                    showToast(R.string.please_wait);
                }
            }
        })
        bottomSheetBinding.optionsListView.adapter = messageOptionAdapter

        // Setup Admin Options
        var showAdminOptions = false
        if ((chatItemResponse.status.lowercase() == "delivered" || chatItemResponse.status.lowercase() == "pending")) {
            if (mUserVerified || (mSettingsHelper.applicationUser != null && mSettingsHelper.applicationUser?.trusted == true)) {
                showAdminOptions = true
            }
        }
        if (!showAdminOptions) {
            bottomSheetBinding.tvAdminActions.visibility = View.GONE
            bottomSheetBinding.adminOptionsListView.visibility = View.GONE
            return
        }

        adminOptions = ArrayList<MessageOption>()
        if(!chatItemResponse.contentRemoved && mSettingsHelper.applicationUser != null && mSettingsHelper.applicationUser?.trusted == true) {
            if(!TextUtils.isEmpty(chatItemResponse.message))
                adminOptions.add((MessageOption.MARK_AS_NOTICE))
        }
        if (chatItemResponse.direction == ChatDirection.INBOUND) {
            adminOptions.add((MessageOption.REMOVE_MESSAGE))
        } else if (chatItemResponse.direction == ChatDirection.OUTBOUND) {
            if (chatItemResponse.contentRemoved)
                adminOptions.add((MessageOption.REMOVE_MESSAGE))
        }

        var isThreadMessage = false
        if (chatItemResponse.groupType == "ThreadChatGroup") {
            isThreadMessage = true
        }

        if (!chatItemResponse.contentRemoved && isThreadMessage) {
            if (chatItemResponse.isPinned) {
                adminOptions.add(MessageOption.UNPIN)
            } else {
                adminOptions.add(MessageOption.PIN)
            }
            if (chatItemResponse.isLocked) {
                adminOptions.add(MessageOption.UNLOCK)
            } else {
                adminOptions.add(MessageOption.LOCK)
            }
        }

        if (adminOptions.isEmpty()) {
            bottomSheetBinding.tvAdminActions.visibility = View.GONE
            bottomSheetBinding.adminOptionsListView.visibility = View.GONE
            return
        } else {
            bottomSheetBinding.tvAdminActions.visibility = View.VISIBLE
            bottomSheetBinding.adminOptionsListView.visibility = View.VISIBLE
        }

        val adminOptionAdapter = MessageOptionAdapter(adminOptions, { option: MessageOption? ->
            bottomSheetDialog!!.dismiss()
            when (option) {
                MessageOption.REMOVE_MESSAGE -> showRemoveMessageDialog(chatItemResponse)
                MessageOption.PIN,MessageOption.UNPIN -> showPinMessageDialog(chatItemResponse)
                MessageOption.LOCK,MessageOption.UNLOCK -> showLockUnlockMessageDialog(chatItemResponse)
                MessageOption.MARK_AS_NOTICE -> {
                    val dialog: ComposeNoticeDialog = ComposeNoticeDialog(requireActivity(), null, true, AdminNoticeDialogListener(this), chatItemResponse.message)
                    dialog.show(childFragmentManager, "NOTICE_DIALOG")
                }
                else -> {
                    showToast(R.string.please_wait);
                }
            }
        })

        bottomSheetBinding.adminOptionsListView.adapter = adminOptionAdapter
    }
}
