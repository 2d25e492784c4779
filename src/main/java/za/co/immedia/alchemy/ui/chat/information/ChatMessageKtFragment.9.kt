package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.BottomSheetMessageOptionsBinding
import za.co.immedia.alchemy.databinding.LayoutBottomSheetUserProfileBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.user.ChatUserProfile
import za.co.immedia.alchemy.models.user.ProfileKey
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.bottomsheets.ProgressBottomSheetDialog
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionOption
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.ui.contentmoderation.ReportContentDialog
import za.co.immedia.alchemy.ui.userprofile.UserProfileFieldsAdapter
import za.co.immedia.alchemy.utils.ChatAttachmentSaver
import za.co.immedia.alchemy.utils.TenantConfig
import za.co.immedia.alchemy.utils.permissions.PermissionUtils
import za.co.immedia.alchemy.viewholder.chat.ProfileHelper
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

/*
 * This file is one part of a larger class. It holds the bottom sheets, dialogs and
 * permission-gated actions for chat messages and user profiles. The members used here
 * that are declared in other parts of the class:
 *
 *   fun getMChatPresenter(): ChatPresenter?
 *   fun deleteMessage(chatItemResponse: ChatItemResponse)
 *   fun pinMessage(pinMessage: ChatItemResponse)
 *   fun lockMessage(lockMessage: ChatItemResponse)
 */
class ChatMessageKtFragment:
    BaseFragment(),
    ChatView,
    ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener
{
    // Holds the most recently shown sheet, so the block and report buttons dismiss that sheet
    // before acting.
    private var bottomSheetDialog: BottomSheetDialog? = null

    @Inject
    @JvmField
    var mChatPresenter: ChatPresenter? = null

    private var userProfileSheet: LayoutBottomSheetUserProfileBinding? = null

    private var userProfileUsername: String? = null

    /**
     * Save attachment.
     * @param shareOnSuccess `true` if file should be shown in share sheet once download is complete.
     */
    private fun saveAttachment(attachment: Attachment, shareOnSuccess: Boolean) {
        if (!PermissionUtils.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The callback re-enters this method, so the permission is checked again before
            // downloading. The return below stops the download from starting before permission is
            // granted.
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                saveAttachment(attachment, shareOnSuccess)
            }
            return
        }

        val dialog = ProgressBottomSheetDialog.newBuilder(activity)
            .setTitle(R.string.downloading)
            .setMessage(if (shareOnSuccess) R.string.share_file_available_after_download else R.string.download_in_progress)
            .setOnClickCancelButtonClickListener { ChatAttachmentSaver.cancel(attachment) }
            .build()

        ChatAttachmentSaver.save(
            applicationContext,
            attachment,
            SaveAttachmentListener(dialog, this, shareOnSuccess)
        )
    }

    // Presenter callback with the profile requested in initProfileBottomSheet.
    override fun setChatUserProfile(chatUserProfile: ChatUserProfile) {
        addProfileFields(chatUserProfile)
    }

    private fun initProfileBottomSheet(chatSenderResponse: ChatSenderResponse){

        userProfileSheet = LayoutBottomSheetUserProfileBinding.inflate(LayoutInflater.from(context))
        userProfileSheet?.profileUsernameTextView?.text = userProfileUsername

        userProfileSheet?.profileUsernameTextView?.visibility = View.VISIBLE

        // Trusted senders get the trusted badge and cannot be blocked from this sheet.
        if (chatSenderResponse.trustedSender) {
            userProfileSheet?.profileTrustedIconImageView?.visibility = View.VISIBLE
            userProfileSheet?.blockMemberButton?.visibility = View.GONE
        } else {
            userProfileSheet?.blockMemberButton?.visibility = View.VISIBLE
            userProfileSheet?.blockMemberButton?.setOnClickListener {
                bottomSheetDialog?.dismiss()
                getMChatPresenter()?.blockUser(chatSenderResponse.id)
            }
        }

        userProfileSheet?.reportMemberButton?.setOnClickListener {
            // Dismisses the profile sheet before the report dialog opens, so the two are not
            // stacked.
            bottomSheetDialog?.dismiss()

            ReportContentDialog(requireContext(), userSender = chatSenderResponse, listener = object:
                ReportContentDialog.DialogListener {
                override fun onSubmitButtonClicked(reason: String) {
                    getMChatPresenter()?.reportUser(chatSenderResponse.id, reason)
                }

                override fun onSubmitReportSuccess(refID: String) {
                    showSnackbar(requireView(), refID)
                }

                override fun onSubmitReportFailure(msg: String?) {
                    msg?.let { showSnackbar(requireView(), it) }
                }

            }).show()
            userProfileSheet?.profileTrustedIconImageView?.visibility = View.GONE
        }

        ProfileHelper(userProfileSheet?.avatarImageView, userProfileSheet!!.avatarTextView).apply {
            // Uses the medium profile image when it is non-empty. Otherwise it falls back to a
            // text avatar built from the username.
            if (!TextUtils.isEmpty(chatSenderResponse.profileImage.medium)){
                val mediumProfileImage = chatSenderResponse.profileImage.medium
                setAvatarForProfileImage(mediumProfileImage, context, userProfileSheet!!.profileAvatarLoadingIndicator)
            }else{
                setAvatarForText(chatSenderResponse.username, context, true)
            }
        }

        setupOptionsBottomSheetDialog(userProfileSheet!!.root)

        // Profile fields arrive later through setChatUserProfile. The sheet binding must already
        // exist by then, or addProfileFields ignores the result.
        getMChatPresenter()?.fetchChatUserProfile(chatSenderResponse.id)
    }

    private fun setupOptionsBottomSheetDialog(contentView: View) {
        // Shows the sheet only while the fragment is attached and the activity is not finishing,
        // because showing a dialog on a finishing activity fails. If the check fails, nothing is
        // shown and bottomSheetDialog keeps its previous value.
        if (isAdded && !isDetached && !requireActivity().isFinishing) {
            bottomSheetDialog = BottomSheetDialog(requireActivity())
            bottomSheetDialog?.setContentView(contentView)
            bottomSheetDialog?.show()
        }
    }

    private fun setupOptionsBottomSheetReactions(
        binding: BottomSheetMessageOptionsBinding,
        chatItemResponse: ChatItemResponse
    ) {

        val reactionsIconsList = mutableListOf("U+1F44D","U+2764",  "U+1F602", "U+1F632", "U+1F622", "U+1F620")

        if (TenantConfig.getHasDislikeReaction()) {
            // Inserting at index 1 puts dislike directly after thumbs up. The list then holds 7
            // reactions instead of 6.
            reactionsIconsList.add(1, "U+1F44E")
        }

        val options = mutableListOf<ReactionOption>()

        for (icon in reactionsIconsList) {
            // The match ignores case, so "u+1f44d" selects thumbs up. At most one option matches,
            // and a null userReaction selects none.
            val isSelected = icon.equals(chatItemResponse.userReaction, ignoreCase = true)
            options.add(ReactionOption(icon, isSelected))
        }

        val reactionAdapter = ReactionAdapterK(options, chatItemResponse)
        // The span count equals the number of reactions, so all options sit in a single row: 6
        // columns, or 7 with dislike.
        binding.reactionsListView.layoutManager = GridLayoutManager(activity, reactionsIconsList.size)
        binding.reactionsListView.adapter = reactionAdapter

        binding.reactionsListView.viewTreeObserver.addOnGlobalLayoutListener(
            ReactionLayoutListener(binding, this))
        reactionAdapter.setReactionListener(this)
    }

    private fun addProfileFields(chatUserProfile: ChatUserProfile) {

        // A profile that arrives when no sheet is inflated is dropped.
        if (userProfileSheet != null){
            // With no profile keys, the list stays hidden, and the full name is not shown on its
            // own either.
            if (chatUserProfile.profileKeys.size > 0) {
                userProfileSheet!!.profileFieldsRecyclerView.visibility = View.VISIBLE
                val fields = mutableListOf<ProfileKey>()

                // The full name row is added only when it differs from the username, ignoring
                // case. A null username always adds it. When added, it comes before the
                // server-provided keys.
                if (!userProfileUsername.equals(chatUserProfile.fullName, ignoreCase = true)) {
                    fields.add(
                        ProfileKey(
                            "Full Name",
                            chatUserProfile.fullName,
                            "Text"
                        )
                    )
                }
                fields.addAll(chatUserProfile.profileKeys)

                for (i in 0 until fields.size) {
                    if (fields[i].fieldtype.equals("Date", ignoreCase = true)) {

                        val dateValue = fields[i].value
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        val dateFromatSlash = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        val newDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                        val myDate: Date? = try {
                            // Values shorter than 12 characters are parsed with the slash pattern
                            // and longer ones with the dash pattern. For example, "2021/03/05" is
                            // 10 characters, so it is parsed as yyyy/MM/dd and shown as "05 Mar
                            // 2021" in the device locale. If parsing fails, the raw value is kept.
                            if (dateValue.length < 12) {
                                dateFromatSlash.parse(dateValue)
                            } else {
                                dateFormat.parse(dateValue)
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            null
                        }

                        if (myDate != null) {
                            // addAll copies references, not objects, so this rewrites the value on
                            // the ProfileKey instances in chatUserProfile.profileKeys as well.
                            fields[i].value = newDateFormat.format(myDate)
                        }
                    }
                }

                userProfileSheet!!.profileFieldsRecyclerView.layoutManager =
                    LinearLayoutManager(context)
                val adapter = UserProfileFieldsAdapter(fields, requireContext())
                userProfileSheet!!.profileFieldsRecyclerView.adapter = adapter
                userProfileSheet!!.profileFieldsRecyclerView.addItemDecoration(
                    DividerItemDecoration(
                        userProfileSheet!!.profileFieldsRecyclerView.context,
                        DividerItemDecoration.VERTICAL
                    )
                )
            } else
                userProfileSheet!!.profileFieldsRecyclerView.visibility = View.GONE
        }

    }

    private fun showDeleteMessageDialog(deleteItem: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(R.string.delete_message_title)
            .setMessage(R.string.delete_message_body)
            .setPositiveButton(R.string.yes) {
                // The status check ignores case. Delivered or pending messages are deleted through
                // the presenter, and any other status goes to the fragment's own deleteMessage.
                if (deleteItem.status.lowercase() == "delivered" || deleteItem.status.lowercase() == "pending") {
                    getMChatPresenter()!!.deleteMessage(deleteItem)
                } else
                    deleteMessage(deleteItem)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    private fun showRemoveMessageDialog(deleteItem: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(R.string.remove_message_title)
            .setMessage(R.string.remove_message_body)
            .setPositiveButton(R.string.yes) {
                getMChatPresenter()!!.deleteMessage(deleteItem)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    private fun showPinMessageDialog(pinItem: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(if (pinItem.isPinned) R.string.unpin_message_title else R.string.pin_message_title)
            .setMessage(if (pinItem.isPinned) R.string.unpin_message_body else R.string.pin_message_body)
            .setPositiveButton(R.string.yes) {
                getMChatPresenter()!!.pinMessage(pinItem)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    private fun showLockUnlockMessageDialog(item: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(if (item.isLocked) R.string.unlock_message_title else R.string.lock_message_title)
            .setMessage(if (item.isLocked) R.string.unlock_message_body else R.string.lock_message_body)
            .setPositiveButton(R.string.yes) {
                getMChatPresenter()!!.lockMessage(item)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }
}
