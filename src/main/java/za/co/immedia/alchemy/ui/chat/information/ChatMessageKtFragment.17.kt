package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.provider.MediaStore
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.BounceInterpolator
import android.widget.RelativeLayout
import com.iceteck.silicompressorr.SiliCompressor
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tomergoldst.tooltips.ToolTipsManager
import java.net.URISyntaxException
import java.util.UUID
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.home.MessageEvent
import za.co.immedia.alchemy.utils.FileHelper
import za.co.immedia.alchemy.utils.permissions.PermissionUtils
import za.co.immedia.alchemy.utils.ui.DisplayUtil
import za.co.immedia.alchemy.widgets.CustomImageOverlayView
import za.co.immedia.alchemy.widgets.DisableableViewPager

class ChatMessageKtFragment : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface,CustomImageOverlayView.ImagePreviewListener ,ReactionAdapterK.ReactionSelectedListener{

    private var binding: FragmentChatBinding? = null

    private lateinit var mGroupId:String

    private var mToolTipsManager: ToolTipsManager? = null



    @Inject
    lateinit var fileHelper: FileHelper

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    private lateinit var rxPermissions: RxPermissions
    private lateinit var mChatAdapter: ChatAdapterK

    private var isRecordingCanceled=false



    /**
     * Compresses a video off the main thread, then builds a thumbnail and sends the result as a
     * chat attachment. The loading indicator stays up from onPreExecute until onPostExecute.
     */
    private class VideoCompressionTask(
        private val contextReference: ChatMessageKtFragment?,
        private val contentType: String,
        private val captionText: String,
        private val mGroupId: String
    ) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg paths: String): String? {
            if (contextReference != null) {
                try {
                    // Only paths[1] (source) and paths[2] (destination) are read, so execute needs
                    // at least three arguments. A URISyntaxException is logged and yields null.
                    return SiliCompressor.with(contextReference.context).compressVideo(paths[1],paths[2])
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                }
            }
            return  null
        }
        override fun onPreExecute() {
            super.onPreExecute()
            contextReference?.startLoading()
        }
        override fun onPostExecute(compressedFilePath: String?) {
            super.onPostExecute(compressedFilePath)
            if (contextReference == null) return
            contextReference.stopLoading()

            // If no thumbnail can be made, the method returns here and nothing is sent.
            val videoThumbnailBitmap = ThumbnailUtils.createVideoThumbnail(
                compressedFilePath!!, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
            ) ?: return
            val file = contextReference.fileHelper.saveBitmap(videoThumbnailBitmap)

            val attachment = Attachment()
            attachment.id = System.currentTimeMillis().toString()
            attachment.messageAttachmentType = "Video"
            attachment.messageAttachmentValue = compressedFilePath
            attachment.originalFileName = contextReference.getFileName(Uri.parse(compressedFilePath))
            attachment.thumbnail = file.absolutePath
            // The temp item's id is passed to sendChatAttachment so the sent message can be
            // matched to this locally created item.
            val tempChatItemResponse  = contextReference.getTempChatItemResponse(
                SendChatRequest(captionText, mGroupId, UUID.randomUUID().toString()), attachment)
            contextReference.mChatPresenter.sendChatAttachment(compressedFilePath,file.absolutePath,contentType,captionText,mGroupId,null,null,tempChatItemResponse.id,false)

        }
    }

      companion object{
          private val VOICE_PERMISSIONS_ARRAY = arrayOf(Manifest.permission.RECORD_AUDIO)
          }

    /**
     * Press-and-hold to record a voice note, with drag-left-to-cancel. Returning true consumes
     * every event so MOVE and UP keep arriving after DOWN.
     */
    inner class VoiceNoteRecordTouchListener : View.OnTouchListener {
        private var isTouchCaptured = false
        private var upX1 = 0f
        private var upX2 = 0f
        private var upY1 = 0f
        private var upY2 = 0f
        var dx = 0f
        private val min_distance = 100

        override fun onTouch(view: View, ev: MotionEvent): Boolean {
            val action = ev.actionMasked
            // Runs on every touch event, so the pulse animation stops as soon as the user touches
            // the button.
            cancelAudioButtonRecordPulseAnimation()
            val mChatPager =
                requireActivity().findViewById<DisableableViewPager>(R.id.chat_pager)
            // Stops the pager from taking horizontal drags meant for slide-to-cancel. It is turned
            // back on only in the ACTION_UP branch when audio permission is granted.
            mChatPager?.setPagingEnabled(false)
            val y: Float
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    mToolTipsManager!!.findAndDismiss(binding!!.idAndroidButtonRecord)
                    // Without permission, DOWN only requests it and recording does not start.
                    // ACTION_UP checks the same permission, so it skips stopRecording in that
                    // case.
                    if (!PermissionUtils.isGranted(requireContext(), Manifest.permission.RECORD_AUDIO)) {
                        multiplePermissionLauncher.launch(VOICE_PERMISSIONS_ARRAY)
                    } else {
                        mChatAdapter.resetAllItems()
                        dx = view.x - ev.x
                        binding!!.activityChatMessageEditText.visibility = View.GONE
                        binding!!.idCameraChatButton.visibility = View.GONE
                        binding!!.attachButton.visibility = View.GONE
                        binding!!.idPodcastRecorderContainer.visibility = View.VISIBLE
                        val params: RelativeLayout.LayoutParams =
                            binding!!.idRecordingCancelChevron.layoutParams as RelativeLayout.LayoutParams
                        // Puts the chevron back at its start position and full opacity, since a
                        // previous drag moved it.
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
                        // Cleared before recording starts so only a drag in this gesture can mark
                        // it cancelled.
                        isRecordingCanceled = false
                        var messageEvent1 = MessageEvent()
                        messageEvent1.message = 1
                        // Sticky, so subscribers that register later still receive the latest
                        // start (1) or stop (2) state.
                        EventBus.getDefault().postSticky(messageEvent1)
                        startRecording()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (rxPermissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
                        stopRecording()
                        var messageEvent1 = MessageEvent()
                        messageEvent1.message = 2
                        EventBus.getDefault().postSticky(messageEvent1)
                        snapButtonToHome(view)
                        mChatPager?.setPagingEnabled(true)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    stopRecording()
                    snapButtonToHome(view)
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
                                if (deltaX < 0) return true // right
                                if (deltaX > 0) { // left
                                    view.animate().x(ev.rawX + deltaX).setDuration(0).start()
                                    binding!!.idRecordingCancelChevron.x =
                                        view.x - binding!!.idRecordingCancelChevron.width
                                    // Cancels once the button's left edge has been dragged within
                                    // 200dp of the parent's left side.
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
                // The first MOVE records the reference point. Later moves count as a horizontal
                // drag only when |deltaX| beats |deltaY| and exceeds 100px. For example, deltaX =
                // 150 with deltaY = 20 moves the button, while deltaX = 80 is ignored.
                MotionEvent.ACTION_MOVE -> if (!isTouchCaptured) {
                    upX1 = ev.x
                    upY1 = ev.y
                    isTouchCaptured = true
                } else {
                    upX2 = ev.x
                    upY2 = ev.y
                    val deltaX = upX1 - upX2
                    y = upY2
                    val deltaY = upY1 - y
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        if (Math.abs(deltaX) > min_distance) {
                            if (deltaX < 0) return true // right
                            if (deltaX > 0) { // left
                                // A zero duration makes the button follow the finger with no lag.
                                // The chevron is then placed flush against the button's left edge.
                                view.animate().x(ev.rawX + deltaX).setDuration(0).start()
                                binding!!.idRecordingCancelChevron.x =
                                    view.x - binding!!.idRecordingCancelChevron.width
                                if (DisplayUtil.dpToPx(200f) > view.x) {
                                    // The flag is set before releaseDownMotionEvent runs, so it is
                                    // already true while the gesture is being released.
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
            return true
        }
    }}
