package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import javax.inject.Inject
import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.interactors.ChatsViewModel
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.FileHelper
import za.co.immedia.alchemy.utils.FileLog
import za.co.immedia.alchemy.utils.MediaHelper
import za.co.immedia.alchemy.utils.permissions.PermissionUtils
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

/**
 * Chat screen that receives chat and connection broadcasts from the web socket service, along with
 * playback progress broadcasts.
 */
class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface,
    CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {

    /**
     * Created on first access and scoped to this fragment, so it must not be read before the
     * fragment is attached.
     */
    private val chatsViewModel by lazy {
        ViewModelProvider(this)[ChatsViewModel::class.java]
    }

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    @Inject
    lateinit var mSettingsHelper: SettingsHelper

    @Inject
    lateinit var mediaHelper: MediaHelper

    @Inject
    lateinit var mCompositeSubscription: CompositeSubscription

    @Inject
    lateinit var fileHelper: FileHelper
    @JvmField
    var mChatAdapter: ChatAdapterK? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    @JvmField
    var mGroupType = ""
    @JvmField
    var mGroupId: String? = null

    var currentFile: String? = null
    var timeInMilliseconds = 0L
    var timeSwapBuff = 0L
    var updatedTime = 0L

    private var mWebSocketService: WebSocketService? = null
    private var mIsWebSocketServiceBound = false
    @JvmField
    var binding: FragmentChatBinding? = null

    private val mWebSocketChatMessageReceivedBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (TextUtils.isEmpty(action)) {
                    return
                }

                // The filter ignores case, but the when below matches the action strings exactly,
                // so an action that differs only in case is parsed and then matches no branch.
                if (action.equals("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED",
                        ignoreCase = true)
                    || action.equals("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED", ignoreCase = true)
                    || action.equals("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED", ignoreCase = true)
                ) {
                    val chatMessageResponse = intent.getStringExtra(
                        "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.CHAT_MESSAGE_RESPONSE")
                    FileLog.d("WEB_SOCKET_CHAT", chatMessageResponse)

                    val chatItemResponse = gson.fromJson(chatMessageResponse,
                        ChatItemResponse::class.java)

                    when (action) {
                        "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED" -> {
                            // A message belongs to this screen when both group ids are null or
                            // both are equal. The same rule is used for deleted and updated
                            // messages below.
                            if (mGroupId == null && chatItemResponse.groupId == null ||
                                mGroupId != null && mGroupId == chatItemResponse.groupId
                            ) {
                                mChatPresenter.updateReceivedChatMessages(chatItemResponse)
                                // If the list can still scroll in the positive direction, the view
                                // is left where it is and the floating button is shown instead.
                                // Otherwise it scrolls straight to position 0.
                                if (binding!!.recyclerView.canScrollVertically(1)) {
                                    // A thread reply that has a parent message neither scrolls the
                                    // list nor shows the button.
                                    if (chatItemResponse.groupType.equals(
                                            "ThreadChatGroup") &&
                                        chatItemResponse.parentMessage != null
                                    ) {
                                        return
                                    }

                                    if (!chatItemResponse.groupType.equals(
                                            "ThreadChatGroup")) {
                                        binding!!.fabNewIncoming.visibility =
                                            View.VISIBLE
                                        binding!!.fabNewIncoming.extend()
                                        val handler = Handler()
                                        // The button collapses after 2000 ms but stays visible
                                        // until it is tapped.
                                        handler.postDelayed({ binding!!.fabNewIncoming.shrink() },
                                            2000L)

                                        // Replaced on every incoming message, so only the latest
                                        // listener is kept.
                                        binding!!.fabNewIncoming.setOnClickListener {
                                            binding!!.recyclerView.smoothScrollToPosition(
                                                0)
                                            binding!!.fabNewIncoming.visibility =
                                                View.GONE

                                        }
                                    }
                                } else {
                                    binding!!.recyclerView.smoothScrollToPosition(0)
                                }
                            }
                        }

                        "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED" -> {
                            // Thread replies that have a parent message are ignored for deletion
                            // here.
                            if (chatItemResponse.groupType.equals(
                                    "ThreadChatGroup") &&
                                chatItemResponse.parentMessage != null
                            ) {
                                return
                            }

                            if (mGroupId == null && chatItemResponse.groupId == null) {
                                deleteMessage(chatItemResponse)
                            } else if (mGroupId != null && mGroupId == chatItemResponse.groupId) {
                                deleteMessage(chatItemResponse)
                            }
                        }

                        "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED" -> {
                            // Thread replies that have a parent message are ignored for updates
                            // here.
                            if (chatItemResponse.groupType.equals(
                                    "ThreadChatGroup") &&
                                chatItemResponse.parentMessage != null
                            ) {
                                return
                            }

                            if (mGroupId == null && chatItemResponse.groupId == null) {
                                updateChatItemsList(chatItemResponse,
                                    chatItemResponse.id)

                            } else if (mGroupId != null && mGroupId == chatItemResponse.groupId) {
                                updateChatItemsList(chatItemResponse,
                                    chatItemResponse.id)

                            }
                        }
                    }
                }
            }
        }

    /**
     * Rebuilds the adapter list without the item whose id matches. A null or empty id leaves the
     * list untouched.
     */
    fun deleteMessage(chatItemResponse: ChatItemResponse) {
        val currentList = mChatAdapter!!.currentList

        var needToUpdate = false
        val updatedID = chatItemResponse.id

        if (!updatedID.isNullOrEmpty()) {
            val updatedList: MutableList<ChatItemResponse> = ArrayList()
            for (i in currentList.indices) {
                if (!currentList[i].id.equals(updatedID)) {
                    updatedList.add(currentList[i])
                    needToUpdate = true
                }
            }
            if (!needToUpdate) return

            mChatAdapter!!.submitList(updatedList)
            mChatAdapter!!.notifyDataSetChanged()
        }
    }

    private val socketConnectionBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }

            if (action == "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CONNECTION_STATUS")
                // A missing extra counts as disconnected, so it also restarts the socket.
                if (!intent.getBooleanExtra("za.co.immedia.fabrik.izwi.service.WebSocketService.extra.CONNECTION_STATUS", false)) {
                    startSocketIfEnded()
                }
        }
    }

    /**
     * Replaces only the first item whose id matches. No match, or a null or empty id, leaves the
     * adapter untouched.
     */
    fun updateChatItemsList(chatItemResponse: ChatItemResponse, dbMessageId: String) {

        val currentList = mChatAdapter!!
            .currentList

        var needToUpdate = false
        val updatedID = chatItemResponse.id

        if (!updatedID.isNullOrEmpty()) {
            for (i in currentList.indices) {
                if (currentList[i].id.equals(updatedID)) {
                    currentList[i] = chatItemResponse
                    needToUpdate = true
                    break
                }
            }
            if (!needToUpdate) return

            mChatAdapter!!.submitList(currentList)
            mChatAdapter!!.notifyDataSetChanged()
        }
    }

    private val mWebSocketServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Each time the binding connects, the socket is started first and then the access
            // token is sent.
            mWebSocketService = (service as WebSocketService.WebSocketServiceBinder).service
            startSocketIfEnded()
            sendAccessTokenOverWebSocket()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The bound flag is cleared here so later code does not treat a lost service as still
            // bound.
            mWebSocketService = null
            mIsWebSocketServiceBound = false
        }
    }

    private val mPlaybackProgressBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }

            if (action == "za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.progress") {
                val position = intent.getIntExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.progress.position",
                    0)
                val duration = intent.getIntExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.progress.duration",
                    0)

                if (null != mChatAdapter)
                    mChatAdapter!!.updatePlaybackProgress(position, duration)

                if (null != mChatAdapter)
                    // Missing extras default to 0, and 0 >= 0 holds, so a broadcast without them
                    // also resets progress. For example, position 30000 and duration 30000 resets
                    // the adapter to (0, 0).
                    if (position >= duration) {
                        mChatAdapter!!.updatePlaybackProgress(0, 0)
                        mChatAdapter!!.notifyDataSetChanged()
                    }
            }
        }
    }

    @JvmField
    var nextPageNo: String? = "0"
    private var previousPageNo: String? = "0"
    @JvmField
    var mChatItems: MutableList<ChatItemResponse> = ArrayList()
    @JvmField
    var previousMissingSequence = ""
    @JvmField
    val limit = 20

    /**
     * Branches are checked top to bottom and the first permission key found in the result map
     * decides the outcome, so when several permissions are requested together the order here
     * matters. For example, CAMERA and RECORD_AUDIO both granted opens the sheet, and CAMERA
     * denied shows the dialog before RECORD_AUDIO is looked at.
     */
    val multiplePermissionLauncher = this.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionsMap: Map<String, Boolean> ->
        if (permissionsMap[Manifest.permission.READ_EXTERNAL_STORAGE] == true) {
            val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
            chooseFile.setType("*/*")
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
            // Request code 6 marks a file pick, and the result arrives through onActivityResult.
            startActivityForResult(Intent.createChooser(chooseFile,
                resources.getString(R.string.file_selection_text)), 6)
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.READ_EXTERNAL_STORAGE] == false) {
            // A denied storage read asks again for both storage permissions with request code 20.
            // That result goes to the activity's permission callback, not to this launcher.
            ActivityCompat.requestPermissions(requireActivity(),
                FILE_PERMISSIONS_ARRAY,
                20)
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.READ_CONTACTS] == true) {
            val contactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            // Request code 5 marks a contact pick.
            startActivityForResult(contactIntent, 5)
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.READ_CONTACTS] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.CAMERA] == true &&
            permissionsMap[Manifest.permission.RECORD_AUDIO] == true
        ) {
            showSheetView()
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.CAMERA] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.RECORD_AUDIO] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.RECORD_AUDIO] == true) {
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.RECORD_AUDIO] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(
                requireContext())
            getLocation()
        } else if (permissionsMap[Manifest.permission.ACCESS_FINE_LOCATION] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        }
        // Reached only from the location branch or when the map holds none of the permissions
        // checked above.
        if (permissionsMap.containsValue(false)) {
            PermissionUtils.showDialog(requireContext())
        }
    }

    companion object {
        /**
         * Re-requested together when READ_EXTERNAL_STORAGE is denied.
         */
        private val FILE_PERMISSIONS_ARRAY = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }
}
