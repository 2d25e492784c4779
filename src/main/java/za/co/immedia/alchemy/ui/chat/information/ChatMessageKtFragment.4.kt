package za.co.immedia.alchemy.ui.chat.information

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.leolin.shortcutbadger.ShortcutBadger
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.dlc.database.GroupDbCache
import za.co.immedia.alchemy.models.push.PushMessageData
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

/**
 * Chat screen for one group. Messages come from the local database first, then from the network,
 * forward or backward, and from WebSocket broadcasts while the view exists.
 */
class ChatMessageKtFragment : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface,
CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {
    var binding: FragmentChatBinding? = null
    private var bundle: Bundle? = null
    var mGroupId: String? = null
    var mGroupType: String? = null
    private var mGroupName: String? = null
    private var mReadOnly = false
    private var mUserVerified = false
    private var mUnreadMessagesCount = 0
    var mChatID: String? = null
    var nextPageNo: String? = null
    var mChatAdapter: ChatAdapterK? = null
    var currentOffset = 0
    var isFromPushNotification = false
    private val mWebSocketChatMessageReceivedBroadcastReceiver: BroadcastReceiver
    var dbFromDate: Long = 0
    var dbFromDateBackward: Long = 0
    var fromDate: Long = 0
    var dbLastDate: Long = 0
    var isLoadingForward = false
    var lastViewedMessageDate: String? = null
    private var imageFile: File? = null

    // Reads the arguments and saved state, loads stored messages and subscribes to chat data.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This local copy is only used for the null check. The reads below go through the property
        // itself.
        val bundle = bundle
        if (bundle != null) {
            if (bundle.containsKey("extra_chat_group_id")) {
                mGroupId = this.bundle!!.getString("extra_chat_group_id")
                mGroupType = this.bundle!!.getString("extra_chat_group_typet")
                mReadOnly = this.bundle!!.getBoolean("extra_chat_group_is_read_only", false)
            }
            // Push data replaces the group id and type read above. Verification then comes from
            // the cached group rather than from the arguments, and defaults to false when the
            // group is not cached.
            if (this.bundle!!.containsKey("extra_push_message_data")) {
                val pushMessageData =
                    gson.fromJson(this.bundle!!.getString("extra_push_message_data"), PushMessageData::class.java)
                isFromPushNotification = true
                if (pushMessageData?.data != null) {
                    mGroupId = pushMessageData.data.groupId
                    mGroupName = pushMessageData.data.groupName
                    mGroupType = pushMessageData.data.groupType
                    val groupById = GroupDbCache.getInstance().getGroupById(mGroupId ?: "")
                    mUserVerified = groupById?.verified ?: false
                }
            } else {
                mUserVerified = this.bundle?.getBoolean("extra_chat_group_user_verified", false) ?: false
            }
            // This runs after the push branch, so an explicit name argument wins over the name
            // carried by the push.
            if (this.bundle!!.containsKey("extra_chat_group_name"))
                mGroupName = this.bundle!!.getString("extra_chat_group_name")
            if (this.bundle!!.containsKey("extra_chat_group_is_read_only"))
                mReadOnly = this.bundle!!.getBoolean("extra_chat_group_is_read_only", false)
            if (this.bundle!!.containsKey("extra_chat_group_unread_count"))
                mUnreadMessagesCount = this.bundle!!.getInt("extra_chat_group_unread_count", 0)
            mChatID = this.bundle!!.getString("extra_chat_id")
        }
        fromDate = System.currentTimeMillis()
        initView()
        // Opening a chat clears the launcher badge and every notification this app has posted, not
        // only those for this group.
        ShortcutBadger.removeCount(requireActivity().baseContext)
        (requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        val groupMessageDto = DbHelper.getInstance().groupMessageRepo()

        // When a camera output file was saved, only that file is restored. The progress bar,
        // database load and network paging are all skipped.
        if (savedInstanceState?.getString("camera_output_file") != null) {
            imageFile = File(savedInstanceState.getString("camera_output_file"))
        } else {
            binding!!.activityChatSmoothProgressBar.visibility = View.GONE
            if (mUserAccountInteractor.isUserSignedIn) {

                CoroutineScope(Dispatchers.Main).launch {
                    val (dbDate, dbMessageList) = withContext(Dispatchers.IO) {
                        loadMessagesFromDb(groupMessageDto, this@ChatMessageKtFragment)
                    }
                    // Thread groups page backward from the first stored message. Other groups page
                    // forward from the last stored message, except when opened from a push, which
                    // pages backward from null.
                    if (dbMessageList.isNotEmpty()) {
                        lastViewedMessageDate = dbDate
                        // These locals shadow the properties of the same name, which is why the
                        // assignments below qualify with this@ChatMessageKtFragment.
                        val dbLastDate = dbMessageList.last().createdAtTimeStamp
                        val dbFromDate = dbMessageList.first().createdAtTimeStamp
                        // load async messages from web
                        if (mGroupType.equals(
                                "ThreadChatGroup", ignoreCase = false
                            )
                        ) {
                            // The offset only advances on the thread-group path.
                            currentOffset++
                            initChatList(dbMessageList)
                            this@ChatMessageKtFragment.dbLastDate = dbLastDate
                            nextPageNo = "0"
                            isLoadingForward = false
                            startLoadingMessagesBackward(
                                getFirstMessage(), nextPageNo!!
                            )
                        } else {
                            initChatList(dbMessageList)
                            this@ChatMessageKtFragment.dbLastDate = dbLastDate
                            this@ChatMessageKtFragment.dbFromDate = dbFromDate
                            dbFromDateBackward = dbLastDate
                            startLoading()
                            nextPageNo = "0"
                            // This flag must match the direction requested just below: forward
                            // only when not opened from a push.
                            isLoadingForward = !isFromPushNotification
                            if (isFromPushNotification) {
                                startLoadingMessagesBackward(null, nextPageNo!!)
                            } else startLoadingMessagesForward(getLastMessage(), nextPageNo!!)
                        }
                    } else {
                        // With nothing stored, paging always starts backward from page "0".
                        nextPageNo = "0"
                        isLoadingForward = false
                        startLoadingMessagesBackward(
                            getFirstMessage(), nextPageNo!!
                        )
                    }
                }
            } else {
                showRegisterPrompt()
            }
        }
        // A read-only chat hides the composer. In a thread group, only verified or trusted users
        // get the composer and record button. Otherwise everything is hidden, including the
        // read-only label.
        if (mReadOnly) {
            binding!!.chatSendBtmLayout.visibility = View.GONE
            binding!!.tvChatReadOnly.visibility = View.VISIBLE
        } else if (mGroupType == "ThreadChatGroup") {
            if (!mUserVerified) {
                // The trusted flag is nullable, so null counts as untrusted.
                if (mUserAccountInteractor.user != null && mUserAccountInteractor.user!!.trusted == true) {
                    binding!!.chatSendBtmLayout.visibility = View.VISIBLE
                    binding!!.tvChatReadOnly.visibility = View.GONE
                    binding!!.idAndroidButtonRecord.visibility = View.VISIBLE
                } else {
                    binding!!.chatSendBtmLayout.visibility = View.GONE
                    binding!!.tvChatReadOnly.visibility = View.GONE
                    binding!!.idAndroidButtonRecord.visibility = View.GONE
                }
            } else {
                binding!!.chatSendBtmLayout.visibility = View.VISIBLE
                binding!!.tvChatReadOnly.visibility = View.GONE
                binding!!.idAndroidButtonRecord.visibility = View.VISIBLE
            }
        } else {
            binding!!.chatSendBtmLayout.visibility = View.VISIBLE
            binding!!.idAndroidButtonRecord.visibility = View.VISIBLE
            binding!!.tvChatReadOnly.visibility = View.GONE
        }

        // init chat websocket broadcast receiver for message data transfer to fragment
        val intentFilter = IntentFilter()
        intentFilter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED")
        intentFilter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED")
        intentFilter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED")
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps these actions limited to
        // this app. Older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(
                mWebSocketChatMessageReceivedBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireActivity().registerReceiver(
                mWebSocketChatMessageReceivedBroadcastReceiver, intentFilter
            )
        }
        // Any "update_thread" broadcast reloads the whole chat.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshChat()
            }
        }, IntentFilter("update_thread"))

        receiveSimpleData()
        // The group id lets the receiver clear the unread count for this group only.
        sendBroadcast(Intent("update_unread_count").putExtra("GROUP_ID", mGroupId))
        chatsViewModel.chatMessageResponse.observe(viewLifecycleOwner) { response ->
            val chatItemResponseList = response.chatItems
            if (chatItemResponseList != null && chatItemResponseList.isNotEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    appendNewChatItems(groupMessageDto, this@ChatMessageKtFragment, response)
                }
            } else {
                // An empty or null page ends the loading state without touching the list.
                stopLoading()
            }
        }
        chatsViewModel.chatMessageResponseBackward.observe(viewLifecycleOwner) { response ->
            val chatItemResponseList = response.chatItems
            if (chatItemResponseList != null && chatItemResponseList.isNotEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    loadOlderChatItems(this@ChatMessageKtFragment, groupMessageDto, response)
                }
            } else {
                stopLoading()
            }
        }
        // Items are saved on IO in lifecycleScope and are added to the adapter at once, without
        // waiting for the save. If there is no adapter, they are only saved.
        chatsViewModel.chatMessageBySequenceResponse.observe(viewLifecycleOwner) { response ->
            val chatItemResponseList = response.chatItems
            if (chatItemResponseList != null && chatItemResponseList.isNotEmpty()) {
                lifecycleScope.launch(Dispatchers.IO) {
                    saveChatItems(response)
                }
                if (mChatAdapter != null) mChatAdapter!!.addAll(
                    response.chatItems, mGroupType.equals("ThreadChatGroup", ignoreCase = false)
                )
            }
        }
    }
}
