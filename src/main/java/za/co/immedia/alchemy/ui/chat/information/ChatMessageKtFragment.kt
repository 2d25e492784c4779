package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tomergoldst.tooltips.ToolTip
import com.tomergoldst.tooltips.ToolTipsManager
import java.io.File
import java.util.Timer
import javax.inject.Inject
import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.databinding.LayoutBottomSheetUserProfileBinding
import za.co.immedia.alchemy.models.chat.ChatCampaign
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.FileHelper
import za.co.immedia.alchemy.utils.MediaHelper
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import android.content.ComponentName
import android.content.Context
import android.os.IBinder
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.interactors.ChatsViewModel
import za.co.immedia.alchemy.utils.FileLog
import za.co.immedia.alchemy.utils.permissions.PermissionUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.di.AlchemyModule
import za.co.immedia.alchemy.di.ChatModule
import za.co.immedia.alchemy.di.interfaces.DaggerChatComponent
import android.app.NotificationManager
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.leolin.shortcutbadger.ShortcutBadger
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.dlc.database.GroupDbCache
import za.co.immedia.alchemy.models.push.PushMessageData
import android.content.res.Configuration
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable
import timber.log.Timber
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.utils.NetworkUtils
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import za.co.immedia.alchemy.ui.bottomsheets.ActionsBottomSheetDialog
import za.co.immedia.alchemy.utils.Utils
import za.co.immedia.alchemy.viewholder.chat.ProfileHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import za.co.immedia.alchemy.databinding.BottomSheetMessageOptionsBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.enums.AttachmentType
import za.co.immedia.alchemy.models.chat.enums.ChatDirection
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.ui.chat.ForwardActivity
import za.co.immedia.alchemy.ui.chat.bottomsheet.MessageOption
import za.co.immedia.alchemy.ui.chat.bottomsheet.MessageOptionAdapter
import za.co.immedia.alchemy.ui.contentmoderation.ReportContentDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.user.ChatUserProfile
import za.co.immedia.alchemy.models.user.ProfileKey
import za.co.immedia.alchemy.ui.bottomsheets.ProgressBottomSheetDialog
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionOption
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.ui.userprofile.UserProfileFieldsAdapter
import za.co.immedia.alchemy.utils.ChatAttachmentSaver
import za.co.immedia.alchemy.utils.TenantConfig
import android.content.ClipData
import android.content.ClipboardManager
import android.view.MenuItem
import android.view.animation.BounceInterpolator
import java.util.UUID
import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.models.chat.ProfileImage
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.ui.login.LoginActivity
import java.util.TimeZone
import kotlinx.coroutines.coroutineScope
import za.co.immedia.alchemy.exceptions.ForbiddenException
import za.co.immedia.alchemy.exceptions.exceptionFor
import za.co.immedia.alchemy.exceptions.RateLimitException
import za.co.immedia.alchemy.models.chat.ChatsResponse
import android.animation.ValueAnimator
import android.os.SystemClock
import android.os.Vibrator
import android.os.Environment
import android.view.MotionEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.flipboard.bottomsheet.commons.MediaPickerSheetView
import java.io.IOException
import za.co.immedia.alchemy.ui.chat.attachmentpopup.AttachmentPopUp
import za.co.immedia.alchemy.utils.FileUtils
import android.webkit.MimeTypeMap
import com.google.gson.Gson
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.property.Address
import ezvcard.property.Organization
import java.util.ArrayList
import za.co.immedia.alchemy.models.chat.LocationItem
import za.co.immedia.alchemy.ui.chat.contactnumber.ContactNumberModel
import za.co.immedia.alchemy.ui.chat.contactnumber.ContactNumbers
import za.co.immedia.alchemy.ui.chat.contactnumber.SelectContactDialog
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Dialog
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import za.co.immedia.alchemy.models.contentmoderation.ReportedContent
import za.co.immedia.alchemy.models.contentmoderation.ReportedUser
import za.co.immedia.alchemy.ui.home.HomeActivity
import android.content.ActivityNotFoundException
import android.widget.Button
import androidx.core.content.FileProvider
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import za.co.immedia.alchemy.ui.ImagePagerActivity
import za.co.immedia.alchemy.ui.contentmoderation.customviews.CmMessageBubble
import za.co.immedia.alchemy.utils.PlayerActivity
import za.co.immedia.commonresourcekit.playback.VideoPlayerActivity
import za.co.immedia.commonresourcekit.playback.YouTubeVideoPlaybackActivity
import za.co.immedia.helperkit.utils.YouTubeHelper
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.view.HapticFeedbackConstants
import android.widget.RelativeLayout
import com.iceteck.silicompressorr.SiliCompressor
import java.net.URISyntaxException
import org.greenrobot.eventbus.EventBus
import za.co.immedia.alchemy.ui.home.MessageEvent
import za.co.immedia.alchemy.utils.ui.DisplayUtil
import za.co.immedia.alchemy.widgets.DisableableViewPager

/**
 * Acts as the ChatView for ChatPresenter, as the row callback target for ChatAdapterK, and as the
 * listener for image previews and reaction picks. The adapter's chatItems list is what is on
 * screen. Most methods first copy it into mChatItems with toMutableList, which copies the list but
 * not its elements, so flag changes made on those elements do reach the adapter.
 */
class ChatMessageKtFragment
    : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {
    // Filled by DaggerChatComponent in onCreate, like every @Inject field here, so touching any of
    // them before onCreate throws for an uninitialized lateinit.
    @Inject
    lateinit var mCompositeSubscription: CompositeSubscription

    @Inject
    lateinit var mSettingsHelper: SettingsHelper

    @Inject
    lateinit var fileHelper: FileHelper

    // Built by ChatModule, which is given this fragment. Sends, deletes, pins, locks, reactions,
    // reports and profile fetches all go through it, and the ChatView overrides below are its
    // hooks back into the list.
    @Inject
    lateinit var mChatPresenter: ChatPresenter

    // Both runnables are built in setupSmoothProgressBar. startLoading posts the start one after
    // 50 ms and stopLoading posts the stop one after 1000 ms on mHandlerLoading, so the bar
    // animation trails the visibility change.
    private var mRunStartLoading: Runnable? = null
    private var mRunStopLoading: Runnable? = null
    private val mHandlerLoading = Handler(Looper.getMainLooper())
    // Null means the chat has no group id. The socket receiver then treats incoming messages with
    // a null groupId as belonging here, and view model and DB calls receive "" in its place.
    var mGroupId: String? = null
    // Set to true only when cached messages exist and the chat was not opened from a push, which
    // starts a forward load. showUnreadFloater uses it to choose which last-read wording to show.
    var isLoadingForward: Boolean = false
        private set
    // Date string of the last viewed message, taken from loadLastViewedTopic. initChatList turns
    // it into a list position through getLastViewedIndex.
    var lastViewedMessageDate: String? = null

    var fromDate: Long = 0
    // dbLastDate holds the createdAtTimeStamp of the last cached message shown. The offline scroll
    // paths compare the last visible item's timestamp with it to tell that the end of the cached
    // rows was reached, and loadOfflineDBMessages reads from it.
    var dbFromDateBackward: Long = 0
    var dbLastDate: Long = 0
    private var dbFirstDate: Long = 0
    var dbFromDate: Long = 0
    // Offset counter for offline thread paging. It is raised once when cached thread messages are
    // first shown, and loadOfflineDBThreadMessages skips currentOffset * limit rows; for example,
    // 1 * 20 skips the first 20.
    var currentOffset: Int = 0
    // Set by setChatItemList to the epoch millis of the last item in a non-thread API page.
    private var apiLastDate: Long = 0
    // Id of a message to jump to, read from "extra_chat_id". When it is non-empty, initChatList
    // scrolls to that message instead of the last viewed one.
    var mChatID: String? = null
    private var mGroupName: String? = null
    private var mToolTipsManager: ToolTipsManager? = null
    private var mTipBuilder: ToolTip.Builder? = null
    private var mReadOnly: Boolean = false
    // Set when the bundle carries "extra_push_message_data". It makes the first network load go
    // backward from the newest message and stops scroll-triggered backward paging in non-thread
    // chats.
    var isFromPushNotification: Boolean = false

    // Path of the voice note being recorded. startRecording sets it; the send popup uses it after
    // a long enough recording, and cancelMediaRecording deletes it.
    private var currentFile: String? = null
    private var activity: Activity? = null

    // Bind state of WebSocketService. It is set by bindService in onResume, cleared by
    // onServiceDisconnected and unbindService, and checked in onDestroy before unregistering and
    // unbinding.
    private var mIsWebSocketServiceBound: Boolean = false
    private var mWebSocketService: WebSocketService? = null
    private var mWebSocketServiceIntent: Intent? = null
    // Reset to false on every record press and set to true when the record button is slid far
    // enough left. stopMediaRecording reads it to decide between the send popup, the too-short
    // tooltip or neither.
    private var isRecordingCanceled: Boolean = false

    // A new Timer is made for each recording and cancelled in stopRecordingTimer; its MyTimerTask
    // updates the elapsed time and the label.
    private var timer: Timer? = null
    // Binding for the member profile sheet built by initProfileBottomSheet. addProfileFields fills
    // it only if it exists when the profile reply arrives.
    private var userProfileSheet: LayoutBottomSheetUserProfileBinding? = null
    // Created on first use and scoped to this fragment, so it lives until the fragment is
    // destroyed and its LiveData is observed with viewLifecycleOwner in onViewCreated.
    private val chatsViewModel by lazy {
        ViewModelProvider(this)[ChatsViewModel::class.java]
    }

    // File that the camera app writes a photo to. It is created by dispatchTakePictureIntent and
    // restored from "camera_output_file" in onViewCreated so a recreated fragment can still find
    // the capture.
    private var imageFile: File? = null

    @Inject
    lateinit var mediaHelper: MediaHelper
    // mRecorder is non-null only between startMediaRecording and stopMediaRecording.
    // timeInMilliseconds is the elapsed time written by MyTimerTask and read by stopMediaRecording
    // against the minimum length. timeSwapBuff is added to it to form updatedTime; it stays 0
    // here, so updatedTime equals the elapsed time.
    private var mRecorder: MediaRecorder? = null
    private var startTime: Long = 0
    private var timeInMilliseconds: Long = 0
    private var timeSwapBuff: Long = 0
    private var updatedTime: Long = 0

    // Bundle that onCreate picks from the fragment arguments or the launching intent's extras;
    // onViewCreated and receiveSimpleData read the group and share data from it.
    private var bundle: Bundle? = null
    // Whether the user is verified in this group, taken from GroupDbCache for push launches and
    // from "extra_chat_group_user_verified" otherwise. It opens the thread composer and the admin
    // message options.
    private var mUserVerified: Boolean = false

    // Both animators are built on first use and reused: the scale pulse on the record button and
    // the blinking recording dot.
    private var mButtonRecordScaleDownAnimator: ObjectAnimator? = null
    private var beepAnimatorSet: AnimatorSet? = null

    // True between startLoading and stopLoading. The scroll listener does not start another page
    // or offline load while it is set.
    private var isLoading: Boolean = false
    private var userProfileUsername: String? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    // Page size for API requests and offline DB reads; the thread DB offset is also a multiple of
    // it.
    @JvmField
    val limit = 20

    // Pagination anchors written as side effects of getFirstMessage and getLastMessage: the oldest
    // and newest shown dates in request format.
    private var fetchFromDate: String? = null
    private var fetchBackwardFromDate: String? = null

    // Scroll positions written by onScrolled. lastCompletelyVisibleItemPosition actually holds
    // findLastVisibleItemPosition, so a partly visible row counts; onPause also reads it to save
    // the last viewed message.
    private var firstVisibleItemPosition: Int = 0
    private var lastVisibleItemPosition: Int = 0
    private var lastCompletelyVisibleItemPosition: Int = 0
    private var isShowingScrollDown: Boolean = false
    private var floaterDismissed: Boolean = false
    // Unread count passed in the bundle. The unread floater stays up while the last visible
    // position is below it.
    private var mUnreadMessagesCount: Int = 0
    private var lastDateTimeStamp: Long = 0
    // Working copy of the displayed messages. initChatList fills it with cached rows, and most
    // update methods replace it with a fresh copy of the adapter's list before searching it.
    @JvmField
    var mChatItems: MutableList<ChatItemResponse> = ArrayList()
    @JvmField
    var mChatAdapter: ChatAdapterK? = null

    // Page tokens from the server, stored by setPaginationValues. "0" asks for the first page, and
    // an empty nextPageNo stops scroll paging.
    private var previousPageNo: String? = null
    var nextPageNo: String? = null
    var previousMissingSequence: String? = null

    // View binding set in onCreateView. Many methods use binding!!, so they only work while the
    // view exists.
    @JvmField
    var binding: FragmentChatBinding? = null
    var mGroupType: String? = null
    // Created in onCreate; used only at ACTION_UP on the record button to check RECORD_AUDIO
    // before stopping a recording.
    private lateinit var rxPermissions: RxPermissions
    // Campaign from showHideChatCampaign. While the typed text equals its messageTemplate,
    // ignoring case, the composer keeps the attach and record buttons instead of showing send.
    private var mChatCampaign: ChatCampaign? = null

    // Shared result handler for every permission request made through this launcher. The branches
    // test the result map in a fixed order and the first match wins: storage, contacts, camera
    // with audio, audio alone, then location. For example, CAMERA_PERMISSIONS_ARRAY returns
    // WRITE_EXTERNAL_STORAGE, CAMERA and RECORD_AUDIO; when camera and audio are granted, the
    // media sheet opens.
    val multiplePermissionLauncher = this.registerForActivityResult<Array<String>, Map<String, Boolean>>(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionsMap: Map<String, Boolean> ->
        if (permissionsMap[Manifest.permission.READ_EXTERNAL_STORAGE] == true) {
            // Storage was granted: the system chooser opens for any openable file type, and the
            // pick comes back to onActivityResult as FILE_PICKER_SELECTION, which calls
            // processAttachmentFile.
            val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
            chooseFile.setType("*/*")
            chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(Intent.createChooser(chooseFile,
                resources.getString(R.string.file_selection_text)), FILE_PICKER_SELECTION)
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.READ_EXTERNAL_STORAGE] == false) {
            // Storage was denied: this asks again through ActivityCompat with request code
            // FILE_PERMISSIONS_ALL, so the answer goes to the activity's permission callback and
            // not back to this launcher.
            ActivityCompat.requestPermissions(requireActivity(),
                FILE_PERMISSIONS_ARRAY,
                FILE_PERMISSIONS_ALL)
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.READ_CONTACTS] == true) {
            // Contacts were granted: the contact picker opens, and its result is read in
            // onActivityResult under REQUEST_CONTACT.
            val contactIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            startActivityForResult(contactIntent, REQUEST_CONTACT)
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.READ_CONTACTS] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.CAMERA] == true &&
            permissionsMap[Manifest.permission.RECORD_AUDIO] == true
        ) {
            // The camera request also asks for audio, and the media sheet opens only when both are
            // granted.
            showSheetView()
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.CAMERA] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.RECORD_AUDIO] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.RECORD_AUDIO] == true) {
            // RECORD_AUDIO alone comes from the record button's first press. Granting it does not
            // start a recording; the next press does.
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.RECORD_AUDIO] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        } else if (permissionsMap[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // Location was granted: the location client is created and LocationMapActivity is
            // opened. There is no return here, so the denial check below still runs on the same
            // map.
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(
                requireContext())
            getLocation()
        } else if (permissionsMap[Manifest.permission.ACCESS_FINE_LOCATION] == false) {
            PermissionUtils.showDialog(requireContext())
            return@registerForActivityResult
        }
        // Catches a denial in a map whose earlier branch did not return, such as the location
        // grant case.
        if (permissionsMap.containsValue(false)) {
            PermissionUtils.showDialog(requireContext())
        }
    }

    // Registered in onViewCreated and in onResume for the three socket message actions. Each
    // payload is a JSON ChatItemResponse under the chat message extra, and it applies only when
    // the message's group equals mGroupId or both are null.
    private val mWebSocketChatMessageReceivedBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // Intents without an action are ignored before any parsing.
                if (TextUtils.isEmpty(action)) {
                    return
                }

                if (action.equals("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED",
                        ignoreCase = true)
                    || action.equals("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED", ignoreCase = true)
                    || action.equals("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED", ignoreCase = true)
                ) {
                    val chatMessageResponse = intent.getStringExtra(
                        "za.co.immedia.fabrik.izwi.service.WebSocketService.extra.CHAT_MESSAGE_RESPONSE")
                    FileLog.d("WEB_SOCKET_CHAT", chatMessageResponse)

                    // Parsed with the shared gson instance; the when below then branches on the
                    // exact action string.
                    val chatItemResponse = gson.fromJson(chatMessageResponse,
                        ChatItemResponse::class.java)

                    when (action) {
                        "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED" -> {
                            // Both group ids null (a chat without group id) or equal both count as
                            // this chat; any other message is dropped.
                            if (mGroupId == null && chatItemResponse.groupId == null ||
                                mGroupId != null && mGroupId == chatItemResponse.groupId
                            ) {
                                // The presenter records the message first. The code below only
                                // decides how the list scrolls.
                                mChatPresenter.updateReceivedChatMessages(chatItemResponse)
                                // canScrollVertically(1) is true when the list can still scroll
                                // down. In the reversed layout, that means the user has moved away
                                // from the newest messages at position 0.
                                if (binding!!.recyclerView.canScrollVertically(1)) {
                                    // A reply inside a thread group (a message with a
                                    // parentMessage) does not get the new message button.
                                    if (chatItemResponse.groupType.equals(
                                            "ThreadChatGroup") &&
                                        chatItemResponse.parentMessage != null
                                    ) {
                                        return
                                    }

                                    if (!chatItemResponse.groupType.equals(
                                            "ThreadChatGroup")) {
                                        // Shows the extended new message button and shrinks it
                                        // after 2000 ms. Tapping it scrolls to position 0 and
                                        // hides it.
                                        binding!!.fabNewIncoming.visibility =
                                            View.VISIBLE
                                        binding!!.fabNewIncoming.extend()
                                        // Handler() binds to the looper of the current thread;
                                        // broadcast callbacks registered without a handler run on
                                        // the main thread.
                                        Handler().postDelayed({ binding!!.fabNewIncoming.shrink() },
                                            2000L)

                                        binding!!.fabNewIncoming.setOnClickListener {
                                            binding!!.recyclerView.smoothScrollToPosition(
                                                0)
                                            binding!!.fabNewIncoming.visibility =
                                                View.GONE

                                        }
                                    }
                                } else {
                                    // The user is already at the bottom, so the list follows the
                                    // new message to position 0.
                                    binding!!.recyclerView.smoothScrollToPosition(0)
                                }
                            }
                        }

                        "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED" -> {
                            // Deletions of replies inside a thread are not applied to this list.
                            if (chatItemResponse.groupType.equals(
                                    "ThreadChatGroup") &&
                                chatItemResponse.parentMessage != null
                            ) {
                                return
                            }

                            // The same group rule as for received messages; deleteMessage either
                            // keeps the entry as a deleted marker or removes it, depending on
                            // trustDeleted.
                            if (mGroupId == null && chatItemResponse.groupId == null) {
                                deleteMessage(chatItemResponse)
                            } else if (mGroupId != null && mGroupId == chatItemResponse.groupId) {
                                deleteMessage(chatItemResponse)
                            }
                        }

                        "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED" -> {
                            // Updates of replies inside a thread are skipped; matching updates
                            // replace the entry with the same id in the cache and the adapter.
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

    // Receives connection status broadcasts from the socket service. A status of false, or a
    // missing extra, which also reads as false, triggers a reconnect attempt.
    private val socketConnectionBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }

            if (action == "za.co.immedia.fabrik.izwi.service.WebSocketService.action.CONNECTION_STATUS")
                // getBooleanExtra defaults to false, so a status broadcast without the flag is
                // treated as disconnected.
                if (!intent.getBooleanExtra("za.co.immedia.fabrik.izwi.service.WebSocketService.extra.CONNECTION_STATUS", false)) {
                    startSocketIfEnded()
                }
        }
    }

    // Callback for bindService in onResume. The service object is kept only while connected.
    private val mWebSocketServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type gives null, which leaves the socket calls below without
            // effect.
            mWebSocketService = (service as? WebSocketService.WebSocketServiceBinder)?.service
            // Reconnects if the socket is down, then sends the access token over it, in this
            // order.
            startSocketIfEnded()
            sendAccessTokenOverWebSocket()
        }

        // Clears the bound flag, so onDestroy no longer tries to unbind.
        override fun onServiceDisconnected(name: ComponentName?) {
            mWebSocketService = null
            mIsWebSocketServiceBound = false
        }
    }

    // Forwards playback progress from the media player service to the adapter's audio rows.
    private val mPlaybackProgressBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (TextUtils.isEmpty(action)) {
                return
            }

            if (action == "za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.progress") {
                // Both extras default to 0 when missing.
                val position = intent.getIntExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.progress.position",
                    0)
                val duration = intent.getIntExtra("za.co.immedia.fabrik.izwi.service.MediaPlayerService.extra.playback.progress.duration",
                    0)

                // Progress is passed on unchanged, for example 3000 of 12000 ms.
                if (null != mChatAdapter)
                    mChatAdapter!!.updatePlaybackProgress(position, duration)

                if (null != mChatAdapter)
                    // When playback reaches its duration, progress is reset to 0 of 0 and all rows
                    // are redrawn. Missing extras also match this, because 0 >= 0.
                    if (position >= duration) {
                        mChatAdapter!!.updatePlaybackProgress(0, 0)
                        mChatAdapter!!.notifyDataSetChanged()
                    }
            }
        }
    }

    // Intent keys, content types and request codes. The class body reads most of these keys
    // through string literals with the same values, so changing a value here also requires
    // changing those literals.
    companion object {

        const val REQUEST_CONTACT = 5
        const val REPLY_MESSAGE_OBJECT = "reply_object"
        const val EXTRA_SHOW_INFO = "extra_show_group_info"
        const val EXTRA_CAPTION_TEXT = "extra_caption_text"

        const val EXTRA_SHARED_TEXT = "extra_shared_text"
        const val EXTRA_SHARED_IMAGE = "extra_shared_image"
        const val EXTRA_SHARED_VIDEO = "extra_shared_video"
        const val EXTRA_SHARED_FILE = "extra_shared_file"
        const val EXTRA_SHARED_AUDIO = "extra_shared_audio"

        const val EXTRA_MEDIA_URI = "extra_media_uri"
        const val EXTRA_MEDIA_FILENAME = "file_name"
        const val EXTRA_MEDIA_CONTENT_TYPE = "extra_media_content_type"
        const val EXTRA_MEDIA_TYPE = "extra_media_type"

        const val EXTRA_CHAT_GROUP_ID = "extra_chat_group_id"
        const val EXTRA_CHAT_GROUP_HAS_MANY_GROUP = "extra_chat_group_has_many_group"
        const val EXTRA_CHAT_GROUP_NAME = "extra_chat_group_name"
        const val EXTRA_CHAT_GROUP_IMAGE = "extra_chat_group_image"
        const val EXTRA_CHAT_GROUP_IMAGE_LOCAL = "extra_chat_group_image_local"
        const val EXTRA_CHAT_GROUP_IS_READ_ONLY = "extra_chat_group_is_read_only"
        const val EXTRA_CHAT_GROUP_INFORMATION = "extra_chat_group_information"
        const val EXTRA_CHAT_GROUP_USER_VERIFIED = "extra_chat_group_user_verified"
        const val EXTRA_CHAT_GROUP_JOINED = "extra_chat_group_joined"
        const val EXTRA_CHAT_GROUP_UNREAD_COUNT = "extra_chat_group_unread_count"
        const val EXTRA_CHAT_GROUP_TYPE = "extra_chat_group_typet"
        const val EXTRA_HAS_SHARE_INFO = "extra_has_share_info"

        const val EXTRA_HAS_BILLBOARD = "extra_has_billboard"


        /**
         * Content type tokens passed to AttachmentPopUp and compared in its sendAttachment
         * callback and in onActivityResult.
         */
        const val TEXT_CONTENT_TYPE = "attachment_tex"
        const val CONTACT_CONTENT_TYPE = "attachment_contact"
        const val IMAGE_CONTENT_TYPE = "attachment_image"
        const val VIDEO_CONTENT_TYPE = "attachment_video"
        const val AUDIO_CONTENT_TYPE = "attachment_audio"
        const val GIF_CONTENT_TYPE = "attachment_gif"
        const val FILE_CONTENT_TYPE = "attachment_file"
        const val REPLY_CONTENT_TYPE = "attachment_reply"

        /**
         * Used from camera state
         */
        const val OUTPUT_FILE_CAMERA_STATE_KEY = "camera_output_file"


        const val REQUEST_EDIT_CONTACT = 12


        const val GET_MAP_LOCATION = 8

        const val SEND_MESSAGE_REPLY = 9

        /**
         * Request codes and permission sets. The CAMERA set also holds RECORD_AUDIO because the
         * launcher opens the media sheet only when camera and audio are both granted.
         */
        const val FILE_PERMISSIONS_ALL = 20
        private const val VOICE_PERMISSIONS_ALL = 21
        private const val CAMERA_PERMISSIONS_ALL = 22
        private const val CONTACTS_PERMISSIONS_ALL = 23
        private const val LOCATION_PERMISSIONS_ALL = 23
        /**
         * Public so that code outside this class can request the same storage permissions.
         */
        val FILE_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        private val VOICE_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.RECORD_AUDIO)
        private val CAMERA_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        private val CONTACTS_PERMISSION_ARRAY = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        private val LOCATION_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        const val REPORT_CONTENT_REQUEST_CODE = 97

        const val FILE_PICKER_SELECTION = 6

        // Minimum length for a recording, in milliseconds
        private const val MINIMUM_RECORDING_LENGTH_IN_MILLISECONDS = 1000

        // Request code for starting snapshot taking activity
        const val REQUEST_IMAGE_CAPTURE = 3

        // Request code for starting load image activity
        const val REQUEST_LOAD_IMAGE = 4

        /**
         * Request codes compared in onActivityResult. Video capture uses the literal 1 instead of
         * a named constant.
         */
        const val REQUEST_MEDIA_PREVIEW = 2

        const val REQUEST_ADD_CONTACT = 11

        const val REQUEST_ATTACHMENT_PREVIEW_RESULT = 100

        /**
         * Voice notes are written as AAC ADTS, and getNewVoiceNoteRecordingFilePath names them
         * with a matching ".aac" suffix.
         */
        private const val AUDIO_FORMAT = "aac"
    }

    // Runs before the view exists. It sets the keyboard resize mode, injects all @Inject fields,
    // resolves the bundle and sets the toolbar title.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With adjust resize the window shrinks when the keyboard opens, so the composer stays
        // above it.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        activity = requireActivity()
        // Injection must come before any use of the presenter, settings or helpers; ChatModule
        // gets this fragment as its view.
        DaggerChatComponent.builder()
                .alchemyComponent(App.getInstance().component)
                .alchemyModule(AlchemyModule(requireContext()))
                .chatModule(ChatModule(this))
                .build().inject(this)

        if (activity != null) {
            if (activity?.intent != null) {
                // Prefer the launching intent's extras, fall back to the fragment arguments
                if (arguments == null && activity?.intent?.extras != null) {
                    bundle = activity?.intent?.extras
                } else {
                    bundle = arguments
                }
                if (activity != null && bundle != null) {
                    // The group name is shown as the toolbar title when the host is an
                    // AppCompatActivity with an action bar.
                    val chatGroupTitle = bundle!!.getString("extra_chat_group_name")
                    if (activity != null && (activity as AppCompatActivity).supportActionBar != null) {
                        (activity as AppCompatActivity).supportActionBar?.title = chatGroupTitle
                    }
                }
            }
        }
        // Created here with the fragment so it exists before any touch on the record button.
        rxPermissions = RxPermissions(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container; the fragment manager adds the root itself.
        binding = FragmentChatBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    // Reads the arguments and saved state, loads stored messages and subscribes to chat data.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local copy of the bundle field; the lines below read the same object through
        // this.bundle.
        val bundle = bundle
        if (bundle != null) {
            // Group id, type and read-only flag are read only when the group id key is present.
            if (bundle.containsKey("extra_chat_group_id")) {
                mGroupId = this.bundle!!.getString("extra_chat_group_id")
                mGroupType = this.bundle!!.getString("extra_chat_group_typet")
                mReadOnly = this.bundle!!.getBoolean("extra_chat_group_is_read_only", false)
            }
            // A push launch replaces group id, name and type with the values from the push payload
            // and reads the verified flag from GroupDbCache, looked up with "" when the id is
            // null.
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
                // Outside push launches, the verified flag comes straight from the bundle and
                // defaults to false.
                mUserVerified = this.bundle?.getBoolean("extra_chat_group_user_verified", false) ?: false
            }
            // These keys are read after the push block, so a group name or read-only flag in the
            // bundle overrides the push values.
            if (this.bundle!!.containsKey("extra_chat_group_name"))
                mGroupName = this.bundle!!.getString("extra_chat_group_name")
            if (this.bundle!!.containsKey("extra_chat_group_is_read_only"))
                mReadOnly = this.bundle!!.getBoolean("extra_chat_group_is_read_only", false)
            if (this.bundle!!.containsKey("extra_chat_group_unread_count"))
                mUnreadMessagesCount = this.bundle!!.getInt("extra_chat_group_unread_count", 0)
            // The message id to jump to; null when absent.
            mChatID = this.bundle!!.getString("extra_chat_id")
        }
        fromDate = System.currentTimeMillis()
        // Views and the adapter must exist before the cache load below, because initChatList adds
        // to the adapter and scrolls the list.
        initView()
        // Opening the chat clears the launcher badge and cancels all of this app's notifications.
        ShortcutBadger.removeCount(requireActivity().baseContext)
        (requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Message repository shared by the cache load and the two page observers.
        val groupMessageDto = DbHelper.getInstance().groupMessageRepo()

        // When restored with a pending camera file, only imageFile is restored; this path loads no
        // messages.
        if (savedInstanceState?.getString("camera_output_file") != null) {
            imageFile = File(savedInstanceState.getString("camera_output_file"))
        } else {
            binding!!.activityChatSmoothProgressBar.visibility = View.GONE
            // Signed-out users get the register prompt instead of any load.
            if (mUserAccountInteractor.isUserSignedIn) {

                CoroutineScope(Dispatchers.Main).launch {
                    // The DB read runs on the IO dispatcher and resumes on Main to touch views; it
                    // returns the last viewed date with the cached messages.
                    val (dbDate, dbMessageList) = withContext(Dispatchers.IO) {
                        loadLastViewedTopic(groupMessageDto, this@ChatMessageKtFragment)
                    }
                    // Non-empty cache: its first and last timestamps become the DB window before
                    // any network call.
                    if (dbMessageList.isNotEmpty()) {
                        lastViewedMessageDate = dbDate
                        val dbLastDate = dbMessageList.last().createdAtTimeStamp
                        val dbFromDate = dbMessageList.first().createdAtTimeStamp
                        // load async messages from web
                        if (mGroupType.equals(
                                "ThreadChatGroup", ignoreCase = false
                            )
                        ) {
                            // Thread groups show the cached page, count it in currentOffset and
                            // load older topics from the server from the last shown entry,
                            // starting at page "0".
                            currentOffset++
                            initChatList(dbMessageList)
                            this@ChatMessageKtFragment.dbLastDate = dbLastDate
                            nextPageNo = "0"
                            isLoadingForward = false
                            startLoadingMessagesBackward(
                                getFirstMessage(), nextPageNo!!
                            )
                        } else {
                            // Other groups show the cache and load newer messages from the newest
                            // cached date. dbFromDateBackward starts at the last cached timestamp.
                            initChatList(dbMessageList)
                            this@ChatMessageKtFragment.dbLastDate = dbLastDate
                            this@ChatMessageKtFragment.dbFromDate = dbFromDate
                            dbFromDateBackward = dbLastDate
                            startLoading()
                            nextPageNo = "0"
                            // Push launches go backward from the newest message instead, with a
                            // null anchor, so the server returns the latest page.
                            isLoadingForward = !isFromPushNotification
                            if (isFromPushNotification) {
                                startLoadingMessagesBackward(null, nextPageNo!!)
                            } else startLoadingMessagesForward(getLastMessage(), nextPageNo!!)
                        }
                    } else {
                        // Empty cache: the adapter is still empty, so getFirstMessage returns null
                        // and the backward request has no anchor date.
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
        // Composer rules: read-only groups show the read-only label. In thread groups, only
        // verified members or trusted users see the input; others see neither the input nor the
        // label. Every other group shows the input.
        if (mReadOnly) {
            binding!!.chatSendBtmLayout.visibility = View.GONE
            binding!!.tvChatReadOnly.visibility = View.VISIBLE
        } else if (mGroupType == "ThreadChatGroup") {
            if (!mUserVerified) {
                // In thread groups, a trusted account can still post without the group verified
                // flag.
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
        // Registered on the activity for the three socket message actions; onResume registers the
        // same receiver again.
        intentFilter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED")
        intentFilter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED")
        intentFilter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED")
        // From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // only accepts broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(
                mWebSocketChatMessageReceivedBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireActivity().registerReceiver(
                mWebSocketChatMessageReceivedBroadcastReceiver, intentFilter
            )
        }
        // Any "update_thread" broadcast clears the list and reloads it through refreshChat.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                refreshChat()
            }
        }, IntentFilter("update_thread"))

        // Shared content is applied after initView, because it writes into the composer or opens
        // the attachment popup.
        receiveSimpleData()
        // Lets other screens recount unread messages for this group.
        sendBroadcast(Intent("update_unread_count").putExtra("GROUP_ID", mGroupId))
        // Forward page results: a non-empty page is merged by fetchMessagesInBackground; an empty
        // or null page only stops the loading bar.
        chatsViewModel.chatMessageResponse.observe(viewLifecycleOwner) { response ->
            val chatItemResponseList = response.chatItems
            if (chatItemResponseList != null && chatItemResponseList.isNotEmpty()) {
                CoroutineScope(Dispatchers.Main).launch {
                    fetchMessagesInBackground(groupMessageDto, this@ChatMessageKtFragment, response)
                }
            } else {
                stopLoading()
            }
        }
        // Backward page results are merged by loadOlderChatItems; an empty page stops loading,
        // which also lets the scroll listener try again.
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
        // Any failed request stops loading and maps the HTTP status to an exception, for example
        // to the forbidden or rate limit handling in showErrorMessage.
        chatsViewModel.errorResponse.observe(viewLifecycleOwner) {
            stopLoading()
            showErrorMessage(exceptionFor(it.statusCode, it.message))
        }
        // Results for missing sequence numbers are written to the DB on IO and added to the
        // adapter on Main at the same time; an empty result changes nothing.
        chatsViewModel.chatMessageBySequenceResponse.observe(viewLifecycleOwner) { response ->
            val chatItemResponseList = response.chatItems
            if (chatItemResponseList != null && chatItemResponseList.isNotEmpty()) {
                lifecycleScope.launch(Dispatchers.IO) {
                    addChatItems(response)
                }
                if (mChatAdapter != null) mChatAdapter!!.addAll(
                    response.chatItems, mGroupType.equals("ThreadChatGroup", ignoreCase = false)
                )
            }
        }
    }

    // Takes the last non-header, non-lastread entry in adapter order, converts its createdAt to
    // the request date format, stores it in fetchBackwardFromDate and returns it as the anchor for
    // "Before" requests. It returns null when the adapter is missing or holds only headers.
    private fun getFirstMessage(): String? {
        val mList = mChatAdapter?.chatItems
        val mFilteredList = mList?.filter { it.type != "Header" && it.type != "lastread" }
        if (mFilteredList.isNullOrEmpty()) {
            return null
        }
        // In adapter order the last real message is the one farthest from position 0.
        val firstMessage = mFilteredList.last()
        val lastAdded = DateHelper.getPaginationRequestDateTime(firstMessage.createdAt ?: "")
        fetchBackwardFromDate = lastAdded
        return lastAdded
    }

    // Mirrors getFirstMessage but takes the first real message as the anchor for "After" requests,
    // and stores it in fetchFromDate.
    fun getLastMessage(): String? {
        val mList = mChatAdapter?.chatItems
        val mFilteredList = mList?.filter { it.type != "Header" && it.type != "lastread" }
        if (mFilteredList.isNullOrEmpty()) {
            return null
        }
        val lastMessage = mFilteredList.first()
        val lastAdded = DateHelper.getPaginationRequestDateTime(lastMessage.createdAt ?: "")
        this.fetchFromDate = lastAdded
        return lastAdded
    }


    // Asks for the page after fromDate. Offline, it only stops loading. Unlike the backward load,
    // it does not start the loading bar itself.
    fun startLoadingMessagesForward(fromDate: String?, page: String) {
        if (!NetworkUtils.isOnline(applicationContext)) {
            stopLoading()
            return
        }
        // A null group id is sent as "". The page size is limit and the direction token is
        // "After".
        chatsViewModel.getChatMessagesFromDate(mGroupId ?: "", fromDate, page, false, limit, "After")
    }

    // Starts the loading bar before asking for the page before fromDate, which sets isLoading and
    // so blocks further scroll loads until a result or error arrives.
    private fun startLoadingMessagesBackward(fromDate: String?, page: String) {
        if (!NetworkUtils.isOnline(applicationContext)) {
            stopLoading()
            return
        }
        this.startLoading()
        chatsViewModel.getChatMessagesFromDateBackward(mGroupId ?: "", fromDate, page, false, limit, "Before")
    }

    // Shows cached messages. Callers only pass a non-empty list, because last() throws on an empty
    // one.
    private fun initChatList(dbMessageList: List<ChatItemResponse>) {
        mChatItems.addAll(dbMessageList)
        // The newest cached message's date marks where read messages end. The thread flag tells
        // the adapter how to place items.
        mChatAdapter?.let { adapter ->
            adapter.setLastReadDate(dbMessageList.last().createdAt)
            adapter.addAll(
                messageList = dbMessageList,
                forThreads = mGroupType == "ThreadChatGroup"
            )
        }

        // A requested message id wins over the last viewed position.
        mChatID.let {
            if (!it.isNullOrEmpty()) {
                scrollToChatLocation()
            } else {
                // Without a last viewed date, the list stays at position 0. getLastViewedIndex can
                // also give -1 when nothing older exists.
                var locationIndex = 0
                lastViewedMessageDate?.let {
                    locationIndex = getLastViewedIndex(lastViewDate = it)
                }
                // The scroll is posted so it runs after the adapter's new items are laid out.
                binding!!.recyclerView
                    .post {
                        binding?.recyclerView?.scrollToPosition(locationIndex)
                    }
            }
        }
    }


    // Maps a last viewed date to an adapter position. An exact timestamp match gives the index of
    // the first entry with that timestamp; otherwise it gives the index of the last non-header
    // entry older than the date, or -1. A null or empty date, or no adapter, gives 0.
    fun getLastViewedIndex(lastViewDate: String?): Int {

        if (!lastViewDate.isNullOrEmpty()) {

            // Parsed to epoch millis to compare with createdAtTimeStamp. An unparseable date gives
            // null, which matches nothing.
            val mMilliseconds = DateHelper.getDateFromString(lastViewDate)?.time

            var mCountLoop = 0

            val mList = mChatAdapter?.chatItems

            if (mList != null) {

                // The match test skips headers, but the counting loop below only compares
                // timestamps.
                if (mList.any {
                            it.type != "Header" && it.createdAtTimeStamp == mMilliseconds
                        }) {

                    // Counts entries until the match. For timestamps [500, 400, 300] and a target
                    // of 400, the loop stops after one step and returns 1.
                    for (chatItemResponse in mList
                    ) {
                        if (chatItemResponse.createdAtTimeStamp == mMilliseconds
                        ) {
                            break
                        }
                        mCountLoop += 1
                    }
                } else {
                    // No exact match: use the newest message older than the last viewed date
                    val newIterator = mList.listIterator(mList.size)
                    // Walks backward from the end. For [500, 400, 300] and a target of 350, the
                    // first non-header entry below it is 300 at index 2, and nextIndex() after
                    // previous() is that index.
                    while (newIterator.hasPrevious()) {
                        val currentItem = newIterator.previous()
                        // Both timestamps are forced non-null here, so a real message without a
                        // timestamp or an unparseable date throws at this point.
                        if (currentItem.type != "Header" && currentItem.createdAtTimeStamp!! < mMilliseconds!!) {
                            return newIterator.nextIndex()
                        }
                    }
                    // No entry is older than the date.
                    mCountLoop = -1
                }

            }
            return mCountLoop

        }
        return 0
    }

    // Scrolls to the message whose id equals mChatID, or to position 0 when none matches. It
    // expects the adapter to exist, because the size lookup is forced non-null.
    fun scrollToChatLocation() {
        var mChatLocationIndex = 0
        for (mIndex in 0 until (mChatAdapter?.chatItems?.size!!)) {
            val chatId = mChatAdapter?.chatItems?.get(mIndex)?.id
            if (chatId != null && chatId == mChatID) {
                mChatLocationIndex = mIndex
                break
            }
        }
        // Posted so the jump happens after the pending layout.
        binding!!.recyclerView
            .post {
                binding?.recyclerView?.scrollToPosition(mChatLocationIndex)
            }
    }

    // Handles content forwarded inside the bundle. A bundle "action" of ACTION_SEND either fills
    // the composer with the text, for type "attachment_tex", or opens the attachment popup with
    // "attachmentValue". Without that action, handleShareIntent reads the activity intent instead.
    private fun receiveSimpleData() {
        if (bundle != null) {
            if (bundle?.getString("action") != null && bundle?.getString("action") == Intent.ACTION_SEND) {
                val contentType = bundle?.getString("contentType")
                if (contentType != null) {
                    if (contentType == "attachment_tex") {
                        binding!!.activityChatMessageEditText.setText(bundle?.getString("textMessage"))
                        binding!!.activityChatMessageEditText.isFocusable = true
                    } else {
                        // Attachments without a value are ignored, and the popup gets the fixed
                        // name "filename".
                        val attachmentValue = bundle?.getString("attachmentValue")
                        if (!attachmentValue.isNullOrEmpty()) {
                            val fileName = "filename"
                            showAttachmentTextInput(attachmentValue, contentType, fileName)
                        }
                    }
                }
            } else {
                handleShareIntent()
            }
        }
    }


    // Consumes a share passed on the activity intent. It runs from receiveSimpleData and from
    // every onResume, and removes the marker extra first so the same share is not applied twice.
    private fun handleShareIntent() {
        // The marker "extra_has_share_info" must be present; without it nothing happens.
        if (activity != null && requireActivity().intent.hasExtra("extra_has_share_info")) {
            val intent = requireActivity().intent
            // Removing the marker and EXTRA_TEXT and EXTRA_STREAM before dispatch makes later
            // calls fall through.
            requireActivity().intent.removeExtra("extra_has_share_info")
            removeSharedExtra()
            // Only the first matching extra is used, checked in the order text, image, video,
            // audio, file. Shared text must be non-null, because it is forced.
            when {
                intent.hasExtra("extra_shared_text") -> {
                    val message = requireActivity().intent.getStringExtra("extra_shared_text")
                    setChatMessageText(message!!)
                }

                intent.hasExtra("extra_shared_image") -> {
                    mChatPresenter.processIncomingMedia(sharedKey = "extra_shared_image")
                }


                intent.hasExtra("extra_shared_video") -> {
                    mChatPresenter.processIncomingMedia(sharedKey = "extra_shared_video")
                }

                intent.hasExtra("extra_shared_audio") -> {
                    mChatPresenter.processIncomingMedia(sharedKey = "extra_shared_audio")
                }

                intent.hasExtra("extra_shared_file") -> {
                    processAttachmentFile(Uri.parse(intent.getStringExtra("extra_shared_file")))
                }
            }
        }
    }


    // Orientation changes are only logged; the fragment keeps its state because the change is
    // delivered here.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when {
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE -> {
                Timber.i("Screen rotation: Landscape")
            }
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> {
                Timber.i("Screen rotation: Portrait")
            }
        }
    }


    // The order matters: the record tooltip needs the record button, and initChatRecycler creates
    // the adapter that setupChatAdapter configures. The draft read is asynchronous, so it can
    // finish after the edit text listener below is added.
    private fun initView() {
        setChatToolTip()
        setSenderProfile()
        setDraftMessage()
        setupSmoothProgressBar()
        initChatRecycler()
        setupChatAdapter()
        setupMessageEditText()
        setupRecordingButton()
        setupCancelAnimations()
        setupCameraButton()
        setupAttachButton()
        setupSendButton()
    }

    // Builds the delayed start and stop runnables used by startLoading and stopLoading, and keeps
    // the bar's visibility in step with the drawable's own start and stop callbacks.
    private fun setupSmoothProgressBar() {
        mRunStartLoading = Runnable {
            with(binding!!) { activityChatSmoothProgressBar.progressiveStart() }
        }
        mRunStopLoading = Runnable {
            with(binding!!) {
                activityChatSmoothProgressBar.visibility = View.GONE
                activityChatSmoothProgressBar.progressiveStop()
            }
        }

        // The callbacks set the bar visible on start and gone on stop, whatever the caller set
        // before.
        binding?.activityChatSmoothProgressBar?.let {

            it.setSmoothProgressDrawableCallbacks(object :
                SmoothProgressDrawable.Callbacks {
                override fun onStop() {
                    binding?.activityChatSmoothProgressBar?.visibility = View.GONE
                }

                override fun onStart() {
                    binding?.activityChatSmoothProgressBar?.visibility = View.VISIBLE
                }
            })
        }
    }

    // Connects the adapter's row callbacks to this fragment, gives the presenter the group id and
    // gives the adapter the current user's id from the presenter.
    private fun setupChatAdapter() {
        mChatAdapter?.setChatInteractionInterface(this)
        mChatPresenter.setGroupId(mGroupId)
        mChatAdapter?.setUserId(mChatPresenter.userId)
    }

    // Clears focus so the keyboard does not open by itself, sets the colours and reacts to every
    // text change.
    private fun setupMessageEditText() {
        binding?.activityChatMessageEditText?.clearFocus()
        binding?.activityChatMessageEditText?.setTextColor(resources.getColor(R.color.message_edit_text_color))
        binding?.activityChatMessageEditText?.setHighlightColor(resources.getColor(R.color.edittext_highlight_colour))
        // Only afterTextChanged does work: it switches the buttons and saves the draft.
        binding?.activityChatMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                handleAfterTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    // A non-empty text shows the send button unless it equals the campaign template, ignoring
    // case; empty text shows the attach, camera and record buttons. The draft is saved on every
    // change except the template match, which returns early.
    private fun handleAfterTextChanged(s: Editable?) {
        if (s != null && s.toString().isNotEmpty()) {
            // Without a campaign, the elvis branch shows the send button for any non-empty text.
            mChatCampaign?.let {
                if (!TextUtils.isEmpty(it.messageTemplate) && s.toString()
                        .equals(it.messageTemplate, ignoreCase = true)
                ) {
                    showAttachmentAndAudioButtons()
                    return
                } else {
                    toggleSendButtonVisibility()
                }
            } ?: toggleSendButtonVisibility()
        } else {
            // An empty composer hides send and brings back the media buttons.
            showAttachmentAndAudioButtons()
        }
        // Each change writes the current text, even if unchanged, to the group row.
        updateDraftMessage(s.toString())
    }

    // The default argument reads the composer on the calling thread; only the DB write moves to
    // IO. A null group id writes under "".
    private fun updateDraftMessage(message: String = getChatTextMessage()) {
        lifecycleScope.launch(Dispatchers.IO) {
            DbHelper.getInstance().groupRepo().updateDraftMessage(mGroupId.orEmpty(), message)
        }
    }

    // Typing hides record, camera and attach and shows send, tinted with colorPrimary using
    // SRC_ATOP.
    private fun toggleSendButtonVisibility() {
        binding?.idAndroidButtonRecord?.visibility = View.GONE
        binding?.idCameraChatButton?.visibility = View.GONE
        binding?.attachButton?.visibility = View.GONE
        binding?.activityChatButtonSend?.visibility = View.VISIBLE
        // SRC_ATOP tints the background while keeping its shape and transparency.
        binding?.activityChatButtonSend?.background?.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary),
                BlendModeCompat.SRC_ATOP
            )
    }

    // Makes the record button visible and gives it a new VoiceNoteRecordTouchListener, which
    // handles the press, slide and release.
    private fun setupRecordingButton() {
        binding?.idAndroidButtonRecord?.visibility = View.VISIBLE
        binding?.idAndroidButtonRecord?.isLongClickable = true
        binding?.idAndroidButtonRecord?.isHapticFeedbackEnabled = true
        // stopRecording installs a fresh listener after each recording, which also resets the
        // swipe state kept in the listener.
        binding?.idAndroidButtonRecord?.setOnTouchListener(VoiceNoteRecordTouchListener())
    }

    // Hides the slide-to-cancel hints at once with zero-duration fades, so the press handler can
    // fade them back in, and puts the recording status above the other recorder views.
    private fun setupCancelAnimations() {
        binding?.idCancel1?.animate()?.alpha(0f)?.setDuration(0L)?.start()
        binding?.idCancel2?.animate()?.alpha(0f)?.setDuration(0L)?.start()
        binding?.idCancelText?.animate()?.alpha(0f)?.setDuration(0L)?.start()
        binding?.idPodcastRecorderContainer?.bringChildToFront(binding?.recordingStatus)
    }

    // The camera button hides the keyboard and asks for storage, camera and audio; the media sheet
    // opens from the launcher callback once camera and audio are granted.
    private fun setupCameraButton() {
        binding?.idCameraChatButton?.visibility = View.VISIBLE
        binding?.idCameraChatButton?.setOnClickListener {
            Utils.hideKeyboard(activity)
            // Nothing else opens the sheet, so a denial leaves the sheet closed.
            multiplePermissionLauncher.launch(CAMERA_PERMISSIONS_ARRAY)
        }
    }

    // Builds the attach sheet on each tap. Media is always offered; contact and location only
    // outside thread groups.
    private fun setupAttachButton() {
        binding?.attachButton?.visibility = View.VISIBLE
        binding?.attachButton?.setOnClickListener {
            val activity = activity as AppCompatActivity?
            val builder = ActionsBottomSheetDialog.Builder(activity!!)
            // The add-media action gets this fragment, from which it can request permissions
            // through the shared launcher.
            builder.add(
                getString(R.string.add_media),
                R.drawable.noun_multimedia_icon,
                true,
                addMediaAction(this)
            )
            // Contact and location sharing are not offered in thread chats
            if (!mGroupType.equals("ThreadChatGroup")) {
                // String?.equals accepts a null group type, which counts as a non-thread chat
                // here.
                builder.add(
                    getString(R.string.add_contact),
                    R.drawable.noun_share_contact,
                    true,
                    addContactAction(this)
                )
                builder.add(
                    getString(R.string.add_location),
                    R.drawable.location,
                    true,
                    addLocationAction(this)
                )
            }
            // The sheet is rebuilt on every tap, so the list always matches the current group
            // type.
            builder.show()
        }
    }

    // Send starts invisible but keeps its space; toggleSendButtonVisibility shows it once text is
    // typed. A tap runs submitChat.
    private fun setupSendButton() {
        binding?.activityChatButtonSend?.visibility = View.INVISIBLE
        binding!!.activityChatButtonSend.setOnClickListener { submitChat() }
    }

    // Shows the signed-in user's avatar next to the composer: the profile image if there is a URL,
    // otherwise a text avatar from the full name. With no user, nothing is drawn.
    private fun setSenderProfile() {
        val user = mUserAccountInteractor.user ?: return
        val profileHelper = ProfileHelper(
            binding?.avatarImageView, binding?.avatarTextView
        )
        if (!TextUtils.isEmpty(user.profileImageUrl)) {
            profileHelper.setAvatarForImage(
                user.profileImageUrl,
                context, binding?.profileAvatarLoadingIndicator
            )
        } else {
            profileHelper.setAvatarForText(user.fullName, context, true)
        }
    }

    private fun setDraftMessage() {
        // Tied to lifecycleScope, so the read is cancelled with the fragment.
        lifecycleScope.launch {
            val draftMessage = withContext(Dispatchers.IO) {
                draftMessage(this@ChatMessageKtFragment)
            }
            // If the binding is null by the time the read finishes, the draft is not shown; nor is
            // it put over text that came in meanwhile (shared-in text).
            binding?.activityChatMessageEditText?.takeIf { it.text.isNullOrEmpty() }?.setText(draftMessage)
        }
    }


    // Non-thread groups use a reversed layout, so position 0 is the newest message at the bottom
    // and scrolling up moves to older ones. Thread groups list from the top.
    private fun initChatRecycler() {
        val mLayoutManager = LinearLayoutManager(context)
        if (mGroupType !="ThreadChatGroup")
            mLayoutManager.reverseLayout = true
        binding!!.recyclerView.layoutManager = mLayoutManager
        val chatItems: ArrayList<ChatItemResponse> = ArrayList()
        // The adapter starts with an empty list. Cached and network messages are added later
        // through addAll and the add methods.
        mChatAdapter = ChatAdapterK(chatItems, requireActivity())
        mChatAdapter!!.setPodcastPlayPauseClickListener(this)
        // One scroll listener below handles gap fetching, paging, the unread floater and the
        // scroll-down button.
        binding!!.recyclerView.adapter = mChatAdapter

        // Add a scroll listener to recyclerView
        binding!!.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            //region :: GET CURRENTLY VISIBLE ITEMS
            /**
             * Callback method to be invoked when the RecyclerView has been scrolled. This will be
             * called after the scroll has completed.
             *
             *
             * This callback will also be called if visible item range changes after a layout
             * calculation. In that case, dx and dy will be 0.
             *
             * @param recyclerView The RecyclerView which scrolled.
             * @param dx The amount of horizontal scroll.
             * @param dy The amount of vertical scroll.
             */
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Runs after each scroll and after layouts that change the visible range, where dx
                // and dy are 0, so the paging checks below need real movement in dy.
                val layoutManager =
                    recyclerView.layoutManager as LinearLayoutManager?

                if (layoutManager != null) {
                    // Number of adapter rows; reaching the last one is the paging trigger.
                    val totalItems = layoutManager.itemCount

                    // Get the position of the last visible item
                    lastCompletelyVisibleItemPosition =
                        layoutManager.findLastVisibleItemPosition()
                    // Now you have the first and last visible positions
                    firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    // childCount counts the laid-out row views, so the range covers the first
                    // visible row and the rows after it.
                    val visibleItemCount = mLayoutManager.childCount
                    // Positions from the first visible row for as many rows as are laid out; a
                    // position past the list end gives no sequence number.
                    val visiblePositions =
                        firstVisibleItemPosition until firstVisibleItemPosition + visibleItemCount

                    // Retrieve sequence numbers from adapter data
                    val visibleSequenceNumbers: List<Int> =
                        visiblePositions.mapNotNull { position ->
                            mChatAdapter?.chatItems?.getOrNull(position)?.sequenceNumber
                        }

                    // Finds gaps between the lowest and highest visible sequence numbers. For
                    // visible [41, 42, 45], the loop collects [43, 44].
                    if (visibleSequenceNumbers.isNotEmpty()) {
                        // Determine the full range of sequence numbers
                        val minSequence = visibleSequenceNumbers.minOrNull() ?: return
                        val maxSequence = visibleSequenceNumbers.maxOrNull() ?: return

                        // Identify missing sequence numbers
                        val missingSequences: MutableList<Int> = mutableListOf()
                        // Every whole number in the range that is not shown counts as missing;
                        // duplicates in the visible list do not change the result.
                        for (i in minSequence..maxSequence) {
                            if (i !in visibleSequenceNumbers) {
                                missingSequences.add(i)
                            }
                        }
                        // Launched on IO for every scroll callback that has sequence numbers, even
                        // when nothing is missing.
                        CoroutineScope(Dispatchers.IO).launch {
                            fetchMissingMessages(this@ChatMessageKtFragment, missingSequences)
                        }
                    }



                    // Non-thread paging: scrolling up (dy < 0) moves toward older messages in the
                    // reversed layout.
                    if (!mGroupType.equals("ThreadChatGroup")){
                    // Load older messages when the end of the list is reached
                    if (NetworkUtils.isOnline(getApplicationContext())){
                        // Online, with no load running and a next page token, reaching the final
                        // row asks for the page before the oldest shown message. Push launches
                        // never page from here.
                        if (dy < 0&& !isLoading && !TextUtils.isEmpty(nextPageNo)) {
                            // The page argument is always "0" here; the anchor date picks the
                            // window.
                            if (lastCompletelyVisibleItemPosition + 1 >= totalItems&& !isFromPushNotification) {
                                startLoadingMessagesBackward(getFirstMessage(), "0")
                            }
                        }
                    } else {

                        // Offline, more cached rows are read only when the last visible row is the
                        // last cached message, which is matched by its timestamp against
                        // dbLastDate.
                        if (dy < 0&& !isLoading) {
                            if (lastCompletelyVisibleItemPosition + 1 >= totalItems)
                                // get(lastCompletelyVisibleItemPosition) is list indexing; -1 or
                                // an index past the end throws.
                                if (mChatAdapter != null && mChatAdapter?.chatItems?.get(lastCompletelyVisibleItemPosition)?.createdAtTimeStamp == dbLastDate)
                                    loadOfflineDBMessages()
                        }
                    }}
                    else{ // thread message
                        // Thread paging runs the other way: scrolling down (dy > 0) to the last
                        // row.
                        if (NetworkUtils.isOnline(getApplicationContext())) {
                            if (dy > 0 && !isLoading) {
                                // Needs a non-empty nextPageNo; the presenter gets that token and
                                // the result is expected through setPaginationValues and
                                // setChatItemList.
                                if (lastCompletelyVisibleItemPosition + 1 >= totalItems&&  !TextUtils.isEmpty(nextPageNo)) {
                                        mChatPresenter.fetchChatMessages(
                                            nextPageNo,
                                            isNewDayLoaded = false,
                                            isFromMessageUpdate = nextPageNo != "" && mGroupType != null && mGroupType == "OneOnOne"

                                        )
                                        // Records the requested page, which shouldFetchNextPage
                                        // compares against the next one.
                                        previousPageNo = nextPageNo
                                    }
                                }
                        } else {
                            // Offline threads read the next cached rows when the last visible row
                            // is the last cached one.
                            if (dy > 0 && !isLoading) {
                                if (lastCompletelyVisibleItemPosition + 1 >= totalItems) {
                                    if (mChatAdapter != null && mChatAdapter?.chatItems?.get(lastCompletelyVisibleItemPosition)?.createdAtTimeStamp == dbLastDate)
                                        loadOfflineDBThreadMessages()
                                }
                            }
                        }
                        }
                    //endregion

                    if (!floaterDismissed && lastCompletelyVisibleItemPosition < mUnreadMessagesCount&& !mGroupType.equals("ThreadChatGroup")) {
                        // Shown for non-thread chats while the last visible row is below the
                        // unread count. For 5 unread with row 3 as the last visible, it appears.
                        showUnreadFloater()
                    }
                    // Once the last visible row reaches the unread count, for example 5 of 5, the
                    // floater fades out. floaterDismissed then stays true, so it never comes back
                    // in this fragment.
                    if (lastCompletelyVisibleItemPosition >= 0 && lastCompletelyVisibleItemPosition >= mUnreadMessagesCount && !floaterDismissed&& !mGroupType.equals("ThreadChatGroup")) {
                        dismissUnreadFloater()
                    }
                    // The scroll-down button appears once the first visible row is not position 0
                    // and hides again at position 0.
                    if (firstVisibleItemPosition > 0 && !isShowingScrollDown) {
                        binding?.fabScrollDown?.visibility = View.VISIBLE
                    }
                    if (firstVisibleItemPosition <= 0 && !isShowingScrollDown) {
                        isShowingScrollDown = false
                        binding?.fabScrollDown?.visibility = View.INVISIBLE
                    }
                }
            }

            // Reaching the bottom with the list at rest hides the new message button, since the
            // new message is now in view.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Check if scrolled to bottom and new messages FAB is visible
                if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only an already visible button is hidden; nothing else changes.
                    if (binding?.fabNewIncoming?.visibility == View.VISIBLE) {
                        binding?.fabNewIncoming?.visibility = View.GONE
                    }
                }
            }
        })

        // Set up click listener for fabScrollDown
        binding?.fabScrollDown?.setOnClickListener {
            // Scroll to the end of the recycler view
            binding?.recyclerView?.scrollToPosition(0)
            // Hide the button after clicking
            binding?.fabScrollDown?.visibility = View.GONE

        }

    }

    // Asks the server for the given sequence numbers when online and the string is non-empty. The
    // result arrives in the chatMessageBySequenceResponse observer.
    fun fetchMessageForSequenceNumber(missingSequenceNumber: String) {
        if (NetworkUtils.isOnline(getApplicationContext()))
            if (missingSequenceNumber.length > 0)
                chatsViewModel.getChatMessagesBySequenceNumbers(mGroupId ?: "", missingSequenceNumber)

    }

    // Reads the next limit cached messages from dbLastDate on IO and passes them to
    // appendOfflineMessages on Main. startLoading first blocks further scroll loads.
    private fun loadOfflineDBMessages() {
        startLoading()
        CoroutineScope(Dispatchers.IO).launch {
            // The second argument is passed as an empty string.
            val messages = DbHelper.getInstance().groupMessageRepo().getThreadMessageFromDate(
                mGroupId ?: "",
                "",
                limit,
                dbLastDate
            )
            // Switches back to Main because appending changes the adapter and views.
            withContext(Dispatchers.Main) {
                appendOfflineMessages(this@ChatMessageKtFragment, messages)
            }
        }

    }

    // Reads the next cached thread topics with offset currentOffset * limit; with offset 1 and
    // limit 20, it starts at row 20.
    private fun loadOfflineDBThreadMessages() {
        startLoading()
        CoroutineScope(Dispatchers.IO).launch {
            val messages =
                DbHelper.getInstance().groupMessageRepo().getThreadTopic(
                    mGroupId?: "",
                    "",

                    limit ,
                    currentOffset * limit
                )
            withContext(Dispatchers.Main) {
                appendOfflineThreadMessages(this@ChatMessageKtFragment, messages)
            }
        }
    }



    // Full reload: clears both lists and the DB window, resets paging to "0" and loads backward.
    // Because the adapter is cleared first, getFirstMessage returns null, so the request has no
    // anchor date.
    override fun refreshChat() {
        mChatItems.clear()
        mChatAdapter!!.clearChatItems()
        dbFromDate = 0
        dbFromDateBackward = 0
        nextPageNo = "0"
        isLoadingForward = false
        startLoadingMessagesBackward(getFirstMessage(), nextPageNo!!)
    }

    // True when a new page differs from the last one asked for (ignoring case), nothing is
    // loading, the last visible row is within four of the end and a next page exists. For 40 rows,
    // position 36 qualifies because 36 + 4 >= 40.
    private fun shouldFetchNextPage(totalItemCount: Int, lastCompletelyVisibleItemPosition: Int): Boolean {
        return !previousPageNo.equals(nextPageNo, ignoreCase = true) &&
                !isLoading && lastCompletelyVisibleItemPosition + 4 >= totalItemCount &&
                !TextUtils.isEmpty(nextPageNo)
    }

    // Shows the last-read banner once. Its text depends on isLoadingForward, and tapping it
    // dismisses it.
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
            // The listener is set only while the banner is being shown.
            binding?.unreadFloatingIndicator?.root?.setOnClickListener {
                dismissUnreadFloater()
            }
        }
    }

    private fun dismissUnreadFloater() {
        // The flag is set first, so the banner is never shown again even if it was not visible.
        floaterDismissed = true
        if (binding?.unreadFloatingIndicator?.root?.visibility == View.VISIBLE) {
            val animFadeOut: Animation =
                AnimationUtils.loadAnimation(
                    requireActivity().applicationContext,
                    R.anim.fade_out
                )
            // The view is set to GONE only when the fade ends, so the fade stays visible until
            // then.
            animFadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    binding?.unreadFloatingIndicator?.root?.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            binding?.unreadFloatingIndicator?.root?.startAnimation(animFadeOut)
        }
    }

    // Builds and shows the long-press sheet for a message: user options in one list and, when
    // allowed, admin options in a second. A trust-deleted message opens nothing. A removed message
    // gets no user options, but the sheet still opens and admin options can still apply.
    override fun initMessageOptions(chatItemResponse: ChatItemResponse) {
        if (chatItemResponse.trustDeleted)
            return
        val messageOptions: MutableList<MessageOption> = ArrayList()
        val adminOptions: MutableList<MessageOption>
        var attachment: Attachment? = null
        // For example, a delivered inbound text from an untrusted sender without attachments, in a
        // writable non-thread chat, gives REPLY, STAR, FORWARD, COPY_TEXT, REPORT, BLOCK_USER and
        // REPORT_USER.
        if (!chatItemResponse.contentRemoved) {
            // Only the user's own messages can be deleted.
            if (chatItemResponse.direction == ChatDirection.OUTBOUND) {
                messageOptions.add(MessageOption.DELETE)
            }
            // Reply, star and forward or save/share are offered only for messages the server has,
            // with status delivered or pending.
            if (chatItemResponse.status.lowercase() == "delivered" || chatItemResponse.status.lowercase() == "pending") {
                // Replies are not offered in read-only chats or thread groups.
                if (!mReadOnly && chatItemResponse.groupType != "ThreadChatGroup")
                    messageOptions.add(MessageOption.REPLY)
                if (chatItemResponse.isStarred)
                    messageOptions.add(MessageOption.UNSTAR)
                else
                    messageOptions.add(MessageOption.STAR)
                // Messages without attachments can be forwarded; messages with attachments get
                // save and share options instead.
                if (chatItemResponse.attachments.isEmpty()) {
                    messageOptions.add(MessageOption.FORWARD)
                } else {
                    // Only the first attachment decides the options. Types other than the five
                    // listed, such as location or contact cards, get neither save nor share.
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
                        else -> {}
                    }
                }
            }
            // Copy is offered for any non-empty text, whatever the status.
            if (!TextUtils.isEmpty(chatItemResponse.message)) {
                messageOptions.add(MessageOption.COPY_TEXT)
            }
            // Inbound messages can be reported. The sender can be reported either way, but blocked
            // only if not trusted.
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
        // The sheet is shown here, before its option lists get their adapters.
        val bottomSheetView = bottomSheetBinding.root
        setupOptionsBottomSheetDialog(bottomSheetView)
        // Reactions appear only on delivered or pending messages that were not removed.
        if (chatItemResponse.status.lowercase() == "delivered" || chatItemResponse.status.lowercase() == "pending") {
            if (!chatItemResponse.contentRemoved) {
                setupOptionsBottomSheetReactions(bottomSheetBinding, chatItemResponse)
            }
        }

        // Each pick first closes the sheet and then runs the matching action on the captured
        // message.
        val messageOptionAdapter = MessageOptionAdapter(messageOptions, { option: MessageOption? ->
            bottomSheetDialog!!.dismiss()
            when (option) {
                MessageOption.COPY_TEXT -> copyText(chatItemResponse.message)
                MessageOption.FORWARD -> {
                    // Forwarding needs text; the message is passed trimmed with its group id as
                    // the parent.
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
                // The reply popup opens and the sheet, already dismissed above, is dismissed
                // again.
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
                // Every save and share option uses the first attachment captured above; share only
                // differs in opening the share sheet after download.
                MessageOption.SAVE_IMAGE, MessageOption.SAVE_VIDEO, MessageOption.SAVE_GIF,
                MessageOption.SAVE_AUDIO, MessageOption.SAVE_FILE -> {
                    saveAttachment(attachment, shareOnSuccess = false)
                }
                MessageOption.SHARE_FILE, MessageOption.SHARE_IMAGE, MessageOption.SHARE_VIDEO,
                MessageOption.SHARE_AUDIO, MessageOption.SHARE_GIF -> {
                    saveAttachment(attachment, shareOnSuccess = true)
                }
                else -> {
                    // Options without a case only show the please-wait toast.
                    showToast(R.string.please_wait);
                }
            }
        })
        // Admin options follow. A return below leaves the user options in place and only hides the
        // admin section.
        bottomSheetBinding.optionsListView.adapter = messageOptionAdapter

        // Setup Admin Options
        var showAdminOptions = false
        // Admin options need a delivered or pending message and either a verified member or a
        // trusted application user.
        if ((chatItemResponse.status.lowercase() == "delivered" || chatItemResponse.status.lowercase() == "pending")) {
            if (mUserVerified || (mSettingsHelper.applicationUser != null && mSettingsHelper.applicationUser?.trusted == true)) {
                showAdminOptions = true
            }
        }
        // Without those rights, the admin title and list are hidden.
        if (!showAdminOptions) {
            bottomSheetBinding.tvAdminActions.visibility = View.GONE
            bottomSheetBinding.adminOptionsListView.visibility = View.GONE
            return
        }

        adminOptions = ArrayList<MessageOption>()
        // Marking as a notice is only for trusted application users, and only for non-removed
        // messages with text.
        if(!chatItemResponse.contentRemoved && mSettingsHelper.applicationUser != null && mSettingsHelper.applicationUser?.trusted == true) {
            if(!TextUtils.isEmpty(chatItemResponse.message))
                adminOptions.add((MessageOption.MARK_AS_NOTICE))
        }
        // Any inbound message can be removed; an outbound one only once its content is already
        // removed.
        if (chatItemResponse.direction == ChatDirection.INBOUND) {
            adminOptions.add((MessageOption.REMOVE_MESSAGE))
        } else if (chatItemResponse.direction == ChatDirection.OUTBOUND) {
            // An outbound message whose content was not removed gets no remove option here; the
            // user's own DELETE covers it.
            if (chatItemResponse.contentRemoved)
                adminOptions.add((MessageOption.REMOVE_MESSAGE))
        }

        // Pin and lock toggles apply only to non-removed thread messages, and the label follows
        // the current state.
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

        // An empty admin list hides its section, so no empty title is shown.
        if (adminOptions.isEmpty()) {
            bottomSheetBinding.tvAdminActions.visibility = View.GONE
            bottomSheetBinding.adminOptionsListView.visibility = View.GONE
            return
        } else {
            bottomSheetBinding.tvAdminActions.visibility = View.VISIBLE
            bottomSheetBinding.adminOptionsListView.visibility = View.VISIBLE
        }

        // Each admin pick closes the sheet and asks for confirmation, except the notice, which
        // opens the notice composer with the message text.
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

        // Setting the adapter fills the admin list in the sheet that is already open.
        bottomSheetBinding.adminOptionsListView.adapter = adminOptionAdapter
    }

    /**
     * Save attachment.
     * @param shareOnSuccess `true` if file should be shown in share sheet once download is complete.
     */
    private fun saveAttachment(attachment: Attachment?, shareOnSuccess: Boolean) {
        // Without write storage permission, the save is asked again through requestPermission and
        // this same call is retried from its callback.
        if (!PermissionUtils.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                saveAttachment(attachment, shareOnSuccess)
            }
            return
        }

        // The progress dialog's cancel button cancels the download for this attachment.
        val dialog = ProgressBottomSheetDialog.newBuilder(activity)
            .setTitle(R.string.downloading)
            .setMessage(if (shareOnSuccess) R.string.share_file_available_after_download else R.string.download_in_progress)
            .setOnClickCancelButtonClickListener { ChatAttachmentSaver.cancel(attachment) }
            .build()

        // The listener gets the dialog and the share flag, so it can close the dialog and
        // optionally open the share sheet.
        ChatAttachmentSaver.save(
            applicationContext,
            attachment,
            SaveAttachmentListener(dialog, this, shareOnSuccess)
        )
    }

    // Called with the fetched profile of the member whose sheet is open; fills the field list.
    override fun setChatUserProfile(chatUserProfile: ChatUserProfile) {
        addProfileFields(chatUserProfile)
    }

    // Builds and shows the member sheet for a long-pressed username, then fetches the full
    // profile; the reply fills the fields through setChatUserProfile.
    private fun initProfileBottomSheet(chatSenderResponse: ChatSenderResponse){

        // A new binding for every long press, so fields of an earlier member are not reused.
        userProfileSheet = LayoutBottomSheetUserProfileBinding.inflate(LayoutInflater.from(context))
        userProfileSheet?.profileUsernameTextView?.text = userProfileUsername

        userProfileSheet?.profileUsernameTextView?.visibility = View.VISIBLE

        // Trusted senders show the trusted icon and cannot be blocked.
        if (chatSenderResponse.trustedSender) {
            userProfileSheet?.profileTrustedIconImageView?.visibility = View.VISIBLE
            userProfileSheet?.blockMemberButton?.visibility = View.GONE
        } else {
            userProfileSheet?.blockMemberButton?.visibility = View.VISIBLE
            // Blocking closes the sheet and asks the presenter to block the sender's id.
            userProfileSheet?.blockMemberButton?.setOnClickListener {
                bottomSheetDialog?.dismiss()
                mChatPresenter.blockUser(chatSenderResponse.id)
            }
        }

        // Reporting closes the sheet and opens the report dialog for this sender; the result
        // reference or failure message is shown in a snackbar.
        userProfileSheet?.reportMemberButton?.setOnClickListener {
            bottomSheetDialog?.dismiss()

            ReportContentDialog(requireContext(), userSender = chatSenderResponse, listener = object:
                ReportContentDialog.DialogListener {
                override fun onSubmitButtonClicked(reason: String) {
                    mChatPresenter.reportUser(chatSenderResponse.id, reason)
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

        // Uses the medium profile image when it has a URL; otherwise a text avatar from the
        // username.
        ProfileHelper(userProfileSheet?.avatarImageView, userProfileSheet!!.avatarTextView).apply {
            if (!TextUtils.isEmpty(chatSenderResponse.profileImage.medium)){
                setAvatarForProfileImage(chatSenderResponse.profileImage.medium, context, userProfileSheet!!.profileAvatarLoadingIndicator)
            }else{
                setAvatarForText(chatSenderResponse.username, context, true)
            }
        }

        // Shows the sheet before the profile request, so the fields fill in later.
        setupOptionsBottomSheetDialog(userProfileSheet!!.root)

        mChatPresenter.fetchChatUserProfile(chatSenderResponse.id)
    }

    // Creates and shows a new bottom sheet only while the fragment is added and the activity is
    // not finishing; otherwise bottomSheetDialog keeps its previous value.
    private fun setupOptionsBottomSheetDialog(contentView: View) {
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

        // Reaction codes in "U+" notation. The order here is the order on screen.
        val reactionsIconsList = mutableListOf("U+1F44D","U+2764",  "U+1F602", "U+1F632", "U+1F622", "U+1F620")

        // With the tenant setting on, a seventh reaction is inserted at index 1, second in the
        // row.
        if (TenantConfig.getHasDislikeReaction()) {
            reactionsIconsList.add(1, "U+1F44E")
        }

        val options = mutableListOf<ReactionOption>()

        // The reaction equal to the user's current reaction, ignoring case, is marked selected.
        for (icon in reactionsIconsList) {
            val isSelected = icon.equals(chatItemResponse.userReaction, ignoreCase = true)
            options.add(ReactionOption(icon, isSelected))
        }

        val reactionAdapter = ReactionAdapterK(options, chatItemResponse)
        // The span count equals the number of reactions, so all of them sit in one row.
        binding.reactionsListView.layoutManager = GridLayoutManager(activity, reactionsIconsList.size)
        binding.reactionsListView.adapter = reactionAdapter

        // The layout listener gets the sheet binding and this fragment when the reaction list is
        // laid out.
        binding.reactionsListView.viewTreeObserver.addOnGlobalLayoutListener(
            ReactionLayoutListener(binding, this))
        // A pick comes back to onReactionSelected.
        reactionAdapter.setReactionListener(this)
    }

    // Fills the member sheet with profile fields. It prepends a "Full Name" field when the full
    // name differs from the shown username (ignoring case) and reformats every "Date" field to "dd
    // MMM yyyy". An empty key list hides the field list.
    private fun addProfileFields(chatUserProfile: ChatUserProfile) {

        // A reply that arrives when no sheet was built is ignored.
        if (userProfileSheet != null){
            if (chatUserProfile.profileKeys.size > 0) {
                userProfileSheet!!.profileFieldsRecyclerView.visibility = View.VISIBLE
                val fields = mutableListOf<ProfileKey>()

                // The full name only appears when it adds something beyond the username already in
                // the header.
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

                // Date values shorter than 12 characters are read as "yyyy/MM/dd" and longer ones
                // as "yyyy-MM-dd". For example, "1990/04/05" becomes "05 Apr 1990" with an English
                // default locale.
                for (i in 0 until fields.size) {
                    if (fields[i].fieldtype.equals("Date", ignoreCase = true)) {

                        val dateValue = fields[i].value
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                        val dateFormatSlash = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                        val newDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                        val myDate: Date? = try {
                            // SimpleDateFormat.parse(String) reads from the start and ignores
                            // trailing text, so "1990-04-05T00:00:00" parses as its date part.
                            if (dateValue.length < 12) {
                                dateFormatSlash.parse(dateValue)
                            } else {
                                dateFormat.parse(dateValue)
                            }
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            null
                        }

                        // An unparseable value is left as it was.
                        if (myDate != null) {
                            fields[i].value = newDateFormat.format(myDate)
                        }
                    }
                }

                // Each call adds another divider decoration; a fresh sheet per long press keeps
                // this to one.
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

    // Confirms deletion of the user's own message. Messages the server has (delivered or pending)
    // are deleted through the presenter; others, such as loading or failed ones, are only removed
    // locally by deleteMessage.
    private fun showDeleteMessageDialog(deleteItem: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(R.string.delete_message_title)
            .setMessage(R.string.delete_message_body)
            .setPositiveButton(R.string.yes) {
                if (deleteItem.status.lowercase() == "delivered" || deleteItem.status.lowercase() == "pending") {
                    mChatPresenter.deleteMessage(deleteItem)
                } else
                    deleteMessage(deleteItem)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    // Admin removal always goes through the presenter, whatever the status.
    private fun showRemoveMessageDialog(deleteItem: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(R.string.remove_message_title)
            .setMessage(R.string.remove_message_body)
            .setPositiveButton(R.string.yes) {
                mChatPresenter.deleteMessage(deleteItem)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    // The title and body follow the current pin state; the presenter does the change, and
    // pinMessage then flips the local flag.
    private fun showPinMessageDialog(pinItem: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(if (pinItem.isPinned) R.string.unpin_message_title else R.string.pin_message_title)
            .setMessage(if (pinItem.isPinned) R.string.unpin_message_body else R.string.pin_message_body)
            .setPositiveButton(R.string.yes) {
                mChatPresenter.pinMessage(pinItem)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    // The same pattern for lock and unlock; lockMessage flips the local flag afterwards.
    private fun showLockUnlockMessageDialog(item: ChatItemResponse) {
        CustomDialog.newBuilder(activity)
            .setTitle(if (item.isLocked) R.string.unlock_message_title else R.string.lock_message_title)
            .setMessage(if (item.isLocked) R.string.unlock_message_body else R.string.lock_message_body)
            .setPositiveButton(R.string.yes) {
                mChatPresenter.lockMessage(item)
            }
            .setNegativeButton(R.string.no) {
                it.dismiss()
            }
            .show()
    }

    // Send becomes INVISIBLE, not GONE, so the row keeps its layout while the media buttons
    // return.
    private fun showAttachmentAndAudioButtons() {
        binding?.activityChatButtonSend?.visibility = View.INVISIBLE
        binding?.idAndroidButtonRecord?.visibility = View.VISIBLE
        binding?.idCameraChatButton?.visibility = View.VISIBLE
        binding?.attachButton?.visibility = View.VISIBLE
    }

    // Copies the text as a plain text clip labelled with the app name and confirms it with a
    // toast.
    private fun copyText(content: String?) {
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), content))
        Toast.makeText(getApplicationContext(), R.string.toast_copied_to_clipboard, Toast.LENGTH_SHORT).show()
    }

    // Builds the record tooltip once, anchored left of the record button inside the composer. It
    // is shown after a too-short recording and dismissed on the next press.
    private fun setChatToolTip() {
        mToolTipsManager = ToolTipsManager()
        mTipBuilder = ToolTip.Builder(requireActivity(), binding!!.idAndroidButtonRecord, binding!!.chatSendBtmLayout, getString(R.string.record_tooltip), ToolTip.POSITION_LEFT_TO)
        mTipBuilder!!.setAlign(ToolTip.ALIGN_LEFT)
        mTipBuilder!!.setGravity(ToolTip.GRAVITY_LEFT)
        mTipBuilder!!.setBackgroundColor(getColor(R.color.tool_tip_color_background))
    }

    // Puts the record button back after a recording: a short vibration, scale back to 1 over 250
    // ms and a bouncing slide back to x offset 0. The cancel hints vanish at once, and the
    // composer fades in after a 200 ms delay.
    private fun snapButtonToHome(buttonView: View) {
        vibrate()
        // Cancels any running slide so the return animations start from the current state.
        buttonView.animate().cancel()
        buttonView.animate().scaleX(1F).setDuration(250).start()
        buttonView.animate().scaleY(1F).setDuration(250).start()
        buttonView.animate().translationX(0f).setDuration(150).setInterpolator(BounceInterpolator()).start()
        binding!!.idRecordingCancelChevron.animate().alpha(0F).translationX(0f).setDuration(150).start()
        // The hints are hidden with zero-duration fades, matching setupCancelAnimations.
        binding!!.idCancel1.animate().alpha(0F).setDuration(0).start()
        binding!!.idCancel2.animate().alpha(0F).setDuration(0).start()
        binding!!.idCancelText.animate().alpha(0F).setDuration(0).start()
        binding!!.activityChatMessageEditText.animate().alpha(0F).setDuration(0).start()
        // After 200 ms the recorder hides and the editor, camera and attach buttons come back; the
        // editor fades from 0 to 1 over 100 ms.
        binding!!.idPodcastRecorderContainer.postDelayed({
            binding!!.idPodcastRecorderContainer.visibility = View.GONE
            binding!!.activityChatMessageEditText.visibility = View.VISIBLE
            binding!!.idCameraChatButton.visibility = View.VISIBLE
            binding!!.attachButton.visibility = View.VISIBLE
            binding!!.activityChatMessageEditText.animate().alpha(1F).setDuration(100).start()
        }, 200)
    }

    // The toolbar's home arrow opens HomeActivity and consumes the event.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            goHome()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Sends the typed text only when it is valid, the device is online and a socket is bound and
    // connected. Each failed check shows a toast and leaves the text in place for a retry.
    private fun submitChat() {
        if (mChatPresenter.isChatMessageValid(binding!!.activityChatMessageEditText.text.toString().trim())) {
            if (NetworkUtils.isOnline(applicationContext)) {
                // No bound service means no way to send, whatever the network state.
                if (mWebSocketService != null) {
                    // A disconnected socket starts a reconnect; the user has to tap send again.
                    if (mWebSocketService!!.isSocketConnected()) {
                        // Each request gets a new random UUID as its tracking id, used again if
                        // the message is resent.
                        val chatRequest = SendChatRequest(
                            binding!!.activityChatMessageEditText.text.toString().trim(), mGroupId, UUID.randomUUID().toString())
                        // The input is cleared before sending, which also saves an empty draft.
                        clearInput()
                        sendChat(chatRequest)
                    } else {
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
        // The temporary entry's id is the current time in millis; sendChat and the attachment
        // senders pass this id to the presenter so it can find the entry later.
        val chatItemResponse = ChatItemResponse()
        chatItemResponse.isFromBlockMember = false
        chatItemResponse.id = System.currentTimeMillis().toString()
        chatItemResponse.replyCount = 0
        chatItemResponse.isPinned = false
        chatItemResponse.groupName = mGroupName
        chatItemResponse.groupType = mGroupType
        chatItemResponse.groupId = chatRequest?.groupId
        chatItemResponse.message = chatRequest?.message
        chatItemResponse.type = "Message"
        // Status "Loading" marks the entry as not yet confirmed. Delete on such an entry only
        // removes it locally.
        chatItemResponse.status = "Loading"
        chatItemResponse.setDirection("Outbound")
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
        chatItemResponse.attachments=listOf<Attachment?>()
        chatItemResponse.setReactionList(emptyList())
        chatItemResponse.setUserReaction("")
        chatItemResponse.trustDeleted=false

        // The sender is filled from the stored application user, using the single profile image
        // URL for every size; with no stored user, the sender stays unset.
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
        // The attachment's value doubles as the local file path, so the row can show local media
        // before upload.
        if (attachment != null) {
            chatItemResponse.attachments=listOf(attachment)
            chatItemResponse.localFilePath = attachment.messageAttachmentValue
        }

        // Thread entries go to their sorted position by pin state and time. The list scrolls there
        // for outbound entries, which is every entry made here, since the direction is set to
        // outbound above.
        if (chatItemResponse.groupType.equals("ThreadChatGroup")) {
            val insertionIndex = findInsertionIndex(mChatItems, chatItemResponse);
            mChatAdapter!!.addTopicItem(chatItemResponse,insertionIndex)
            if(chatItemResponse.getDirection() === ChatDirection.OUTBOUND)
            binding!!.recyclerView.smoothScrollToPosition(insertionIndex);
            MessageDbCache.getInstance().add(chatItemResponse)
        } else {
            // Other chats make sure a "Today" header exists before adding, then scroll to position
            // 0 where the newest message sits.
            checkHeaders()
            mChatAdapter!!.addItem(chatItemResponse)

            // The entry is also stored in the message cache, so it survives a reload while
            // pending.
            MessageDbCache.getInstance().add(chatItemResponse)
            if (chatItemResponse.getDirection() === ChatDirection.OUTBOUND) {
                binding!!.recyclerView.smoothScrollToPosition(0)
            }
        }
        return chatItemResponse

    }

    // Adds the temporary entry, with the replied-to message as parent when given, and sends the
    // request with the entry's id. The final false is the flag that onResendMessage passes as
    // true.
    private fun sendChat(chatRequest: SendChatRequest?, replyMessage: ChatItemResponse? = null) {
        val chatItemResponse = getTempChatItemResponse(chatRequest, null, replyMessage)
        mChatPresenter.sendChat(chatRequest, null, chatItemResponse.id, false)
    }

    // Clears the editor and then saves the now empty text as the draft.
    private fun clearInput() {
        if (binding != null) {
            binding!!.activityChatMessageEditText.text?.clear()
        }
        // The default argument reads the editor after clearing, so "" is saved.
        updateDraftMessage()
    }


    override val compositeSubscription: CompositeSubscription
        get() = CompositeSubscription()

    // Asks a signed-out user to log in. Closing the dialog in any way finishes the hosting
    // activity.
    override fun showRegisterPrompt() {
        CustomDialog.newBuilder(getActivity())
            .setTitle(R.string.prompt_register_title)
            .setMessage(R.string.prompt_register_msg)
            .setPositiveButton(R.string.label_login) {
                navigateToLoginScreen()
            }
            .setNegativeButton(R.string.may_be_latter_text) { dialog: CustomDialog -> dialog.dismiss() }
            .setOnDismissListener { requireActivity().finish() }
            .show()    }

    // Opens login with the messages tab selected and closes this screen.
    override fun navigateToLoginScreen() {
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra(LoginActivity.SELECTED_TAB, R.id.navigation_messages)
        startActivity(intent)
        requireActivity().finish()
    }

    // Shows the bar at once and starts its animation 50 ms later. isLoading is set before the
    // early return, so it is true even when the bar was already visible.
    override fun startLoading() {
        isLoading = true
        if (binding != null && binding!!.activityChatSmoothProgressBar.visibility == View.VISIBLE) return
        binding?.activityChatSmoothProgressBar?.visibility = View.VISIBLE
        mRunStartLoading?.let { mHandlerLoading.postDelayed(it, 50) }
    }

    // Hides the bar at once and stops its animation 1000 ms later. isLoading is cleared before the
    // early return, so the scroll listener is free to load again.
    override fun stopLoading() {
        isLoading = false
        if (binding != null && binding!!.activityChatSmoothProgressBar.visibility == View.GONE) return
        binding?.activityChatSmoothProgressBar?.visibility = View.GONE
        mRunStopLoading?.let { mHandlerLoading.postDelayed(it, 1000) }
    }

    // Replaces the entry with the given id by chatItemResponse: it removes the old entry from the
    // adapter and, on IO, from the cache, then inserts the new one the same way
    // getTempChatItemResponse inserts a new entry.
    override fun removeChatMessageFailed(id: String, chatItemResponse: ChatItemResponse) {
        mChatAdapter?.deleteItemById(id)
        CoroutineScope(Dispatchers.IO).launch {
            MessageDbCache.getInstance().delete(id)
        }
        // Thread entries go to their sorted position; other chats get the "Today" header check and
        // are added at the newest end.
        if (chatItemResponse.groupType.equals("ThreadChatGroup")) {
            val insertionIndex = findInsertionIndex(mChatItems, chatItemResponse);
            mChatAdapter!!.addTopicItem(chatItemResponse,insertionIndex)
            if(chatItemResponse.getDirection() === ChatDirection.OUTBOUND)
                binding!!.recyclerView.smoothScrollToPosition(insertionIndex);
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


    // Adds a message pushed by the socket. Replies inside threads are skipped, and messages in the
    // outbound direction are skipped because sent messages already have their temporary entry.
    override fun onSocketMessageReceived(chatItemResponse: ChatItemResponse) {
        if (chatItemResponse.groupType.equals("ThreadChatGroup") && chatItemResponse.parentMessage != null
        ) {
            return
        }
        // Non-thread messages go to the newest end after the header check; thread messages go to
        // their sorted position. Both are cached.
        if (chatItemResponse.direction !== ChatDirection.OUTBOUND) {
            if (!chatItemResponse.groupType.equals("ThreadChatGroup")) {
                checkHeaders()
                mChatAdapter!!.addItem(chatItemResponse)
                MessageDbCache.getInstance().add(chatItemResponse)
            } else {
                val index = findInsertionIndex(mChatItems, chatItemResponse)
                mChatAdapter!!.addTopicItem(chatItemResponse, index)
                MessageDbCache.getInstance().add(chatItemResponse)
            }
        }
    }

    // Binary search for where newItem belongs in a list ordered by compareItems. Equal items place
    // the new one after the match. For example, with [B 10:05, C 10:00] unpinned and a new 10:03,
    // low ends at 1, between them.
    private fun findInsertionIndex(
        sortedList: List<ChatItemResponse>,
        newItem: ChatItemResponse
    ): Int {
        var low = 0
        var high = sortedList.size - 1
        while (low <= high) {
            // (low + high) / 2 stays in range for any list size an Int index can hold.
            val mid = (low + high) / 2
            val comparison = compareItems(newItem, sortedList[mid])
            if (comparison < 0) {
                high = mid - 1
            } else if (comparison > 0) {
                low = mid + 1
            } else {
                return mid + 1 // Insert after duplicate
            }
        }
        // When no equal item exists, low is the first position whose item sorts after newItem.
        return low
    }

    // Order for thread lists: pinned before unpinned, then newer before older by latestReplyStamp,
    // or createdAt when there is no reply stamp. The timestamps are compared as strings, so the
    // order only holds when both use the same fixed-width format.
    private fun compareItems(item1: ChatItemResponse, item2: ChatItemResponse): Int {
        return if (item1.isPinned != item2.isPinned) {
            if (item1.isPinned) -1 else 1
        } else {
            val item1Timestamp = if (item1.latestReplyStamp
                    .isNullOrEmpty()
            ) item1.createdAt else item1.latestReplyStamp
            val item2Timestamp = if (item2.latestReplyStamp
                    .isNullOrEmpty()
            ) item2.createdAt else item2.latestReplyStamp
            // Arguments are reversed (item2 against item1) to sort descending: a later time gives
            // a negative result and sorts first.
            item2Timestamp.compareTo(item1Timestamp)
        }
    }

    // Copies the adapter's items and adds a "Today" header (matched ignoring case) when none
    // exists, so a new message has a day header above it.
    private fun checkHeaders() {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        var exists = false
        for (chatItemResponse in mChatItems) {
            if (chatItemResponse.isHeader) {
                if (chatItemResponse.headerText.equals("Today", true)) {
                    exists = true
                    break
                }
            }
        }
        // The header is added through addItem just before the message, so the message lands after
        // it.
        if (!exists)
            mChatAdapter!!.addItem(
                mChatAdapter!!.getHeaderItem("Today")
            )
    }

    // Stores the server's page tokens; an empty or null next page stops scroll paging.
    override fun setPaginationValues(nextPage: String?, previousPage: String?) {
        previousPageNo = previousPage
        nextPageNo = nextPage
    }

    // Marks every entry whose id matches, ignoring case, as "Error", redraws that row and saves
    // the change to the cache on IO.
    override fun updateChatMessageStatus(dbMessageId: String) {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        for (chatItemResponse in mChatItems) {
            if (chatItemResponse.id != null && chatItemResponse.id.equals(dbMessageId, true)) {
                val position = mChatItems.indexOf(chatItemResponse)
                chatItemResponse.status = "Error"
                mChatAdapter?.notifyItemChanged(position)
                CoroutineScope(Dispatchers.IO).launch {
                    MessageDbCache.getInstance().updateMessage(chatItemResponse, dbMessageId)
                }
            }
        }
    }

    // Replaces every entry with the matching id by the new data, in the cache on the calling
    // thread and in the working copy and adapter.
    override fun updateChatItemsList(chatItemResponse: ChatItemResponse, dbMessageId: String) {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        // The cache is updated even if no row on screen matches.
        MessageDbCache.getInstance().updateMessage(chatItemResponse, dbMessageId)
        for (item in mChatItems) {
            if (item.id != null && item.id.equals(dbMessageId, true)) {
                val position = mChatItems.indexOf(item)
                mChatItems[position] = chatItemResponse
                mChatAdapter?.updateChatItems(position, chatItemResponse)
            }
        }
    }

    // Redraws the rows whose id matches, ignoring case, without changing their data.
    override fun updateChatItem(chatId: String) {
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        for (item in mChatItems) {
            if (item.id != null && item.id.equals(chatId, true)) {
                val position = mChatItems.indexOf(item)
                mChatAdapter?.notifyItemChanged(position)
            }
        }
    }

    // Shows the campaign description above the composer and keeps the campaign, so its template
    // text does not switch to the send button.
    override fun showHideChatCampaign(chatCampaign: ChatCampaign) {
        mChatCampaign = chatCampaign
        binding?.idCampaignTextPrompt?.visibility = View.VISIBLE
        binding?.idCampaignTextPrompt?.setText(chatCampaign.description)
    }

    // Applies a page from the presenter. Deletions in the response are applied to the cache first;
    // then the page tokens are stored and the items merged.
    override fun setChatItemList(chatsResponse: ChatsResponse) {
        if (!chatsResponse.deletedChatIds.isNullOrEmpty()) {
            for (chat in chatsResponse.deletedChatIds) {
                MessageDbCache.getInstance().deleteMessageById(chat)
            }

            for (chat in chatsResponse.deletedChatGroupIds) {
                MessageDbCache.getInstance().deleteMessageByGroupId(chat)
            }
        }

        // Thread pages are merged by runThreadChatItems on Main.
        if (mGroupType.equals("ThreadChatGroup")) {
            setPaginationValues(chatsResponse.nextPage, chatsResponse.previousPage)

            CoroutineScope(Dispatchers.Main).launch {
                runThreadChatItems(chatsResponse, this@ChatMessageKtFragment)
            }
        } else {
            setPaginationValues(chatsResponse.nextPage, chatsResponse.previousPage)

            // The last item's date becomes apiLastDate. This needs a non-empty item list with a
            // parseable date, because both last() and the forced value throw otherwise.
            apiLastDate =
                DateHelper.getDateFromString(chatsResponse.chatItems.last().createdAt)?.time!!

            // Other pages are written by addChatItems on the IO dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    addChatItems(chatsResponse)
                }
            }
        }
    }

    // Sorts a copy of the list with compareItems, on the caller's dispatcher; the input list is
    // unchanged.
    private suspend fun sortChatAsync(dbMessageList: List<ChatItemResponse>): List<ChatItemResponse> =
        coroutineScope {
            dbMessageList.sortedWith { item1, item2 -> compareItems(item1, item2) }
        }

    // Parses a server timestamp and shifts it by the device's time zone offset.
    fun toLocalDate(date: String?): Long {
        // The pattern expects seven fraction digits after the seconds and uses the default locale;
        // an unparseable date throws.
        val parsedDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.getDefault()).parse(date)
        // The zone offset for that instant is added. On a device at UTC+2, that is 7 200 000 ms.
        val offset = TimeZone.getDefault().getOffset(parsedDate!!.time)
        return Date(parsedDate.time + offset).time
    }

    // A trust-deleted message stays in the list as an updated entry in the cache and the adapter;
    // any other deletion removes it from both.
    override fun deleteMessage(chatItemResponse: ChatItemResponse) {
        if (chatItemResponse.trustDeleted) {
            MessageDbCache.getInstance()
                .updateMessage(chatItemResponse, chatItemResponse.id)
            mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()

            for (item in mChatItems) {
                if (item.id != null && item.id.equals(chatItemResponse.id, true)) {
                    val position = mChatItems.indexOf(item)
                    mChatAdapter?.updateChatItems(position, chatItemResponse)
                }
            }
        } else {
            // Removal is by the message object; the adapter is told to drop the same entry.
            MessageDbCache.getInstance().deleteMessage(chatItemResponse)
            mChatAdapter?.deleteItem(chatItemResponse)
        }
    }

    // Stores the pin change in the cache, then flips isPinned on the matching shown entry and
    // redraws it. Entries in the copy are the adapter's own objects, so the flip is visible in the
    // adapter.
    override fun pinMessage(pinMessage: ChatItemResponse) {
        MessageDbCache.getInstance().pinMessage(pinMessage)
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()

        for (item in mChatItems) {
            if (item.id != null && item.id.equals(pinMessage.id, true)) {
                val position = mChatItems.indexOf(item)
                item.isPinned = !item.isPinned
                mChatAdapter?.notifyItemChanged(position)
            }
        }
    }

    // Like pinMessage for the star flag, and then broadcasts "update_star_message" so star lists
    // elsewhere can refresh.
    private fun starMessage(starMessage: ChatItemResponse) {
        MessageDbCache.getInstance().starMessage(starMessage)
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()
        for (item in mChatItems) {
            if (item.id != null && item.id.equals(starMessage.id, true)) {
                val position = mChatItems.indexOf(item)
                item.isStarred = !item.isStarred
                mChatAdapter?.notifyItemChanged(position)
            }
        }
        sendBroadcast(Intent("update_star_message"))
    }

    // Like pinMessage for the lock flag.
    override fun lockMessage(lockMessage: ChatItemResponse) {
        MessageDbCache.getInstance().lockMessage(lockMessage)
        mChatItems = mChatAdapter?.chatItems?.toMutableList() ?: mutableListOf()

        for (item in mChatItems) {
            if (item.id != null && item.id.equals(lockMessage.id, true)) {
                val position = mChatItems.indexOf(item)
                item.isLocked = !item.isLocked
                mChatAdapter?.notifyItemChanged(position)
            }
        }
    }

    // Reacts to failed requests only while the fragment is added.
    override fun showErrorMessage(throwable: Throwable) {
        if (isAdded) {
            val isForbidden = throwable is ForbiddenException
            val isRateLimited = throwable is RateLimitException
            // A forbidden error signs the user out and shows a non-cancelable dialog whose OK
            // opens login.
            if (isForbidden) {
                mUserAccountInteractor.signOut()
                stopLoading()

                val title = getString(R.string.app_name)
                // The dialog title is the app name and the body is the error message.
                val dialog = CustomDialog.newBuilder(activity)
                dialog.setTitle(title).setMessage(throwable.message)
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.ok
                    ) { dialog ->
                        dialog.dismiss()
                        navigateToLoginScreen()
                    }.show()
            } else if (isRateLimited) {
                // Rate limit errors get their own message; all other errors get the general one.
                showMessage(
                    getString(R.string.error),
                    getString(R.string.error_rate_limit)
                )
            } else {
                showMessage(
                    getString(R.string.error),
                    getString(R.string.error_general)
                )
            }
        }
    }

    // Puts text in the composer, enables and focuses it and moves the cursor to the end. The text
    // watcher then shows the send button and saves the draft.
    override fun setChatMessageText(messageText: String) {
        binding?.activityChatMessageEditText?.setText(messageText)
        binding?.activityChatMessageEditText?.isEnabled = true
        binding?.activityChatMessageEditText?.requestFocus()

        binding?.activityChatMessageEditText?.setSelection(binding?.activityChatMessageEditText?.text?.length ?: 0)

    }

    // Reads a string extra from the activity intent; a missing extra throws because of the forced
    // value.
    override fun getStringExtra(extraSharedImage: String): String {
        return requireActivity().intent.getStringExtra(extraSharedImage)!!
    }

    // Removes the platform share extras after a share was applied, so onResume does not apply them
    // again.
    override fun removeSharedExtra() {
        requireActivity().intent.removeExtra(Intent.EXTRA_TEXT)
        requireActivity().intent.removeExtra(Intent.EXTRA_STREAM)
    }

    /**
     * Gets the text the user typed when drafting a new message.
     *
     * @return the message the user types.
     */
    override fun getChatTextMessage(): String {
        return binding?.activityChatMessageEditText?.text.toString()
    }



    // The timer starts before the recorder, and currentFile receives the path even when the
    // recorder failed to prepare.
    private fun startRecording() {
        startRecordingTimer()
        currentFile = startMediaRecording()
    }

    /*
    * The timer below updates the elapsed recording time once a second,
    * counted from startTime.
    * */


    private fun startRecordingTimer() {
        // The blinking dot starts or resumes first.
        startStopRecordingAnimation(true)
        // Elapsed time counts from this uptime and is reset to 0 for each recording.
        startTime = SystemClock.uptimeMillis()
        timeInMilliseconds = 0
        timer = Timer()
        val timerTask = MyTimerTask()
        // The first tick is 1000 ms after the press and then every 1000 ms. A press released
        // before the first tick keeps the elapsed time at 0, which counts as too short.
        timer!!.schedule(timerTask, 1000, 1000)
    }

    // Ends a recording: stops the chevron slide, keeps the parent from taking the touch, pauses
    // the dot, stops the timer and then the recorder, and installs a fresh touch listener.
    private fun stopRecording() {
        binding?.idRecordingCancelChevron?.animate()?.cancel()
        // Stops parents such as the chat pager from intercepting the rest of this touch.
        binding?.idAndroidButtonRecord?.parent
            ?.requestDisallowInterceptTouchEvent(true)

        // The listener is removed while stopping, so no touch event reaches it mid-stop.
        binding?.idAndroidButtonRecord?.setOnTouchListener(null)
        startStopRecordingAnimation(false)
        stopRecordingTimer()
        stopMediaRecording()
        // A new listener starts with isTouchCaptured false, so the next press measures its own
        // slide.
        binding?.idAndroidButtonRecord?.setOnTouchListener(VoiceNoteRecordTouchListener())
    }

    /*
     * Cancels the recording timer and resets the elapsed time label.
     * */
    private fun stopRecordingTimer() {
        // Cancels the timer but leaves timeInMilliseconds as it is, because stopMediaRecording
        // reads it next.
        if (timer != null) {
            startTime = 0
            timer!!.cancel()
        }
        // The label goes back to its default start text.
        binding!!.idTimerTextView.setText(R.string.default_start_time)
    }

    // Builds the blinking dot animation on first use; later recordings resume it, and stopping
    // pauses it.
    private fun startStopRecordingAnimation(isStart: Boolean) {

        if (isStart) {
            // All three animators target the dot's alpha: fade to 0 over 800 ms, to 0.5 over 200
            // ms, then hold 0.5 for 800 ms.
            if (beepAnimatorSet == null) {

                val fadeOutAnimator =
                    ObjectAnimator.ofFloat(binding?.idRecordingBeepImage, "alpha", 0f)
                val fadeInAnimator =
                    ObjectAnimator.ofFloat(binding?.idRecordingBeepImage, "alpha", 0.5f)
                val holdAnimator =
                    ObjectAnimator.ofFloat(binding?.idRecordingBeepImage, "alpha", 0.5f)

                beepAnimatorSet = AnimatorSet()
                fadeOutAnimator.duration = 800
                fadeInAnimator.duration = 200
                holdAnimator.duration = 800

                // Each step is set to repeat forever, and playSequentially runs them in this
                // order.
                fadeOutAnimator.repeatCount = ValueAnimator.INFINITE
                fadeInAnimator.repeatCount = ValueAnimator.INFINITE
                holdAnimator.repeatCount = ValueAnimator.INFINITE


                beepAnimatorSet!!.playSequentially(fadeOutAnimator, fadeInAnimator, holdAnimator)
                beepAnimatorSet!!.start()

            } else if (beepAnimatorSet!!.isPaused) {
                // Only a paused set is resumed; a running one is left alone.
                beepAnimatorSet!!.resume()

            }


        } else {
            // Stop only pauses, so the same set is reused by the next recording.
            if (beepAnimatorSet != null) {
                beepAnimatorSet!!.pause()
            }
        }


    }

    private fun vibrate() {
        try {
            // A 150 ms vibration on release. Errors are printed and do not interrupt the flow.
            val vibrator =
                requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            vibrator?.vibrate(150)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }



    // Sends the access token over the socket when bound; otherwise it does nothing.
    private fun sendAccessTokenOverWebSocket() {
        if (mWebSocketService != null) {
            mWebSocketService!!.sendMessageAccessToken()
        }
    }


    // Binds the socket service once, registers the message, playback and connection receivers,
    // closes the media sheet, applies any new share, restores the saved draft and reconnects the
    // socket.
    override fun onResume() {
        super.onResume()

        // Binds only when online and no bind intent exists yet.
        if (mWebSocketServiceIntent == null && !mIsWebSocketServiceBound && NetworkUtils.isOnline(requireActivity())
        ) {

            // BIND_AUTO_CREATE starts the service if it is not running; the connection callback
            // then reconnects and sends the token.
            mWebSocketServiceIntent = Intent(activity, WebSocketService::class.java)
            mIsWebSocketServiceBound = requireActivity().bindService(
                mWebSocketServiceIntent!!,
                mWebSocketServiceConnection,
                Context.BIND_AUTO_CREATE
            )

        }

        // From API 33 each receiver is registered as not exported, so only this app's broadcasts
        // reach it.
        val filter = IntentFilter()
        filter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED")
        filter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED")
        filter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(
                mWebSocketChatMessageReceivedBroadcastReceiver,
                filter, Context.RECEIVER_NOT_EXPORTED
            )
            requireActivity().registerReceiver(
                mPlaybackProgressBroadcastReceiver,
                IntentFilter("za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.progress"),
                Context.RECEIVER_NOT_EXPORTED
            )
            requireActivity().registerReceiver(
                socketConnectionBroadcastReceiver,
                IntentFilter("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CONNECTION_STATUS"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            requireActivity().registerReceiver(
                mWebSocketChatMessageReceivedBroadcastReceiver,
                filter
            )
            requireActivity().registerReceiver(
                mPlaybackProgressBroadcastReceiver,
                IntentFilter("za.co.immedia.fabrik.izwi.service.MediaPlayerService.action.playback.progress")
            )
            requireActivity().registerReceiver(
                socketConnectionBroadcastReceiver,
                IntentFilter("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CONNECTION_STATUS")
            )

        }

        // A media sheet still open on return is closed.
        if (binding?.bottomsheet?.isSheetShowing == true || binding?.bottomsheet?.isShown == true) {
            binding?.bottomsheet?.dismissSheet()
        }
        // Catches shares that arrived while the fragment already existed.
        handleShareIntent()


        // Restore the saved draft for this chat, unless shared-in text is in the composer.
        val lastTypedText = mSettingsHelper.getLastTypedText(mGroupId)

        // The saved draft is restored only when the composer is empty, so shared text is not
        // overwritten.
        if (!TextUtils.isEmpty(lastTypedText) && binding?.activityChatMessageEditText?.text.isNullOrEmpty()) {
            binding?.activityChatMessageEditText?.isEnabled = true
            setChatMessageText(lastTypedText!!)

        }

        // Reconnects if the bound socket dropped while paused.
        startSocketIfEnded()

    }


    // Undoes onResume's registrations, stops both audio players, saves the draft and stores the
    // last viewed message for this group.
    override fun onPause() {
        super.onPause()
        // Not wrapped in try, since onResume always registers this receiver.
        requireActivity().unregisterReceiver(mPlaybackProgressBroadcastReceiver)
        // The other two are wrapped, so a receiver that is not registered only prints the error.
        try {
            requireActivity().unregisterReceiver(mWebSocketChatMessageReceivedBroadcastReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        try {
            requireActivity().unregisterReceiver(socketConnectionBroadcastReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        // Both player kinds are stopped with the group's thread flag.
        val isThreadGroup = mGroupType == "ThreadChatGroup"
        mChatAdapter?.stopAudioPlayer(true, isThreadGroup)
        mChatAdapter?.stopAudioPlayer(false, isThreadGroup)




        // Saved to settings; onResume reads it back if the composer is empty.
        val draft = getChatTextMessage()
        mSettingsHelper.setLastTypedText(mGroupId, draft)

        // Starts at the last visible row and walks toward position 0 past headers and lastread
        // rows. With rows [msg0, header1, msg2] and row 1 last visible, msg0 is stored.
        mChatAdapter?.let { adapter ->
            val items = adapter.chatItems
            // Skipped when the list is empty or the saved position is past its end.
            if (items.isNotEmpty() && items.size > lastCompletelyVisibleItemPosition) {
                var item = items[lastCompletelyVisibleItemPosition]
                var idx = lastCompletelyVisibleItemPosition
                // If the visible row is a header/lastread, walk backward to find the real message.
                while (isHeaderLastRead(item) && idx > 0) {
                    idx--
                    item = items[idx]
                }
                // A header at index 0 with no message before it saves nothing, as does a message
                // without createdAt.
                if (!isHeaderLastRead(item) && !item.createdAt.isNullOrEmpty()) {
                    MessageDbCache.getInstance()
                        .setLastViewedMessage(mGroupId ?: "", item.createdAt)
                }
            }
        }


    }

    // True for headers and for rows of type "lastread", ignoring case.
    private fun isHeaderLastRead(chat: ChatItemResponse): Boolean =
        chat.isHeader|| chat.type?.equals("lastread", ignoreCase = true) == true


    // Stops loading, unregisters the message receiver and unbinds the socket service when bound,
    // then marks this group's pending messages as failed.
    override fun onDestroy() {
        super.onDestroy()

        stopLoading()

        // Only a bound fragment unregisters and unbinds; each step catches its own error.
        if (activity != null && mIsWebSocketServiceBound) {
            try {
                requireActivity().unregisterReceiver(
                    mWebSocketChatMessageReceivedBroadcastReceiver
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                requireActivity().unbindService(mWebSocketServiceConnection)
                mIsWebSocketServiceBound = false
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Pending messages still saved when the screen closes become failed, so they can be resent
        // later.
        setPendingMessagesAsFailed()
    }

    // Runs on IO and is not tied to the fragment, so it finishes after the fragment is gone; a
    // null group id is passed as "".
    private fun setPendingMessagesAsFailed() {
        CoroutineScope(Dispatchers.IO).launch {
            val dto = DbHelper.getInstance().groupMessageRepo()
            dto.updatePendingMessagesToFailed(mGroupId ?: "")
        }
    }



    // Records from the microphone into a new file as AAC ADTS, mono, 48 kHz, 64 kbps. It returns
    // the path even when prepare or start fails.
    private fun startMediaRecording(): String {

        // A new file name per recording, in the app's external voice notes folder.
        val file = getNewVoiceNoteRecordingFilePath()

        // The setters follow the required order: source, output format, output file, then encoder
        // settings, then prepare and start.
        mRecorder = MediaRecorder()


        mRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)

        mRecorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)

        mRecorder?.setOutputFile(file)
        mRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mRecorder?.setAudioChannels(1)
        mRecorder?.setAudioSamplingRate(48000)
        mRecorder?.setAudioEncodingBitRate(64000)

        try {
            mRecorder?.prepare()
        } catch (ioe: IOException) {
            FileLog.e("prepare() failed")
            // On prepare failure the path is returned without starting, and no file is written.
            return file
        }

        // A start failure is logged; the path is still returned and stopMediaRecording later
        // handles the stop error.
        try {
            mRecorder?.start()
        } catch (e: Exception) {
            FileLog.e("Unable to start recorder", e)
        }

        // Logs the names of the files in the internal files folder.
        testShowListOfRecordedFiles()

        return file
    }

    // Stops and releases the recorder. MediaRecorder.stop throws a RuntimeException when no audio
    // was captured, which is caught here; the finally block always resets the recorder and clears
    // the reference.
    private fun stopMediaRecording() {
        if (mRecorder != null) {
            try {
                mRecorder!!.stop()

                // Only recordings of at least 1000 ms that were not cancelled go to the send
                // popup. A shorter one shows the tooltip instead, and a cancelled one does
                // neither. The duration starts from 0 with each recording's timer.
                if(!isRecordingCanceled && timeInMilliseconds >= MINIMUM_RECORDING_LENGTH_IN_MILLISECONDS) {
                    // Example: held for 1500 ms, the timer ticked once near 1000 ms, so the send
                    // popup opens with the audio file and the elapsed time resets to 0.
                    showAttachmentTextInput(currentFile, "attachment_audio", "")
                    timeInMilliseconds = 0L
                }else if(!isRecordingCanceled && timeInMilliseconds < MINIMUM_RECORDING_LENGTH_IN_MILLISECONDS){
                    // Recording too short: show the tooltip
                    mToolTipsManager?.show(mTipBuilder?.build())
                }

            } catch (stopException: RuntimeException) {
                stopException.printStackTrace()
            } finally {
                // Resetting and clearing the reference means a second call, as from
                // cancelMediaRecording, does nothing.
                mRecorder?.reset()
                mRecorder = null
            }
        }
    }

    // Opens the caption popup for a picked or recorded file. On send, the content type picks the
    // sender and the MIME type is guessed from the file extension. Types other than the five
    // listed are not sent.
    private fun showAttachmentTextInput(filePath:String?, selectedType:String?, fileName:String?){
        // The popup gets the thread flag, the path, type and name, and no message to reply to.
        val attachmentTextInput = AttachmentPopUp(mGroupType == "ThreadChatGroup",
                requireContext(),
                filePath, selectedType, fileName, null,
                object :  AttachmentPopUp.DialogListener{
                    override fun sendReply(sendChatRequest: SendChatRequest) {

                    }

                    override fun sendAttachment(message: String, contentType: String?, mediaContent: String?) {
                        // For example, "clip.mp4" gives "video/mp4", and a null path gives "".
                        val mimeType = getFileMimeType(mediaContent)
                         when(contentType){
                             "attachment_image" -> {
                                 sendImageAttachment(mediaContent, mimeType, message)
                             }

                             "attachment_video" -> {
                                 sendVideoAttachment(mediaContent, mimeType, message)
                             }

                             "attachment_gif" -> {
                                 sendGifAttachment(mediaContent, mimeType, message)
                             }

                             "attachment_audio" -> {
                                 sendAudioAttachment(mediaContent, mimeType, message)
                             }

                             "attachment_file" -> {
                                 sendFileAttachment(mediaContent, mimeType, message)
                             }
                         }

                         }

                }
                )
        attachmentTextInput.show()
    }

    // Sends an audio file: it adds a temporary entry with an "Audio" attachment pointing at the
    // local path, then uploads the file with the entry's id.
    private fun sendAudioAttachment(mediaContent: String?, mimeType: String?, message: String?) {
        val attachment = Attachment()
        // The attachment id is the current time in millis, separate from the entry id.
        attachment.id = System.currentTimeMillis().toString()
        attachment.messageAttachmentType = "Audio"
        attachment.messageAttachmentValue = mediaContent
        attachment.originalFileName = getFileName(Uri.parse(mediaContent))

        // The caption becomes the message text, with a new random UUID as the tracking id.
        val chatItemResponse = getTempChatItemResponse(
                SendChatRequest(
                        message,
                        mGroupId,
                        UUID.randomUUID().toString()
                ),
                attachment
        )

        // The nulls are the thumbnail and the two location or contact fields; false marks a first
        // send, not a resend.
        mChatPresenter.sendChatAttachment(
                mediaContent,
                null,
                mimeType,
                message,
                mGroupId,
                null,
                null,
                chatItemResponse.id,
                false
        )
    }

    // Same flow as audio with the attachment type "File".
    private fun sendFileAttachment(mediaContent: String?, mimeType: String?, message: String?) {
        val attachment = Attachment()
        attachment.id = System.currentTimeMillis().toString()
        attachment.messageAttachmentType = "File"
        attachment.messageAttachmentValue = mediaContent
        attachment.originalFileName = getFileName(Uri.parse(mediaContent))

        val chatItemResponse = getTempChatItemResponse(
                SendChatRequest(
                        message,
                        mGroupId,
                        UUID.randomUUID().toString()
                ),
                attachment
        )

        mChatPresenter.sendChatAttachment(
                mediaContent,
                null,
                mimeType,
                message,
                mGroupId,
                null,
                null,
                chatItemResponse.id,
                false
        )
    }

    // Opens the popup in reply mode for a message. Only sendReply is used, and it sends the text
    // with the message as parent.
    private fun showReplyToTextDialog(chatItemResponse: ChatItemResponse) {
        val attachmentTextInput = AttachmentPopUp(
                mGroupType == "ThreadChatGroup",
                requireContext(),
                "", "attachment_reply", "", chatItemResponse,
                object : AttachmentPopUp.DialogListener{
                    override fun sendReply(sendChatRequest: SendChatRequest) {
                        // sendChat shows the reply right away through the temporary entry.
                        sendChat(sendChatRequest, chatItemResponse)
                    }

                    override fun sendAttachment(message: String, contentType: String?, mediaContent: String?) {

                    }

                }
        )
        attachmentTextInput.show()
    }


    // Stops the recorder, with isRecordingCanceled already set so no popup or tooltip appears,
    // then deletes the file and shows whether deletion worked.
    private fun cancelMediaRecording(filePath: String?) {
        stopMediaRecording()
        // A null path throws here.
        val recordingFile = File(filePath)
        if (recordingFile.delete()) {
            Toast.makeText(context, R.string.toast_recording_deleted, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, R.string.toast_recording_not_deleted, Toast.LENGTH_SHORT).show()
        }
    }

    // Prints every file name in the app's internal files folder to the log; it returns early if
    // the activity is gone or the folder cannot be listed.
    private fun testShowListOfRecordedFiles() {
        if (activity == null) return

        if (requireActivity().filesDir.list() == null) return
        for (i in requireActivity().filesDir.list()!!.indices) {
            Timber.i("Recorded files " + requireActivity().filesDir.absolutePath + "/" + requireActivity().filesDir.list()!![i])
        }
    }

    // Builds a new path in the app's external files folder "Voice Notes", creating the folder when
    // missing.
    private fun getNewVoiceNoteRecordingFilePath(): String {

        val dir = applicationContext.getExternalFilesDir("Voice Notes")!!

        if (!dir.exists() || !dir.isDirectory) {
            //create new directory
            dir.mkdirs()
        }

        // Names are the current millis plus ".aac", so two recordings started in the same
        // millisecond would share a name.
        val fileName = System.currentTimeMillis().toString() + ".aac"

        val file = File(dir, fileName)

        return file.absolutePath
    }

    // Ends a held touch by sending the view a synthetic ACTION_UP, then disables the view for 500
    // ms so an immediate press is ignored.
    private fun releaseDownMotionEvent(view: View) {
        // The UP reaches the record listener, which stops the recording and returns the button;
        // since the cancel flag is already set, no popup opens.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The view is disabled after the dispatch, because a disabled view would not pass the
        // event to its touch listener.
        view.isEnabled = false
        view.postDelayed({
            view.isEnabled = true
        }, 500)
    }

    // Shows the media picker sheet with Glide thumbnails and crossfade, and buttons that start
    // photo or video capture.
    private fun showSheetView() {
        val sheetView = MediaPickerSheetView.Builder(requireActivity())
                .setImageProvider(MediaPickerSheetView.ImageProvider { imageView, imageUri, size ->
                    requireActivity()
                            .let {
                                Glide.with(it)
                                        .load(imageUri)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .into(imageView!!)
                            }
                })
                .setPhotoCameraOnClickListener(View.OnClickListener {
                    dispatchTakePictureIntent()
                })
                .setVideoCameraOnClickListener(View.OnClickListener {
                    dispatchTakeVideoIntent()
                })
                .create()
        // Shown in the layout's own sheet container, which onResume closes if it is still open.
        binding!!.bottomsheet.showWithSheetView(sheetView)
    }

    /**
     * Creates the image file to which the image must be saved.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name starts with "JPEG_" and the current timestamp; createTempFile adds digits to
        // keep it unique and the ".jpg" suffix.
        val imageFileName = "JPEG_" + timeStamp + "_"
        // Uses the shared public pictures folder, so the photo is visible to other apps.
        val storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )
    }

    /**
     * Creates the intent needed for sending the picture pick intent so the user can select his image.
     * Returns null when no activity can handle it.
     */
    private fun createPickIntent(): Intent? {
        // Returns the gallery pick intent only if some app can handle it, otherwise null.
        val picImageIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        if (activity != null && picImageIntent.resolveActivity(requireActivity().packageManager) != null) {
            return picImageIntent
        }
        return null
    }


    /**
     * Creates and sends an intent to record a video, if an activity can handle it.
     */
    private fun dispatchTakeVideoIntent() {
        // Requests a low-quality recording; the size limit and dimensions are passed as extras to
        // the camera app.
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 21966080L)
        videoIntent.putExtra("height", 320)
        videoIntent.putExtra("width", 240)

        // The intent starts only when an app resolves it; otherwise nothing happens. The result
        // comes back under request code 1.
        videoIntent.also { intent ->
            // Ensure that there's a camera activity to handle the intent
            intent.resolveActivity(requireActivity().packageManager)?.also {
                startActivityForResult(intent, 1)
            }
        }
    }

    // Creates the output file and asks the camera to write the photo there; the result is read
    // from imageFile under REQUEST_IMAGE_CAPTURE.
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // If the file cannot be created, a toast is shown and no camera is started.
        imageFile = try {
            createImageFile()
        } catch (ex: IOException) {
            genericError("Could not create imageFile for camera")
            return
        }

        // FileUtils turns the file into the URI the camera app writes to.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(imageFile!!))
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
    }

    // The map screen returns a LocationItem under "result"; it is handled in onActivityResult as
    // GET_MAP_LOCATION.
    private fun getLocation(){
        val intent = Intent(context, LocationMapActivity::class.java)
        startActivityForResult(intent, GET_MAP_LOCATION)
    }



    // Shows the full-screen loading indicator, used while blocking a user.
    override fun showLoadingIndicator() {
        binding!!.activityChatLoadingIndicator.visibility = View.VISIBLE
    }

    // Handles every started activity's result by request code. The video branch runs first and
    // only checks its own code and OK result.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A recorded video is looked up through its media store DATA column to get a file path for
        // the popup.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val selectedVideoUri = data!!.data
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            // managedQuery is an Activity method that runs the query on the main thread.
            val cursor = requireActivity().managedQuery(selectedVideoUri, filePathColumn, null, null, null)
            val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            val videoPath = cursor.getString(columnIndex)
            // The popup shows the URI's last path segment as the file name.
            showAttachmentTextInput(
                videoPath, "attachment_video",
                selectedVideoUri!!.lastPathSegment
            )
        }

        // All following branches need RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // The photo path comes from imageFile, created before the camera started or
                // restored after recreation.
                if (null != imageFile) {
                    showAttachmentTextInput(
                        imageFile!!.path,
                        "attachment_image",
                        imageFile!!.name
                    )
                }
            }

            // A picked file is copied and routed by processAttachmentFile.
            if (requestCode == FILE_PICKER_SELECTION &&
                null != data &&
                null != data.data
            ) {
                processAttachmentFile(data.data)
            }

            // Builds a contact card from the picked contact's rows: names, phone numbers, emails,
            // postal addresses, organization, websites and nickname. It then lets the user confirm
            // it in SelectContactDialog.
            if (requestCode == REQUEST_CONTACT) {
                val contactData = data!!.data
                // The picked URI and its cursor are forced non-null.
                val cursor = requireActivity().contentResolver.query(contactData!!, null, null, null, null)
                cursor!!.let {
                    // Only the first row is used; all further queries use its _ID.
                    if (cursor.moveToFirst()) {
                        val contactDetails = ContactNumberModel()

                        val phoneNumbers = ArrayList<ContactNumbers>()
                        val emailContactNumber = ArrayList<ContactNumbers>()
                        val contactAddress = ArrayList<Address>()
                        val contactWebSite = ArrayList<String>()

                        //Query and load all raw contact details
                        val id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                        // HAS_PHONE_NUMBER comes back as a string and is parsed to an int; 1 means
                        // phone rows exist.
                        val displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                        val photoUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI))
                        val hasPhoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER))

                        val hasPhone = Integer.parseInt(hasPhoneNumber)
                        Timber.tag("Contact Detail").d("Name: $displayName")

                        // The contact URI, display name and photo URI go straight onto the model.
                        contactDetails.contactUri = contactData.toString()
                        contactDetails.displayName = displayName
                        contactDetails.photoUri = photoUri

                        // The MIME type is bound as a query argument, while the contact id is
                        // appended to the text.
                        val where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id

                        //Query and load all contact name details
                        val nameCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.Data.CONTENT_URI, null, where,
                                arrayOf(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE), null
                            )
                        // Name parts default to "" when the row or column is missing.
                        var firstName = ""
                        var lastName = ""
                        var middleName = ""
                        var prefixName = ""
                        var suffixName = ""
                        // getColumnIndex gives -1 for a missing column, and takeIf turns that into
                        // "" instead of an error.
                        if (nameCursor!!.moveToFirst()) {
                            firstName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            lastName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            middleName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            prefixName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                            suffixName = nameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)
                                .takeIf { it != -1 }
                                ?.let { nameCursor.getString(it) } ?: ""

                        }

                        // Given and first names hold the same value, as do family and last names.
                        contactDetails.givenName = firstName
                        contactDetails.familyName = lastName
                        contactDetails.firstName = firstName
                        contactDetails.middleName = middleName
                        contactDetails.lastName = lastName
                        contactDetails.prefixName = prefixName
                        contactDetails.suffixName = suffixName

                        nameCursor.close()

                        // Phone rows are read only when the contact has a phone number.
                        if (hasPhone == 1) {
                            val contactNumberDetailCursor = requireActivity()
                                .contentResolver
                                .query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null
                                )
                            // Each number is kept with its type, defaulting to 1 when the column
                            // is missing. Phone entries use 0 and email entries 1 in the fourth
                            // argument.
                            while (contactNumberDetailCursor!!.moveToNext()) {
                                val contactNumber = contactNumberDetailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                    .takeIf { it != -1 }
                                    ?.let { contactNumberDetailCursor.getString(it) } ?: ""

                                // The type is read as a string and converted with toInt, so a
                                // non-numeric value throws.
                                val contactType = contactNumberDetailCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                                    .takeIf { it != -1 }
                                    ?.let { contactNumberDetailCursor.getString(it) } ?: "1"

                                // Empty numbers are skipped.
                                if (contactNumber.isNotEmpty()) {
                                    phoneNumbers.add(
                                        ContactNumbers(
                                            contactNumber,
                                            contactType.toInt(),
                                            true,
                                            0,
                                            null,
                                            null
                                        )
                                    )
                                }
                            }
                            // The list is set even when no rows matched, which gives an empty
                            // list.
                            contactDetails.contactNumbers =
                                phoneNumbers

                            contactNumberDetailCursor.close()
                        }
                        // Emails are always read, with the same type default and skipping of empty
                        // values.
                        val emailDetailCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null
                            )
                        // The email cursor is forced non-null.
                        while (emailDetailCursor!!.moveToNext()) {
                            val emailId = emailDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                                .takeIf { it != -1 }
                                ?.let { emailDetailCursor.getString(it) } ?: ""

                            val emailType = emailDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)
                                .takeIf { it != -1 }
                                ?.let { emailDetailCursor.getString(it) } ?: "1"

                            if (emailId.isNotEmpty()) {
                                emailContactNumber.add(
                                    ContactNumbers(
                                        emailId,
                                        emailType.toInt(),
                                        true,
                                        1,
                                        null,
                                        null
                                    )
                                )
                            }
                        }
                        contactDetails.contactEmail = emailContactNumber
                        emailDetailCursor.close()

                        // Every postal row becomes one address, with neighbourhood as the extended
                        // address and PO box in its own field.
                        val addressDetailCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id, null, null
                            )


                        // Missing columns give "", and the type defaults to 1.
                        while (addressDetailCursor!!.moveToNext()) {
                            val itemAddress = Address()
                            val street = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val house = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val neighborhood = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val city = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val state = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val postCode = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val country = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""


                            val label = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: ""

                            val addressType = addressDetailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)
                                .takeIf { it != -1 }
                                ?.let { addressDetailCursor.getString(it) } ?: "1"

                            itemAddress.streetAddress = street
                            itemAddress.extendedAddress = neighborhood
                            itemAddress.poBox = house
                            itemAddress.locality = city
                            itemAddress.region = state
                            itemAddress.postalCode = postCode
                            itemAddress.country = country
                            itemAddress.label = label
                            // The numeric type is mapped to an address type by DataMappings and
                            // added to the address.
                            itemAddress.types.add(
                                DataMappings.getContactAddressType(
                                    addressType.toInt()
                                )
                            )
                            contactAddress.add(itemAddress)

                        }
                        contactDetails.address = contactAddress
                        addressDetailCursor.close()

                        // The organization query uses the contact id in the text and the MIME type
                        // as an argument.
                        val organizationWhere = (ContactsContract.Data.CONTACT_ID + " = " + id + " AND " +
                            ContactsContract.Data.MIMETYPE + " = ?")
                        val organizationWhereParams = arrayOf(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)

                        val orgCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.Data.CONTENT_URI, null, organizationWhere,
                                organizationWhereParams, null
                            )
                        // Only the first organization row is used: the company name first, then
                        // the department; the job title is kept separately.
                        if (orgCursor!!.moveToFirst()) {
                            val jobTitle = orgCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)
                                .takeIf { it != -1 }
                                ?.let { orgCursor.getString(it) } ?: ""

                            val companyTitle = orgCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)
                                .takeIf { it != -1 }
                                ?.let { orgCursor.getString(it) } ?: ""


                            val companyName = orgCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)
                                .takeIf { it != -1 }
                                ?.let { orgCursor.getString(it) } ?: ""


                            val contactOrganisation = Organization().apply {
                                values.add(companyName)
                                values.add(companyTitle)
                            }
                            contactDetails.jobTitle = jobTitle
                            contactDetails.organization = contactOrganisation
                        }

                        orgCursor.close()


                        // Only URL and type are read for websites; the MIME type is written into
                        // the selection text instead of passed as an argument.
                        val projection = arrayOf(ContactsContract.CommonDataKinds.Website.URL,
                            ContactsContract.CommonDataKinds.Website.TYPE)

                        // WHERE (filter) clause
                        val selection = ContactsContract.Data.CONTACT_ID + " = " + id + " AND " +
                            ContactsContract.Data.MIMETYPE + " = '" +
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'"

                        val websiteCursor = requireActivity().contentResolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            projection,
                            selection,
                            null,  // No selection arguments
                            null
                        )

                        // Non-empty website URLs are collected in order.
                        while (websiteCursor!!.moveToNext()) {
                            val websiteUrl = websiteCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)
                                .takeIf { it != -1 }
                                ?.let { websiteCursor.getString(it) } ?: ""

                            if (websiteUrl.isNotEmpty()) {
                                contactWebSite.add(websiteUrl)
                            }
                        }
                        contactDetails.webSite = contactWebSite
                        websiteCursor.close()

                        // The nickname query follows the same pattern; a missing row leaves the
                        // nickname unset.
                        val nickNameCursor = requireActivity()
                            .contentResolver
                            .query(
                                ContactsContract.Data.CONTENT_URI, null,
                                ContactsContract.Data.CONTACT_ID + " = " + id + " AND "
                                        + ContactsContract.Data.MIMETYPE + " = ?",
                                arrayOf(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE), null
                            )
                        if (nickNameCursor != null &&
                            nickNameCursor.moveToFirst()
                        ) {

                            val nickName = nickNameCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)
                                .takeIf { it != -1 }
                                ?.let { nickNameCursor.getString(it) } ?: ""

                            contactDetails.nickName = nickName

                        }
                        // The nickname cursor is forced here even though the check above allowed
                        // null.
                        nickNameCursor!!.close()

                        //Show contact dialog to confirm the user
                        val selectContactDialog = SelectContactDialog(
                            onSelected = { vCard ->
                                sendVCardAttachment(vCard)
                            })
                        val bundle = Bundle()
                        bundle.putSerializable("contact_card", contactDetails)
                        selectContactDialog.arguments = bundle
                        // The dialog gets the model under "contact_card"; a confirmed card is sent
                        // as a vCard.
                        selectContactDialog.show(childFragmentManager, "contact_dialog")

                        cursor.close()
                    }
                }
            }

            // A reply built by another screen arrives as a SendChatRequest under "reply_object"
            // and is sent like typed text.
            if (requestCode == SEND_MESSAGE_REPLY) {

                if (null != data &&
                    null != data.getSerializableExtra("reply_object")
                ) {
                    sendChat(data.getSerializableExtra("reply_object") as SendChatRequest)
                }
            }

            // A result from the attachment preview gives the media URI, content type and caption,
            // and is routed to the matching sender.
            if (requestCode == REQUEST_ATTACHMENT_PREVIEW_RESULT) {
                // The MIME type is guessed from the URI's extension before routing.
                val fileMimeType = getFileMimeType(data!!.getStringExtra("extra_media_uri"))

                // An unknown or missing content type sends nothing.
                if (data.getStringExtra("extra_media_content_type") != null) {
                    when (data.getStringExtra("extra_media_content_type")) {
                        "attachment_file" -> {
                            sendFileAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_video" -> {
                            sendVideoAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_image" -> {
                            sendImageAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_audio" -> {
                            sendAudioAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }

                        "attachment_gif" -> {
                            sendGifAttachment(
                                data.getStringExtra("extra_media_uri"),
                                fileMimeType,
                                data.getStringExtra("extra_caption_text")
                            )
                        }
                    }
                }
            }

            // A picked location is sent as JSON: a "Location" attachment with a temporary entry,
            // then a send whose content and attachment type are both "location".
            if (requestCode == GET_MAP_LOCATION) {
                // The result extra is forced to LocationItem, so a missing one throws.
                val location = data!!.getSerializableExtra("result") as LocationItem

                val json = Gson().toJson(location)

                // The attachment keeps the JSON as its value, which a resend passes again as the
                // local value.
                val attachment = Attachment().apply {
                    id = System.currentTimeMillis().toString()
                    messageAttachmentType = "Location"
                    messageAttachmentValue = json
                    originalFileName = "location"
                }

                // The request has an empty receiver, the chat's group id and a new UUID.
                val tempChatItemResponse = getTempChatItemResponse(
                    SendChatRequest(
                        receiverId = "",
                        chatGroupId = mGroupId,
                        messageId = UUID.randomUUID().toString()
                    ),
                    attachment = attachment
                )

                // No file or message text is sent; the location itself travels as localValue.
                mChatPresenter.sendChatAttachment(
                    filePath = null, thumbnailPath = null,
                    contentType = "location",
                    message = "",
                    chatGroupId = mGroupId,
                    localValue = json,
                    attachmentType = "location",
                    tempSendChatRequestID = tempChatItemResponse.id,
                    isPrivate = false
                )
            }
        }
    }

    // Writes the confirmed contact as vCard 4.0 text, adds a "ContactCard" temporary entry with
    // that text and sends it as the local value.
    private fun sendVCardAttachment(vCard: VCard) {

        // The result is the full vCard text, sent without a file.
        val sharedContact = Ezvcard
            .write(vCard)
            .version(VCardVersion.V4_0)
            .go()

        val attachment = Attachment().apply {
            id = System.currentTimeMillis().toString()
            messageAttachmentType = "ContactCard"
            messageAttachmentValue = sharedContact
            originalFileName = "vcard"
        }


        val tempChatItemResponse = getTempChatItemResponse(
            SendChatRequest(
                receiverId = "",
                chatGroupId = mGroupId,
                messageId = UUID.randomUUID().toString()
            ),
            attachment = attachment
        )


        // contentType and attachmentType are both the vCard MIME string.
        mChatPresenter.sendChatAttachment(
            filePath = null,
            thumbnailPath = null,
            contentType = "text/x-vcard",
            message = "",
            chatGroupId = mGroupId,
            localValue = sharedContact,
            attachmentType = "text/x-vcard",
            tempSendChatRequestID = tempChatItemResponse.id,
            isPrivate = false
        )
    }

    // Hides the full-screen loading indicator after a block attempt or moderation error.
    override fun hideLoadingIndicator() {
        binding!!.activityChatLoadingIndicator.visibility = View.GONE
    }

    // Guesses a MIME type from the text after the last dot. "/x/clip.mp4" gives "mp4" and then
    // "video/mp4"; a path without a dot passes the whole string. A null path returns "".
    private fun getFileMimeType(filePath: String?): String? {
        return try {
            // lastIndexOf gives -1 when there is no dot, so substring starts at 0.
            val fileExt = filePath!!.substring(filePath.lastIndexOf(".") + 1)

            val mimeTypeMap = MimeTypeMap.getSingleton()
            mimeTypeMap.getMimeTypeFromExtension(fileExt)
        } catch (ex: NullPointerException) {
            // The null path case is logged.
            FileLog.e(ex)
            ""
        }
    }

    // Copies the chosen content into app storage and routes it by MIME type to the caption popup.
    // Files of 20 MiB or more show an error instead.
    private fun processAttachmentFile(uri: Uri?) {
        if (uri != null) {
            // A null result from the copy ends the flow silently.
            val file = FileUtils.writeContentToStorage(uri, requireContext())

            if (file != null) {
                if (file.exists()) {
                    Timber.d("File exist at %s", file.absolutePath)

                    val filePath = file.absolutePath
                    val fileName = file.name

                    val fileContentType = za.co.immedia.helperkit.helper.FileUtils.getMimeType(file)

                    Timber.d("File content type is %s", fileContentType)

                    // Size in MiB
                    val fileSize = file.length() / 1048576.0

                    // Exactly 20 MiB (20 971 520 bytes) is already rejected, because the check is
                    // >= 20.
                    if (fileSize >= 20) {
                        showAttachmentErrorDialog(resources.getString(R.string.upload_error_message))
                    } else if (fileContentType != null) {
                        // GIFs, MP4 videos and JPEG or PNG images get their own types; anything
                        // else is sent as a file. A null MIME type does nothing.
                        when (fileContentType) {
                            "image/gif" -> {
                                showAttachmentTextInput(filePath, "attachment_gif", fileName)
                            }

                            "video/mp4" -> {
                                showAttachmentTextInput(filePath, "attachment_video", fileName)
                            }

                            "image/jpeg", "image/png" -> {
                                showAttachmentTextInput(filePath, "attachment_image", fileName)
                            }

                            else -> {
                                showAttachmentTextInput(filePath, "attachment_file", fileName)
                            }
                        }
                    }
                } else {
                    Timber.d("File not exist")
                }
            }
        }
    }


    // Non-cancelable error dialog with a single OK button.
    private fun showAttachmentErrorDialog(message: String?) {
        CustomDialog.newBuilder(getActivity())
            .setTitle(R.string.upload_error_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { dialog -> dialog.dismiss() }
            .show()
    }

    // Prefers the content provider's display name, falling back to the last path segment.
    private fun getFileName(uri: Uri?): String? {
        var result: String? = null
        if (uri != null) {
            // Only content URIs are queried; the `use` block closes the cursor.
            if (uri.scheme != null && uri.scheme == "content" && activity != null) {
                val context: Context = requireActivity()
                context.contentResolver.query(uri, null, null, null, null)
                    .use { cursor ->
                        if (cursor != null && cursor.moveToFirst()) {
                            // An empty display name falls back to the name of the path in column
                            // 1; any error there leaves the result null.
                            val displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            result = if (!TextUtils.isEmpty(cursor.getString(displayNameColumn))) {
                                cursor.getString(displayNameColumn)
                            } else {
                                try {
                                    File(cursor.getString(1)).name
                                } catch (e: Exception) {
                                    null
                                }
                            }
                        }
                    }
            }
            if (result == null) {
                result = uri.path
                val path = result
                if (path != null) {
                    val cut = path.lastIndexOf('/')
                    if (cut != -1) {
                        result = path.substring(cut + 1)
                    }
                }
            }
        }
        return result
    }

    private fun getAttachmentType(fileName: String): String {
        return when {
            fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains((".png")) -> "image/jpeg"
            fileName.contains(".3gp") || fileName.contains(".mpg") || fileName.contains((".mpeg")) || fileName.contains((".mpe")) || fileName.contains(
                ".mp4"
            ) || fileName.contains(".avi") -> "video/*"
            else -> "file"
        }
    }

    // Compresses the image, adds an "Image" temporary entry for the compressed file and uploads
    // it. On any error, the raw path goes to the presenter's processed image route instead.
    private fun sendImageAttachment(rawImageFileDir: String?, contentType: String?, message: String?) {
        try {
            Timber.i("image path: %s", rawImageFileDir)
            // The compressed file is used for the value, the thumbnail and the name.
            val compressedImageFileDir = Utils.compressImage(rawImageFileDir, context)

            val attachment = Attachment().apply {
                id = (System.currentTimeMillis()).toString()
                messageAttachmentType = "Image"
                messageAttachmentValue = compressedImageFileDir
                thumbnail = compressedImageFileDir
                originalFileName = getFileName(Uri.parse(compressedImageFileDir))
            }

            val request = SendChatRequest(
                message,
                mGroupId,
                UUID.randomUUID().toString()
            )

            // The entry is added before the upload so the image shows right away.
            val tempResponse = getTempChatItemResponse(request, attachment)

            mChatPresenter.sendChatAttachment(
                compressedImageFileDir,
                null,
                contentType,
                message,
                mGroupId,
                null,
                null,
                tempResponse.id ,
                false
            )
        }catch (e:java.lang.IllegalStateException){
            e.printStackTrace()
            Timber.i("Send Image IllegalStateException: %s", e.message)
            // Both error paths hand the raw path, caption and group to the presenter.
            mChatPresenter.getProcessedImageUri(rawImageFileDir, message,mGroupId)

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.i("Send Image Exception: %s", e.message)
           mChatPresenter.getProcessedImageUri(rawImageFileDir, message,mGroupId)
        }
    }
    // Toast with the given text, or a generic one when none is given.
    private fun genericError(message: String? = null) {
        Toast.makeText(context, message ?: "Something went wrong.", Toast.LENGTH_SHORT).show()
    }
    // Resolves the GIF's real path, falling back to the given string, adds a "Gif" entry and
    // uploads it. On error, the presenter's processed video route gets the best known path.
    private fun sendGifAttachment(rawGifFileDir: String?, contentType: String?, message: String?) {
        // Falls back to the resolved path once it is known.
        var sourcePath = rawGifFileDir
        try {
            Timber.i("gif path: %s", rawGifFileDir)
            Timber.i("gif parsed path: %s", Uri.parse(rawGifFileDir).path)
            Timber.i("gif processed path: %s", fileHelper.getFilePath(Uri.parse(rawGifFileDir)))
            // fileHelper may return null for the URI, in which case the original string is used.
            val realPath = fileHelper.getFilePath(Uri.parse(rawGifFileDir)) ?: rawGifFileDir
            sourcePath = realPath

            val attachment = Attachment().apply {
                id = (System.currentTimeMillis()).toString()
                messageAttachmentType = "Gif"
                messageAttachmentValue = realPath
                originalFileName = getFileName(Uri.parse(realPath))
                thumbnail = realPath
            }

            val request = SendChatRequest(
                message,
                mGroupId,
                UUID.randomUUID().toString()
            )

            val tempResponse = getTempChatItemResponse(request, attachment)

            mChatPresenter.sendChatAttachment(
                realPath,
                null,
                contentType,
                message,
                mGroupId,
                null,
                null,
                tempResponse.id ,
                false
            )
        }catch (e:java.lang.IllegalStateException){
            e.printStackTrace()
            Timber.i("Send Video IllegalStateException: %s", e.message)
            // The fallback uses sourcePath, which is the resolved path once resolution succeeded.
            mChatPresenter.getProcessedVideoUri(Uri.parse(sourcePath), message,mGroupId)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.i("Send Video Exception: %s", e.message)
            mChatPresenter.getProcessedVideoUri(Uri.parse(sourcePath), message,mGroupId)
        }
    }

    // Checks that the video file exists, then compresses it in the background into the public
    // movies folder. The compression task adds the entry and uploads the result.
    private fun sendVideoAttachment(rawVideoFileDir: String?, contentType: String?, message: String?) {
        try {
            val videoUri = Uri.parse(rawVideoFileDir)
            // The path of the parsed URI is used as a file path.
            val videoFile = File(videoUri.path)

            // A missing file is logged and nothing is sent.
            if (!videoFile.exists()) {
                Timber.e("Video file does not exist at path: %s", videoUri.path)
                return
            }

            val moviesDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + "/")
            val task = VideoCompressionTask(this, contentType, message,mGroupId)
            // The task reads the source from the second argument and the target folder from the
            // third; the first is not used there.
            task.execute("false", rawVideoFileDir, moviesDir.path)
        }catch (e:java.lang.IllegalStateException){
            e.printStackTrace()
            Timber.i("Send Video IllegalStateException: %s", e.message)
            mChatPresenter.getProcessedVideoUri(Uri.parse(rawVideoFileDir), message,mGroupId)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.i("Send Video Exception: %s", e.message)
            mChatPresenter.getProcessedVideoUri(Uri.parse(rawVideoFileDir), message,mGroupId)
        }
    }

    // Back opens HomeActivity before the normal back handling runs.
    override fun onBackPressed() {
        goHome()
        super.onBackPressed()
    }

    private fun goHome() {
        val intent = Intent(activity, HomeActivity::class.java)
        startActivity(intent)
    }

    // Pulses the record button between its size and 1.2 times, 310 ms per pass with reversal.
    // repeatCount 10 gives 11 passes, about 3410 ms; any running pulse is ended first.
    private fun animateAudioRecordButton() {
        cancelAudioButtonRecordPulseAnimation()

        // The animator is built once and reused; it starts from the button's current scale.
        if (mButtonRecordScaleDownAnimator == null) {
            mButtonRecordScaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
                binding!!.idAndroidButtonRecord,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f))
        }

        mButtonRecordScaleDownAnimator!!.apply {
            duration = 310
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = 10
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    // end() jumps the pulse to its final values at once. Every touch on the record button calls
    // this.
    private fun cancelAudioButtonRecordPulseAnimation() {
        mButtonRecordScaleDownAnimator?.apply {
            end()
        }
    }

    // Passes the image URL to the presenter's share flow with the value 1.
    override fun onClickShare(imageUrl: String) {
        mChatPresenter.shareAttachmentStraight(imageUrl,1)
    }

    // Opens another screen with optional extras. A request code of -1 means no result is expected.
    // When finish is set, the host activity closes after starting it.
    override fun transitionTo(toClass: Class<*>?, extras: Bundle?, requestCode: Int, finish: Boolean) {
        val intent = Intent(getContext(), toClass)
        if (extras != null) {
            intent.putExtras(extras)
        }
        if (requestCode != -1) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }

        if (finish && getActivity() != null) {
            requireActivity().finish()
        }
    }

    // Always shows the system chooser with the given title.
    override fun startActionIntent(intent: Intent, title: String) {
        startActivity(Intent.createChooser(intent, title))
    }

    // Closes the sheet, then toggles: picking the reaction the user already has removes it, and
    // any other pick sends it.
    override fun onReactionSelected(chatId: String?, reactionUnicode: String?, userReaction: String?) {
        bottomSheetDialog!!.dismiss()
        // For example, a current reaction of "U+2764" and a pick of "U+2764" deletes it.
        if (reactionUnicode != userReaction) {
            mChatPresenter.sendReaction(chatId, reactionUnicode)
        } else {
            mChatPresenter.deleteReaction(chatId)
        }
    }

    override fun sendReactionToast(reactionCode: String, message: Int) {
        // Turns a "U+XXXX" code point into the emoji it stands for.
        var unicode: String
        // For "U+2764", replace gives "0x2764", the text after "x" is "2764", and parsing it as
        // hex gives 10084, which toChars turns into one character.
        if (reactionCode.contains("U+")) {
            val uni = reactionCode.replace("U+", "0x")
            unicode = uni.substring(uni.indexOf("x") + 1)
            // A non-hex code after "U+" throws here.
            val hex = Integer.parseInt(unicode, 16)
            val emoji = Character.toChars(hex)
            unicode = String(emoji)
        } else {
            // Codes without "U+" add nothing to the message.
            unicode = ""
        }

        if (context != null && isAdded) {
            @SuppressLint("ShowToast")
            val toast = Toast.makeText(context, getString(message) + unicode, Toast.LENGTH_SHORT)
            // Shown along the top at full width, only while the fragment is attached.
            toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
            toast.show()
        }
    }

    // Same top placement for the removal message, without the attach check.
    override fun removeReactionToast(message: Int) {
        @SuppressLint("ShowToast")
        val toast = Toast.makeText(activity, getString(message), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
        toast.show()
    }

    override fun showToast(message: Int) {
        Toast.makeText(activity, getString(message), Toast.LENGTH_SHORT).show()
    }

    // Builds a moderation dialog without a title from the given layout, whose dismiss button
    // closes it.
    private fun getCmDialog(layout: Int): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        val dismissButton: MaterialButton = dialog.findViewById(R.id.cm_dismissButton)
        dismissButton.setOnClickListener { dialog.dismiss() }
        return dialog
    }

    // Shows the failed dialog only for a non-empty message, and hides the loading indicator before
    // showing it.
    override fun showCmError(message: String?) {
        if (!message.isNullOrEmpty()) {
            val dialog = getCmDialog(R.layout.dialog_cm_failed)
            dialog.findViewById<TextView>(R.id.cm_errorMessage).text = message
            dialog.findViewById<MaterialButton>(R.id.cm_dismissButton).setOnClickListener { dialog.dismiss() }
            hideLoadingIndicator()
            dialog.show()
        }
    }

    // Report success: cmBlock fills the message bubble and the block button, then the reported
    // categories are shown.
    override fun showCmSuccess(reportedContent: ReportedContent, chatItem: ChatItemResponse) {
        val dialog = getCmDialog(R.layout.dialog_cm_report_success)
        cmBlock(chatItem, dialog, false)
        val reportCategories = dialog.findViewById<TextView>(R.id.cm_report_categories)
        reportCategories.text = reportedContent.reportedCategoriesString
        dialog.show()
    }

    // Member report success. The bubble gets a message with only the sender set, so cmBlock hides
    // the text and, if the member was reported before, changes the title.
    override fun showCmUserSuccess(reportedUser: ReportedUser, chatSenderResponse: ChatSenderResponse, previouslyReported: Boolean) {
        val dialog = getCmDialog(R.layout.dialog_cm_report_success)
        val chatItem = ChatItemResponse().apply { sender = chatSenderResponse }
        cmBlock(chatItem, dialog, previouslyReported)
        val reportCategories = dialog.findViewById<TextView>(R.id.cm_report_categories)
        val reportTitle = dialog.findViewById<TextView>(R.id.report_title)
        reportTitle.setText(R.string.reported_member_title)
        // Each category is appended followed by a comma and a space. The categories list is forced
        // non-null.
        for (category in reportedUser.reportCategories!!) {
            reportCategories.append(category.name + ", ")
        }
        // Trusted senders cannot be blocked, so their block section is hidden.
        if (chatSenderResponse.trustedSender) {
            dialog.findViewById<LinearLayout>(R.id.block_member_layout).visibility = View.GONE
        }
        dialog.show()
    }

    // Block confirmation for a message's sender.
    private fun showCmBlockDialog(chatItem: ChatItemResponse) {
        val dialog = getCmDialog(R.layout.dialog_cm_block)
        cmBlock(chatItem, dialog, false)
        dialog.show()
    }


    // Fills a moderation dialog's bubble with the message or the sender only, and makes its
    // confirm button block the sender. The loading indicator is hidden at the end either way.
    private fun cmBlock(
        chatItem: ChatItemResponse?,
        dialog: Dialog,
        previouslyReported: Boolean,
    ) {
        val cmReportBubble = dialog.findViewById<CmMessageBubble>(R.id.cm_report_bubble)

        if (chatItem != null) {
            // A null message hides the text in the bubble.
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

            // Confirming closes the dialog, asks the presenter to block the sender's id and shows
            // the loading indicator, which hideLoadingIndicator ends.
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
            // Removes the bubble's child at index 1 after stretching it to full width.
            cmReportBubble.removeViewAt(1)
        }

        hideLoadingIndicator()
    }

    // Opens the image pager with the sender, text, image URLs and formatted time. Outbound images
    // show "you" as the name. Saving and sharing are turned off for local files.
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
        if ("outbound".equals(direction, ignoreCase = true)) {
            username = getString(R.string.you)
        }

        val intent = Intent(getActivity(), ImagePagerActivity::class.java)
        intent.putExtra("za.co.immedia.alchemy.extra.TITLE", username)
        intent.putExtra("za.co.immedia.alchemy.extra.DESCRIPTION", message)
        intent.putExtra("za.co.immedia.alchemy.extra.PHOTO_URLS", imageUrlList.toTypedArray())
        // The time is shown as "dd MMMM yyyy HH:mm".
        intent.putExtra(
            "za.co.immedia.alchemy.extra.SUBTITLE",
            DateHelper.format(time, "dd MMMM yyyy HH:mm")
        )
        intent.putExtra("za.co.immedia.alchemy.extra.ENABLE_SAVE", !isLocalFile)
        intent.putExtra("za.co.immedia.alchemy.extra.ENABLE_SHARE", !isLocalFile)
        intent.putExtra("za.co.immedia.alchemy.extra.IS_GIF", isGif)
        startActivity(intent)
    }

    override fun showVideoLinkView(videoUrl: String) {
        // URLs that YouTubeHelper recognises open the YouTube player; all others open the general
        // video player.
        val playerActivityClass: Class<*> = if (YouTubeHelper.isYoutubeUrl(videoUrl)) {
            YouTubeVideoPlaybackActivity::class.java
        } else {
            VideoPlayerActivity::class.java
        }
        val intent = Intent(getActivity(), playerActivityClass)
        intent.putExtra("video_url", videoUrl)
        startActivity(intent)
    }

    // Opens a file with another app. Local files on API 24 and up go through this app's
    // FileProvider as a content URI with read and write grants; older versions use a file URI;
    // remote files use their URL.
    override fun showFileView(url: String, fileName: String, isLocalFile: Boolean) {

        if (isLocalFile) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".provider" and must match the provider
                // declared for the app.
                val myUri = FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().getPackageName() + ".provider",
                    File(url)
                )
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = myUri
                // The grant flags let the chosen app read and write the URI.
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

                startActivity(Intent.createChooser(intent, "Open File"))
            } else {
                // File URIs are only used on versions before API 24.
                val intent =
                    Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.fromFile(File(url)))
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                val chooserIntent = Intent.createChooser(intent, "Open File")

                try {
                    startActivity(chooserIntent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "No app to open file", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // A remote URL is opened as is, without history.
            val intent =
                Intent(Intent.ACTION_VIEW)

            intent.setData(Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            val chooserIntent = Intent.createChooser(intent, "Open File")

            try {
                startActivity(chooserIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No app to open file", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A text long press asks the presenter for copy or share with type 0.
    override fun onTextLongPress(chatItem: ChatItemResponse) {
        mChatPresenter.copyShareContent(chatItem, 0)
    }

    // An attachment long press passes the adapter's attachment type.
    override fun onAttachmentLongPress(
        chatItemResponse: ChatItemResponse,
        attachmentType: Int
    ) {
        mChatPresenter.copyShareContent(chatItemResponse, attachmentType)
    }

    // Remembers the username for the sheet header, then builds the member sheet.
    override fun onUsernameLongPress(chatSenderResponse: ChatSenderResponse) {
        userProfileUsername = chatSenderResponse.username
        initProfileBottomSheet(chatSenderResponse)
    }

    override fun onThreadReplyClick(chatItem: ChatItemResponse) {

        // Threads can only be opened for messages with status delivered or pending; otherwise a
        // toast asks the user to resend.
        if(chatItem.status.lowercase() != "delivered" && chatItem.status.lowercase() != "pending"){
            showToast("Topic message has not been sent yet. Please try to resend")
            return
        }
        
        // The thread screen gets the whole message and the verified flag.
        val intent = Intent(getActivity(), ChatThreadActivity::class.java)
        intent.putExtra("za.co.immedia.alchemy.extra.CHAT_MESSAGE", chatItem)
        intent.putExtra("extra_chat_group_user_verified", mUserVerified)
        startActivity(intent)
    }

    // Scrolls to the message a reply quotes, found by id, or shows "Message not found" when that
    // message is not loaded.
    override fun onReplyClick(chatItem: ChatItemResponse) {
        if (mChatAdapter != null && !mChatAdapter?.chatItems.isNullOrEmpty()) {

            var index = -1
            // Linear search; the first match wins.
            for (i in 0 until mChatAdapter?.chatItems!!.size) {
                if (mChatAdapter?.chatItems!![i].id == chatItem.parentMessage.id) {
                    index = i
                    break
                }
            }

            if (index != -1) {
                val position = index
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

    // Sends a failed message again with its original id and tracking id, and true as the resend
    // flag. Text goes through sendChat; attachments are chosen by the first attachment's type,
    // ignoring case.
    override fun onResendMessage(chatItem: ChatItemResponse) {
        if (chatItem.attachments.isNullOrEmpty()) {
            mChatPresenter.sendChat(
                SendChatRequest(
                    chatItem.message,
                    chatItem.groupId,
                    chatItem.trackingId
                ), null, chatItem.id, true
            )
        } else {
            val attachment = chatItem.attachments?.get(0)

            // Locations and contact cards resend their stored text value with their own attachment
            // type and no file.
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
                // Videos resend the file path with the stored thumbnail.
                mChatPresenter.sendChatAttachment(
                    attachment!!.messageAttachmentValue,attachment.thumbnail, getFileMimeType(attachment.messageAttachmentValue), chatItem.message,
                    mGroupId, null, null, chatItem.id,true
                )
            }else{
                // Any other attachment resends its path with a MIME type guessed from the
                // extension.
                mChatPresenter.sendChatAttachment(
                    attachment?.messageAttachmentValue,null, getFileMimeType(attachment?.messageAttachmentValue), chatItem.message,
                    mGroupId, null, null, chatItem.id,true
                )
            }
        }
    }

    // Reconnects only while added, bound and disconnected; otherwise nothing happens.
    private fun startSocketIfEnded(){
        if(isAdded && mWebSocketService!=null) {
            if(!mWebSocketService!!.isSocketConnected) {
                mWebSocketService!!.reConnectSocket()
            }
        }

    }

    // Opens the player with a single URI list and the view-list action string.
    override fun showVideoView(videoUrl: String, contentType: AttachmentType) {
        val intent = Intent(context, PlayerActivity::class.java)
        intent.putExtra("uri_list", arrayOf<String>(videoUrl))
        intent.action = "com.google.android.exoplayer.demo.action.VIEW_LIST"
        startActivity(intent)
    }

    // Opens contact details with the first attachment's value, the vCard text, under "VCard".
    override fun onContactCardClick(chatItemResponse: ChatItemResponse) {
        Timber.d("On Contact Card Click")

        val contactCardUrl = chatItemResponse.attachments.get(0).messageAttachmentValue

        val intent = Intent(activity, ContactDetailActivity::class.java)
        intent.putExtra("VCard",contactCardUrl)
        startActivity(intent)
    }

    /************************************
     * TIMER HANDLER                    *
     ************************************/



    inner class MyTimerTask : TimerTask() {
        /**
         * Runs on the Timer's thread once per second. It computes the elapsed time since startTime
         * and posts the mm:ss label to the UI thread.
         */
        override fun run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;

            // Minutes wrap at each hour and seconds at each minute. 75 000 ms gives "01:15"; 3 725
            // 000 ms gives 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so "02:05", with the
            // hour dropped.
            var updatedTimeString = String.format(
                Locale.ENGLISH,
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(updatedTime) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(updatedTime)),
                TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                )
            )
            // Seconds part plus the label, printed to standard output.
            var update =
                 (TimeUnit.MILLISECONDS.toSeconds(updatedTime) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(updatedTime)
                )).toString()+" hms "+updatedTimeString

            println(update)

            // The label is only updated while the host activity exists; a failure shows the
            // generic toast.
            if (activity != null) {
                requireActivity().runOnUiThread {
                    try {
                        binding!!.idTimerTextView.setText(updatedTimeString)
                    }catch (e: Exception){
                        genericError()
                    }
                }
            }
        }
    }


    // Compresses a video off the main thread, then on the main thread makes a thumbnail, adds a
    // "Video" temporary entry and uploads the compressed file with the thumbnail.
    private class VideoCompressionTask(
        private val fragment: ChatMessageKtFragment?,
        private val contentType: String?,
        private val captionText: String?,
        private val mGroupId: String?
    ) : AsyncTask<String, String, String>() {

        /**
         * paths[1] is the source and paths[2] the target folder. A URISyntaxException gives null.
         */
        override fun doInBackground(vararg paths: String): String? {
            if (fragment != null) {
                try {
                    return SiliCompressor.with(fragment.context).compressVideo(paths[1],paths[2])
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
            return  null
        }
        /**
         * Loading starts before compression, which also blocks scroll paging.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            fragment?.startLoading()
        }
        /**
         * Loading stops first, whatever the result.
         */
        override fun onPostExecute(compressedFilePath: String?) {
            super.onPostExecute(compressedFilePath)
            if (fragment == null) return
            fragment.stopLoading()

            // No thumbnail means nothing is sent and the method returns.
            val videoThumbnailBitmap = ThumbnailUtils.createVideoThumbnail(
                compressedFilePath!!, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
            ) ?: return
            // The thumbnail bitmap is saved to a file whose path goes into the attachment and the
            // upload.
            val file = fragment.fileHelper.saveBitmap(videoThumbnailBitmap)

            val attachment = Attachment()
            attachment.id = System.currentTimeMillis().toString()
            attachment.messageAttachmentType = "Video"
            attachment.messageAttachmentValue = compressedFilePath
            attachment.originalFileName = fragment.getFileName(Uri.parse(compressedFilePath))
            attachment.thumbnail = file.absolutePath
            val tempChatItemResponse  = fragment.getTempChatItemResponse(
                SendChatRequest(captionText, mGroupId, UUID.randomUUID().toString()), attachment)
            // The upload carries the compressed file, the thumbnail, the MIME type and caption
            // given to the task, and the temporary entry's id.
            fragment.mChatPresenter.sendChatAttachment(compressedFilePath,file.absolutePath,contentType,captionText,mGroupId,null,null,tempChatItemResponse.id,false)

        }
    }


    // Handles the record button's touch sequence: press starts recording, release stops and offers
    // to send, and sliding left far enough cancels and deletes. A new instance is installed after
    // each stop, which resets the captured start point.
    inner class VoiceNoteRecordTouchListener : View.OnTouchListener {
        /**
         * True after the first move or cancel event has stored the start point in upX1 and upY1.
         */
        private var isTouchCaptured = false
        private var upX1 = 0f
        private var upX2 = 0f
        private var upY1 = 0f
        private var upY2 = 0f
        var dx = 0f
        /**
         * Minimum horizontal travel, in pixels, before a slide counts.
         */
        private val min_distance = 100

        /**
         * Every event ends the pulse animation and turns off paging of the chat pager, so a slide
         * does not change pages.
         */
        override fun onTouch(view: View, ev: MotionEvent): Boolean {
            val action = ev.actionMasked
            cancelAudioButtonRecordPulseAnimation()
            // The pager is looked up on the activity and may be missing.
            val mChatPager =
                requireActivity().findViewById<DisableableViewPager>(R.id.chat_pager)
            mChatPager?.setPagingEnabled(false)
            when (action) {
                // Press: without microphone permission it only requests it; otherwise it resets
                // the rows, swaps the composer for the recorder view, shows the cancel hints,
                // scales the button up by half, posts event 1 and starts recording.
                MotionEvent.ACTION_DOWN -> {
                    mToolTipsManager!!.findAndDismiss(binding!!.idAndroidButtonRecord)
                    if (!PermissionUtils.isGranted(requireContext(), Manifest.permission.RECORD_AUDIO)) {
                        multiplePermissionLauncher.launch(VOICE_PERMISSIONS_ARRAY)
                    } else {
                        // Resetting all rows stops any audio row playing in the list.
                        mChatAdapter?.resetAllItems()
                        dx = view.x - ev.x
                        binding!!.activityChatMessageEditText.visibility = View.GONE
                        binding!!.idCameraChatButton.visibility = View.GONE
                        binding!!.attachButton.visibility = View.GONE
                        binding!!.idPodcastRecorderContainer.visibility = View.VISIBLE
                        // The chevron is moved to margin 0 and made fully visible.
                        val params: RelativeLayout.LayoutParams =
                            binding!!.idRecordingCancelChevron.layoutParams as RelativeLayout.LayoutParams
                        params.rightMargin = 0
                        binding!!.idRecordingCancelChevron.layoutParams = params
                        binding!!.idRecordingCancelChevron.alpha = 1f

                        binding!!.idCancel1.animate().alpha(1f).setDuration(1200).start()
                        binding!!.idCancel2.animate().alpha(1f).setDuration(1200).start()
                        binding!!.idCancelText.animate().alpha(1f).setDuration(2000).start()
                        binding!!.idAndroidButtonRecord.performHapticFeedback( HapticFeedbackConstants.KEYBOARD_TAP)
                        view.animate().scaleXBy(0.5f).setDuration(250).setInterpolator(BounceInterpolator())
                            .start()
                        view.animate().scaleYBy(0.5f).setDuration(250).setInterpolator(BounceInterpolator())
                            .start()
                        // Each press starts uncancelled.
                        isRecordingCanceled = false
                        // Posted as sticky, so a subscriber registering later still receives it.
                        val messageEvent = MessageEvent()
                        messageEvent.message = 1
                        EventBus.getDefault().postSticky(messageEvent)
                        startRecording()
                    }
                }
                // Release: with microphone permission, it stops recording, posts event 2, returns
                // the button and turns pager paging back on.
                MotionEvent.ACTION_UP -> {
                    if (rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
                        stopRecording()
                        val messageEvent = MessageEvent()
                        messageEvent.message = 2
                        EventBus.getDefault().postSticky(messageEvent)
                        snapButtonToHome(view)
                        mChatPager?.setPagingEnabled(true)
                    }
                }
                // Cancel stops and returns the button, then runs the same slide check as a move.
                MotionEvent.ACTION_CANCEL -> {
                    stopRecording()
                    snapButtonToHome(view)
                    // The first event only stores the start point.
                    if (!isTouchCaptured) {
                        upX1 = ev.x
                        upY1 = ev.y
                        isTouchCaptured = true
                    } else {
                        upX2 = ev.x
                        upY2 = ev.y
                        val deltaX = upX1 - upX2
                        val deltaY = upY1 - upY2
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            if (Math.abs(deltaX) > min_distance) {
                                // A rightward slide is consumed and does nothing.
                                if (deltaX < 0) return true // right
                                if (deltaX > 0) { // left
                                    view.animate().x(ev.rawX + deltaX).setDuration(0).start()
                                    binding!!.idRecordingCancelChevron.x =
                                        view.x - binding!!.idRecordingCancelChevron.width
                                    // Once the button's x is left of 200 dp, the recording is
                                    // marked cancelled, released by a synthetic UP and deleted.
                                    if (DisplayUtil.dpToPx(200f) > view.x) {
                                        isRecordingCanceled = true
                                        releaseDownMotionEvent(binding!!.idAndroidButtonRecord)
                                        cancelMediaRecording(currentFile)
                                    }
                                }
                            }
                            return true
                        }
                    }
                }
                // Moves compare the current point with the first captured one. For a start x of
                // 300 and current x of 150, deltaX is 150, which is over 100 and to the left, so
                // the button follows the finger.
                MotionEvent.ACTION_MOVE -> if (!isTouchCaptured) {
                    upX1 = ev.x
                    upY1 = ev.y
                    isTouchCaptured = true
                } else {
                    upX2 = ev.x
                    upY2 = ev.y
                    val deltaX = upX1 - upX2
                    val deltaY = upY1 - upY2
                    // Mainly vertical movement is not treated as a slide.
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (Math.abs(deltaX) > min_distance) {
                            if (deltaX < 0) return true // right
                            if (deltaX > 0) { // left
                                // The button jumps to the raw x plus the offset, and the chevron
                                // stays just left of it.
                                view.animate().x(ev.rawX + deltaX).setDuration(0).start()
                                binding!!.idRecordingCancelChevron.x =
                                    view.x - binding!!.idRecordingCancelChevron.width
                                // dpToPx converts the 200 dp limit to pixels, so the limit is the
                                // same on every screen density.
                                if (DisplayUtil.dpToPx(200f) > view.x) {
                                    isRecordingCanceled = true
                                    releaseDownMotionEvent(binding!!.idAndroidButtonRecord)
                                    cancelMediaRecording(currentFile)
                                }
                            }
                        }
                        return true
                    }
                }
            }
            // Every event is consumed, so the button gets the whole gesture and clicks never fire.
            return true
        }
    }}
