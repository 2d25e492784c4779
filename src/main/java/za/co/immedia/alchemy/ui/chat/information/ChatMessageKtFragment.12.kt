package za.co.immedia.alchemy.ui.chat.information

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.SystemClock
import android.os.Vibrator
import android.text.TextUtils
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.helperkit.utils.NetworkUtils

class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {

    internal var mGroupId: String? = null
    internal var binding: FragmentChatBinding? = null
    internal var mGroupType: String? = null
    internal var mChatAdapter: ChatAdapterK? = null

    private var mIsWebSocketServiceBound: Boolean = false
    private lateinit var mWebSocketServiceConnection: ServiceConnection
    private var mWebSocketService: WebSocketService? = null
    private var mWebSocketServiceIntent: Intent? = null
    private lateinit var mWebSocketChatMessageReceivedBroadcastReceiver: BroadcastReceiver
    private lateinit var socketConnectionBroadcastReceiver: BroadcastReceiver

    private var lastCompletelyVisibleItemPosition: Int = 0


    override fun setChatMessageText(messageText: String) {
        binding?.activityChatMessageEditText?.setText(messageText)
        binding?.activityChatMessageEditText?.isEnabled = true
        binding?.activityChatMessageEditText?.requestFocus()

        // This puts the cursor at the end of the text. A null text gives position 0.
        binding?.activityChatMessageEditText?.setSelection(binding?.activityChatMessageEditText?.text?.length ?: 0)

    }

    private var activity: Activity? = null

    override fun getStringExtra(extraSharedImage: String): String {
        // This throws if the activity intent has no such extra.
        return requireActivity().intent.getStringExtra(extraSharedImage)!!
    }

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

    private var currentFile: String? = null


    private fun startRecording() {
        startRecordingTimer()
        currentFile = startMediaRecording()
    }

    /*
    * The timer below updates the elapsed recording time once a second,
    * counted from startTime.
    * */

    private var timer: Timer? = null
    private var startTime: Long = 0

    private fun startRecordingTimer() {
        startStopRecordingAnimation(true)
        startTime = SystemClock.uptimeMillis()
        timer = Timer()
        val timerTask = MyTimerTask()
        // The first tick fires 1000 ms after start and then every 1000 ms. uptimeMillis does not
        // count time spent in deep sleep.
        timer!!.schedule(timerTask, 1000, 1000)
    }

    private fun stopRecording() {
        binding?.idRecordingCancelChevron?.animate()?.cancel()
        // This stops the parent from taking over the touch stream while the recording is torn
        // down.
        binding?.idAndroidButtonRecord?.parent
            ?.requestDisallowInterceptTouchEvent(true)

        binding?.idAndroidButtonRecord?.setOnTouchListener(null)
        startStopRecordingAnimation(false)
        stopRecordingTimer()
        stopMediaRecording()
        // A new listener object is installed, so no state held by the previous one carries over to
        // the next press.
        binding?.idAndroidButtonRecord?.setOnTouchListener(VoiceNoteRecordTouchListener())
    }

    /*
     * Cancels the recording timer and resets the elapsed time label.
     * */
    private fun stopRecordingTimer() {
        if (timer != null) {
            startTime = 0
            timer!!.cancel()
        }
        // The label is reset even when no timer was ever started.
        binding!!.idTimerTextView.setText(R.string.default_start_time)
    }

    private var beepAnimatorSet: AnimatorSet? = null
    private fun startStopRecordingAnimation(isStart: Boolean) {

        if (isStart) {
            // The animator set is built on the first start only. Later starts resume the paused
            // set instead of making a new one.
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

                fadeOutAnimator.repeatCount = ValueAnimator.INFINITE
                fadeInAnimator.repeatCount = ValueAnimator.INFINITE
                holdAnimator.repeatCount = ValueAnimator.INFINITE


                beepAnimatorSet!!.playSequentially(fadeOutAnimator, fadeInAnimator, holdAnimator)
                beepAnimatorSet!!.start()

            } else if (beepAnimatorSet!!.isPaused) {
                beepAnimatorSet!!.resume()

            }


        } else {
            if (beepAnimatorSet != null) {
                // The set is paused rather than cancelled, so the next recording resumes it.
                beepAnimatorSet!!.pause()
            }
        }


    }

    private fun vibrate() {
        try {
            val vibrator =
                requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
            vibrator?.vibrate(150)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        fun getFILE_PERMISSIONS_ARRAY(): Array<String> {
            return FILE_PERMISSIONS_ARRAY
        }
    }

    /**
     * Receives the media player's playback progress broadcasts.
     */
    private lateinit var mPlaybackProgressBroadcastReceiver: BroadcastReceiver


    private fun sendAccessTokenOverWebSocket() {
        if (mWebSocketService != null) {
            mWebSocketService!!.sendMessageAccessToken()
        }
    }


    override fun onResume() {
        super.onResume()

        // Binding is tried only while online and only when no intent was made yet. Once the intent
        // is set, later resumes do not bind again.
        if (mWebSocketServiceIntent == null && !mIsWebSocketServiceBound && NetworkUtils.isOnline(requireActivity())
        ) {

            mWebSocketServiceIntent = Intent(activity, WebSocketService::class.java)
            mIsWebSocketServiceBound = requireActivity().bindService(
                mWebSocketServiceIntent!!,
                mWebSocketServiceConnection,
                Context.BIND_AUTO_CREATE
            )

        }

        val filter = IntentFilter()
        filter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_RECEIVED")
        filter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_DELETED")
        filter.addAction("za.co.immedia.fabrik.izwi.service.WebSocketService.action.CHAT_MESSAGE_UPDATED")
        // From API 33 a receiver can be marked not exported, so broadcasts from other apps are not
        // delivered to it. Older versions use the plain overload.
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

        // A sheet left open when the fragment was paused is closed on return.
        if (binding?.bottomsheet?.isSheetShowing == true || binding?.bottomsheet?.isShown == true) {
            binding?.bottomsheet?.dismissSheet()
        }
        handleShareIntent()


        val mSettingsHelper = getMSettingsHelper()!!

        // Restore the saved draft for this chat.
        val lastTypedText = mSettingsHelper.getLastTypedText(mGroupId)

        if (!TextUtils.isEmpty(lastTypedText)) {
            binding?.activityChatMessageEditText?.isEnabled = true
            setChatMessageText(lastTypedText!!)

        }

        startSocketIfEnded()

    }


    override fun onPause() {
        super.onPause()
        requireActivity().unregisterReceiver(mPlaybackProgressBroadcastReceiver)
        // Unlike the playback receiver, these two unregisters are wrapped because onDestroy can
        // also unregister the message receiver. A second unregister throws
        // IllegalArgumentException.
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

        val mGroupType = mGroupType
        val isThreadGroup = mGroupType == "ThreadChatGroup"
        // Both players are stopped: the true and the false variant, each for this group's thread
        // type.
        mChatAdapter?.stopAudioPlayer(true, isThreadGroup)
        mChatAdapter?.stopAudioPlayer(false, isThreadGroup)




        // This saves the draft per group id. onResume restores it when it is not empty.
        val draft = getChatTextMessage()
        getMSettingsHelper()?.setLastTypedText(mGroupId, draft)

        mChatAdapter?.let { adapter ->
            val items = adapter.getChatItems()
            // The size check keeps the saved index in range when the list has shrunk since it was
            // recorded; an empty list saves nothing.
            if (items.isNotEmpty() && items.size > lastCompletelyVisibleItemPosition) {
                var item = items[lastCompletelyVisibleItemPosition]
                var idx = lastCompletelyVisibleItemPosition
                // If the visible row is a header/lastread, walk backward to find the real message.
                while (isHeaderLastRead(item) && idx > 0) {
                    idx--
                    item = items[idx]
                }
                // If the walk reaches index 0 and that row is still a header, or the row has no
                // createdAt, nothing is stored and the earlier saved position is kept.
                if (!isHeaderLastRead(item) && !item.createdAt.isNullOrEmpty()) {
                    MessageDbCache.getInstance()
                        .setLastViewedMessage(mGroupId ?: "", item.createdAt)
                }
            }
        }


    }

    private fun isHeaderLastRead(chat: ChatItemResponse): Boolean =
        chat.isHeader|| chat.type?.equals("lastread", ignoreCase = true) == true


    override fun onDestroy() {
        super.onDestroy()

        stopLoading()

        // This only runs when the service was bound. The message receiver may already be gone
        // after onPause, hence the catch. The flag is cleared only when unbind succeeds.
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

        setPendingMessagesAsFailed()
    }

    private fun setPendingMessagesAsFailed() {
        // This uses its own IO scope rather than one tied to the fragment, so the update is not
        // cancelled when the fragment is destroyed. A null group id becomes "".
        CoroutineScope(Dispatchers.IO).launch {
            val dto = DbHelper.getInstance().groupMessageRepo()
            dto.updatePendingMessagesToFailed(mGroupId ?: "")
        }
    }

}
