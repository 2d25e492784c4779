package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import timber.log.Timber
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.models.chat.enums.AttachmentType
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.ImagePagerActivity
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.contentmoderation.customviews.CmMessageBubble
import za.co.immedia.alchemy.utils.PlayerActivity
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.commonresourcekit.playback.VideoPlayerActivity
import za.co.immedia.commonresourcekit.playback.YouTubeVideoPlaybackActivity
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.utils.YouTubeHelper

// Chat actions of the chat message fragment (block, reply, resend, open
// attachments) and a timer task that keeps a running clock. Members used
// here but declared in other parts of the class:
//   var timeInMilliseconds: Long
//   val timeSwapBuff: Long
//   var updatedTime: Long
//   private fun initProfileBottomSheet(chatSenderResponse: ChatSenderResponse)
//   fun showLoadingIndicator()
//   fun hideLoadingIndicator()
//   private fun getFileMimeType(filePath: String?): String
//   fun genericError(s: String? = null)
class ChatMessageKtFragment : BaseFragment(),
    ChatView,
    ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener
{
    /************************************
     * VARIABLE DECLARATION             *
     ************************************/

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    internal var binding: FragmentChatBinding? = null

    internal var mChatAdapter: ChatAdapterK? = null
    internal var mGroupId: String? = null
    private var  activity : Activity? = null
    private var mUserVerified: Boolean = false

    private var mWebSocketService: WebSocketService? = null

    private var userProfileUsername: String? = null

    private fun cmBlock(
        chatItem: ChatItemResponse?,
        dialog: Dialog,
        previouslyReported: Boolean,
    ) {
        val cmReportBubble = dialog.findViewById<CmMessageBubble>(R.id.cm_report_bubble)

        if (chatItem != null) {
            // With no message, the text is hidden. The title changes only for an earlier report.
            if (chatItem.message == null) {
                cmReportBubble.hideMessage()
                if (previouslyReported) {
                    dialog.findViewById<TextView>(R.id.report_title).text =
                        "The member was previously reported as:"
                }
            } else {
                cmReportBubble.setMessage(chatItem.message, chatItem.attachments)
            }
            cmReportBubble.setTrustedStatus(chatItem.sender.trustedSender)
            cmReportBubble.setUsername(chatItem.sender.username, chatItem.sender.profileImage.thumbnail)

            // The dialog closes before the block request is made. The loading indicator stays up
            // until it is hidden elsewhere.
            dialog.findViewById<Button>(R.id.cm_confirmActionButton).setOnClickListener {
                dialog.dismiss()
                mChatPresenter.blockUser(chatItem.sender.id)
                showLoadingIndicator()
            }
            cmReportBubble.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            // Removes the bubble's second child. The bubble must have at least two children at
            // this point.
            cmReportBubble.removeViewAt(1)
        }

        // Runs even when chatItem is null.
        hideLoadingIndicator()
    }

    override fun showImageView(
        username: String,
        message: String,
        imageUrlList: java.util.ArrayList<String>,
        direction: String,
        time: String,
        isLocalFile: Boolean,
        isGif: Boolean
    ) {
        var username = username
        // Outbound messages show the "you" string as the title instead of the sender.
        if ("outbound".equals(direction, ignoreCase = true)) {
            username = getString(R.string.you)
        }

        val intent = Intent(getActivity(), ImagePagerActivity::class.java)
        intent.putExtra("za.co.immedia.alchemy.extra.TITLE", username)
        intent.putExtra("za.co.immedia.alchemy.extra.DESCRIPTION", message)
        intent.putExtra("za.co.immedia.alchemy.extra.PHOTO_URLS", imageUrlList.toTypedArray())
        intent.putExtra(
            "za.co.immedia.alchemy.extra.SUBTITLE",
            DateHelper.format(time, "dd MMMM yyyy HH:mm")
        )
        // Save and share are turned off for local files.
        intent.putExtra("za.co.immedia.alchemy.extra.ENABLE_SAVE", !isLocalFile)
        intent.putExtra("za.co.immedia.alchemy.extra.ENABLE_SHARE", !isLocalFile)
        intent.putExtra("za.co.immedia.alchemy.extra.IS_GIF", isGif)
        startActivity(intent)
    }

    override fun showVideoLinkView(videoUrl: String) {
        // YouTube links open the YouTube player and other links the generic video player.
        val c: Class<*> = if (YouTubeHelper.isYoutubeUrl(videoUrl)) {
            YouTubeVideoPlaybackActivity::class.java
        } else {
            VideoPlayerActivity::class.java
        }
        val intent = Intent(getActivity(), c)
        intent.putExtra("video_url", videoUrl)
        startActivity(intent)
    }

    override fun showFileView(url: String, fileName: String, isLocalFile: Boolean) {

        if (isLocalFile) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val myUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    File(url)
                )
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = myUri
                // The viewer gets temporary read and write access to this one URI.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

                startActivity(Intent.createChooser(intent, "Open File"))
            } else {
                val intent =
                    Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.fromFile(File(url)))
                // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                val pdfIntent = Intent.createChooser(intent, "Open File")

                try {
                    startActivity(pdfIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "No app to open file", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            val intent =
                Intent(Intent.ACTION_VIEW)

            intent.setData(Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            val pdfIntent = Intent.createChooser(intent, "Open File")

            try {
                startActivity(pdfIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No app to open file", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onTextLongPress(chatItem: ChatItemResponse) {
        // 0 is passed as the attachment type for plain text.
        mChatPresenter.copyShareContent(chatItem, 0)
    }

    override fun onAttachmentLongPress(
        chatItemResponse: ChatItemResponse,
        attachmentType: Int
    ) {
        mChatPresenter.copyShareContent(chatItemResponse, attachmentType)
    }

    override fun onUsernameLongPress(chatSenderResponse: ChatSenderResponse) {
        // The username is stored before the profile sheet opens.
        userProfileUsername = chatSenderResponse.username
        initProfileBottomSheet(chatSenderResponse)
    }

    override fun onThreadReplyClick(chatItem: ChatItemResponse) {

        // A thread opens only for "delivered" or "pending" items, compared case-insensitively. Any
        // other status shows a resend hint.
        if(chatItem.status.lowercase() != "delivered" && chatItem.status.lowercase() != "pending"){
            showToast("Topic message has not been sent yet. Please try to resend")
            return
        }
        
        val intent = Intent(getActivity(), ChatThreadActivity::class.java)
        intent.putExtra("za.co.immedia.alchemy.extra.CHAT_MESSAGE", chatItem)
        intent.putExtra("extra_chat_group_user_verified", mUserVerified)
        startActivity(intent)
    }

    override fun onReplyClick(chatItem: ChatItemResponse) {
        // Nothing happens when the adapter is missing or empty.
        if (mChatAdapter != null && !mChatAdapter?.chatItems.isNullOrEmpty()) {

            var index = -1
            // Finds the first item whose id matches the parent message.
            for (i in 0 until mChatAdapter?.chatItems!!.size) {
                if (mChatAdapter?.chatItems!![i].id == chatItem.parentMessage.id) {
                    index = i
                    break
                }
            }

            if (index != -1) {
                val position = index
                // The scroll is posted to run after any pending layout. Binding is read again
                // there because it may be null by then.
                binding!!.recyclerView.post {
                    binding?.recyclerView?.scrollToPosition(position)
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    "Message not found",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onStreamPlay(chatItem: ChatItemResponse) {

    }

    override fun finishActivity() {

    }

    override fun onClickBack() {

    }

    override fun stopAudioMessage(chatItem: ChatItemResponse) {

    }

    override fun showToast(message: String, length: Int) {
    }

    override fun onResendMessage(chatItem: ChatItemResponse) {
        // With no attachments, the text is resent with its original group and tracking id.
        if (chatItem.attachments.isNullOrEmpty()) {
            mChatPresenter.sendChat(
                SendChatRequest(
                    chatItem.message,
                    chatItem.groupId,
                    chatItem.trackingId
                ), null, chatItem.id, true
            )
        } else {
            // Only the first attachment is resent, and the group id comes from mGroupId rather
            // than the item.
            val attachment = chatItem.attachments?.get(0)

            // Location and contact cards resend the attachment value with a fixed mime type. Type
            // names are compared case-insensitively.
            if(attachment?.messageAttachmentType?.lowercase() == "location"){
                mChatPresenter.sendChatAttachment(
                    null,null,
                    attachment!!.messageAttachmentType,"",
                    mGroupId, attachment.messageAttachmentValue, "location", chatItem.id, true
                )
            }else  if(attachment?.messageAttachmentType?.lowercase() == "contactcard"){
                mChatPresenter.sendChatAttachment(
                    null,null,
                    attachment!!.messageAttachmentType,"",
                    mGroupId, attachment.messageAttachmentValue, "text/x-vcard", chatItem.id, true
                )
            }else if(attachment?.messageAttachmentType?.lowercase() == "video"){
                // Video is the only type that also resends its thumbnail.
                mChatPresenter.sendChatAttachment(
                    attachment!!.messageAttachmentValue,attachment.thumbnail, getFileMimeType(attachment?.messageAttachmentValue), chatItem.message,
                    mGroupId, null, null, chatItem.id,true
                )
            }else{
                // Every other type takes its mime type from the attachment path.
                mChatPresenter.sendChatAttachment(
                    attachment?.messageAttachmentValue,null, getFileMimeType(attachment?.messageAttachmentValue), chatItem.message,
                    mGroupId, null, null, chatItem.id,true
                )
            }
        }
    }

    private fun startSocketIfEnded(){
        // Reconnects only while the fragment is added, a service is set and the socket is down.
        if(isAdded && mWebSocketService!=null) {
            if(!mWebSocketService!!.isSocketConnected) {
                mWebSocketService!!.reConnectSocket()
            }
        }

    }

    override fun showVideoView(videoUrl: String, contentType: AttachmentType) {
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("uri_list", arrayOf<String>(videoUrl))
        // A single-entry uri_list is sent with this view-list action.
        intent.action = "com.google.android.exoplayer.demo.action.VIEW_LIST"
        startActivity(intent)
    }

    override fun onContactCardClick(chatItemResponse: ChatItemResponse) {
        Timber.d("On Contact Card Click")

        // Expects at least one attachment and uses the first one's value.
        val contactCardUrl = chatItemResponse.attachments.get(0).messageAttachmentValue

        val intent = Intent(activity, ContactDetailActivity::class.java)
        intent.putExtra("VCard",contactCardUrl)
        startActivity(intent)
    }

    /************************************
     * TIMER HANDLER                    *
     ************************************/


    private var startTime = 0L

    inner class MyTimerTask : TimerTask() {
        override fun run() {
            // Elapsed time uses uptimeMillis, which never goes backwards but stops during deep
            // sleep. timeSwapBuff carries time from earlier runs, so updatedTime is the total.
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Shows minutes within the hour and seconds within the minute, so hours are dropped.
            // For example, 3,725,000 ms (1 h 2 min 5 s) shows as "02:05".
            var updatedTimeString = String.format(
                Locale.ENGLISH,
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(updatedTime)),
                TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                )
            )
            var update =
                 (TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                )).toString()+" hms "+updatedTimeString

            println(update)

            if (activity != null) {
                // TimerTask.run executes on the Timer's own thread, so the text view is updated on
                // the UI thread.
                requireActivity().runOnUiThread(java.lang.Runnable {
                    // Any exception here, including a null binding, goes to genericError() instead
                    // of escaping the posted runnable.
                    try {
                        binding!!.idTimerTextView.setText(updatedTimeString)
                    }catch (e: Exception){
                        genericError()
                    }
                })
            }
        }
    }
    companion object {
        val FILE_PERMISSIONS_ARRAY =
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
