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

/**
 * Chat screen. It is the view for ChatPresenter and also receives chat-list, image-preview and
 * reaction-pick callbacks, so all of those land on this one instance.
 */
class ChatMessageKtFragment
    : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {
    // This is an RxJava 1 CompositeSubscription. After unsubscribe() it stays closed and
    // unsubscribes anything added later at once, while clear() keeps it usable.
    @Inject
    internal lateinit var mCompositeSubscription: CompositeSubscription

    @Inject
    internal lateinit var mSettingsHelper: SettingsHelper

    @Inject
    internal lateinit var fileHelper: FileHelper

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    // The same Runnable instances are kept because Handler.removeCallbacks only cancels a post
    // that matches by instance.
    private var mRunStartLoading: Runnable? = null
    private var mRunStopLoading: Runnable? = null
    // Bound to the main looper, so anything posted here runs on the UI thread whichever thread
    // posts it.
    private val mHandlerLoading = Handler(Looper.getMainLooper())
    var mGroupId: String? = null
    // Other classes can read this, but only this fragment changes it.
    var isLoadingForward: Boolean = false
        private set
    var lastViewedMessageDate: String? = null

    var fromDate: Long = 0
    var dbFromDateBackward: Long = 0
    private var dbLastDate: Long = 0
    private var dbFirstDate: Long = 0
    var dbFromDate: Long = 0
    var currentOffset: Int = 0
    private var apiLastDate: Long = 0
    var mChatID: String? = null
    private var mGroupName: String? = null
    private var mToolTipsManager: ToolTipsManager? = null
    private var mTipBuilder: ToolTip.Builder? = null
    private var mReadOnly: Boolean = false
    var isFromPushNotification: Boolean = false

    private var currentFile: String? = null
    // Inside this class, "activity" means this nullable field, not the fragment's host-activity
    // accessor. It stays null until something assigns it.
    private var activity: Activity? = null

    // unbindService throws IllegalArgumentException for a connection that is not bound, so
    // unbinding should check this flag first.
    private var mIsWebSocketServiceBound: Boolean = false
    private var mWebSocketService: WebSocketService? = null
    private var mWebSocketServiceIntent: Intent? = null
    private var isRecordingCanceled: Boolean = false

    private var timer: Timer? = null
    private var userProfileSheet: LayoutBottomSheetUserProfileBinding? = null
    // Scoped to this fragment, so it outlives configuration changes. Being lazy, it must not be
    // read before the fragment is attached, because its ViewModelStore does not exist before then.
    private val chatsViewModel by lazy {
        ViewModelProvider(this).get(ChatViewModel::class.java)
    }

    private var imageFile: File? = null

    @Inject
    lateinit var mediaHelper: MediaHelper
    private var mRecorder: MediaRecorder? = null
    private var startTime: Long = 0
    private var timeInMilliseconds: Long = 0
    private var timeSwapBuff: Long = 0
    private var updatedTime: Long = 0

    private var bundle: Bundle? = null
    private var mUserVerified: Boolean = false

    private var mButtonRecordScaleDownAnimator: ObjectAnimator? = null
    private var beepAnimatorSet: AnimatorSet? = null

    private var isLoading: Boolean = false
    private var userProfileUsername: String? = null
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    val limit: Int = 0

    private var fetchFromDate: String? = null
    private var fetchBackwardFromDate: String? = null

    private var firstVisibleItemPosition: Int = 0
    private var lastVisibleItemPosition: Int = 0
    private var lastCompletelyVisibleItemPosition: Int = 0
    private var isShowingScrollDown: Boolean = false
    private var floaterDismissed: Boolean = false
    private var mUnreadMessagesCount: Int = 0
    private var lastDateTimeStamp: Long = 0
    // The list is read from outside, but only this fragment replaces it.
    var mChatItems: List<ChatItemResponse>? = null
        private set
    // Reading this before it is assigned throws UninitializedPropertyAccessException. The same
    // holds for binding and the launcher and receivers below.
    lateinit var mChatAdapter: ChatAdapterK
        private set

    private var previousPageNo: String? = null
    var nextPageNo: String? = null
    var previousMissingSequence: String? = null

    lateinit var binding: FragmentChatBinding
    private var mGroupType: String? = null
    private var rxPermissions: RxPermissions? = null
    private var mChatCampaign: ChatCampaign? = null

    // An ActivityResultLauncher has to be registered while the fragment is being created.
    // Registering it later, once the fragment is started, throws.
    private lateinit var multiplePermissionLauncher: ActivityResultLauncher<Array<String>>

    private lateinit var mWebSocketChatMessageReceivedBroadcastReceiver: BroadcastReceiver
    private lateinit var socketConnectionBroadcastReceiver: BroadcastReceiver
    private lateinit var mWebSocketServiceConnection: ServiceConnection
    private lateinit var mPlaybackProgressBroadcastReceiver: BroadcastReceiver

    // Request codes here tell apart which launched activity or permission request a result belongs
    // to.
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

        const val FILE_PERMISSIONS_ALL = 20
        private const val VOICE_PERMISSIONS_ALL = 21
        private const val CAMERA_PERMISSIONS_ALL = 22
        private const val CONTACTS_PERMISSIONS_ALL = 23
        private const val LOCATION_PERMISSIONS_ALL = 23
        /**
         * Public so other classes can ask for the same storage permissions.
         */
        val FILE_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        private val VOICE_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.RECORD_AUDIO)
        /**
         * The camera needs RECORD_AUDIO as well as CAMERA, so video capture has sound.
         */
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

        const val REQUEST_MEDIA_PREVIEW = 2

        const val REQUEST_ADD_CONTACT = 11

        const val REQUEST_ATTACHMENT_PREVIEW_RESULT = 100

        private const val AUDIO_FORMAT = "aac"
    }
}
