package za.co.immedia.alchemy.ui.chat.information

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.flipboard.bottomsheet.commons.MediaPickerSheetView
import com.tomergoldst.tooltips.ToolTip
import com.tomergoldst.tooltips.ToolTipsManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import timber.log.Timber
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.attachmentpopup.AttachmentPopUp
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.FileLog
import za.co.immedia.alchemy.utils.FileUtils
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

class ChatMessageKtFragment : BaseFragment(), ChatView, ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {

    private var activity: Activity? = null

    var mGroupId: String? = null
    var mGroupType: String? = null
    private var imageFile: File? = null

    var binding: FragmentChatBinding? = null

    private var mRecorder: MediaRecorder? = null

    private var mToolTipsManager: ToolTipsManager? = null
    private var mTipBuilder: ToolTip.Builder? = null

    private var currentFile : String ?= null

    private var timeInMilliseconds = 0L

    private fun startMediaRecording(): String {

        val file = getNewVoiceNoteRecordingFilePath()

        mRecorder = MediaRecorder()


        // MediaRecorder needs its source, then output format, then file and encoder settings, in
        // this order before prepare().
        mRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)

        // ADTS framing matches the ".aac" extension of the path.
        mRecorder?.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)

        mRecorder?.setOutputFile(file)
        mRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // Mono at 48 kHz and 64 kbps is about 8 KB per second, so one minute is roughly 480 KB.
        mRecorder?.setAudioChannels(1)
        mRecorder?.setAudioSamplingRate(48000)
        mRecorder?.setAudioEncodingBitRate(64000)

        try {
            mRecorder?.prepare()
        } catch (ioe: IOException) {
            FileLog.e("prepare() failed")
            // The path is still returned but nothing records to it. The later stop() then throws
            // and is caught in stopMediaRecording.
            return file
        }

        try {
            mRecorder?.start()
        } catch (e: Exception) {
            FileLog.e("Unable to start recorder", e)
        }

        testShowListOfRecordedFiles()

        return file
    }

    private fun stopMediaRecording() {
        if (mRecorder != null) {
            try {
                mRecorder!!.stop()

                // Only recordings of at least 1000 ms that were not cancelled go to the send
                // popup. A shorter one shows the tooltip instead, and a cancelled one does
                // neither. The duration is cleared only on the send path.
                if(!isRecordingCanceled && timeInMilliseconds >= 1000L) {
                    showAttachmentTextInput(currentFile, "attachment_audio", "")
                    timeInMilliseconds = 0L
                }else if(!isRecordingCanceled && timeInMilliseconds < 1000L){
                    // Recording too short: show the tooltip
                    mToolTipsManager?.show(mTipBuilder?.build())
                }

            } catch (stopException: RuntimeException) {
                // stop() throws a RuntimeException when the recorder captured no valid audio, for
                // example when stopped right after start or never prepared. That case is logged
                // and nothing is sent.
                stopException.printStackTrace()
            } finally {
                // This runs whether stop() succeeded or not, so the next recording always builds a
                // fresh MediaRecorder.
                mRecorder?.reset()
                mRecorder = null
            }
        }
    }

    private fun showAttachmentTextInput(filePath:String?, selectedType:String?, fileName:String?){
        // Only the exact group type "ThreadChatGroup" opens the popup in thread mode.
        val attachmentTextInput = AttachmentPopUp(mGroupType == "ThreadChatGroup",
                requireContext(),
                filePath, selectedType, fileName, null,
                object :  AttachmentPopUp.DialogListener{
                    override fun sendReply(sendChatRequest: SendChatRequest) {

                    }

                    override fun sendAttachment(message: String, contentType: String?, mediaContent: String?) {
                        val mimeType = getFileMimeType(mediaContent)
                         // A content type outside these five sends nothing.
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

    private fun sendAudioAttachment(mediaContent: String?, mimeType: String, message: String?) {
        val attachment = Attachment()
        // The millisecond id and random UUID identify the local placeholder. Its id is handed to
        // the upload so the result can be tied back to it.
        attachment.id = System.currentTimeMillis().toString()
        attachment.messageAttachmentType = "Audio"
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

        mChatPresenter!!.sendChatAttachment(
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

    private fun sendFileAttachment(mediaContent: String?, mimeType: String, message: String?) {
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

        mChatPresenter!!.sendChatAttachment(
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

    private fun showReplyToTextDialog(chatItemResponse: ChatItemResponse) {
        val attachmentTextInput = AttachmentPopUp(
                mGroupType == "ThreadChatGroup",
                requireContext(),
                "", "attachment_reply", "", chatItemResponse,
                object : AttachmentPopUp.DialogListener{
                    override fun sendReply(sendChatRequest: SendChatRequest) {
                        sendChat(sendChatRequest, chatItemResponse)
                    }

                    override fun sendAttachment(message: String, contentType: String?, mediaContent: String?) {

                    }

                }
        )
        attachmentTextInput.show()
    }

    private var isRecordingCanceled: Boolean = false

    /**
     * The recorder is stopped first so it lets go of the file before the delete. Whether the
     * stopped take is offered for sending depends on isRecordingCanceled, which this method does
     * not set.
     */
    private fun cancelMediaRecording(filePath: String) {
        stopMediaRecording()
        val fdelete = File(filePath)
        if (fdelete.delete()) {
            Toast.makeText(context, R.string.toast_recording_deleted, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, R.string.toast_recording_not_deleted, Toast.LENGTH_SHORT).show()
        }
    }

    private fun testShowListOfRecordedFiles() {
        // requireActivity() throws when the fragment is detached, so the null check must come
        // first.
        if (activity == null) return

        if (requireActivity().filesDir.list() == null) return
        for (i in requireActivity().filesDir.list()!!.indices) {
            Timber.i("Recorded files " + requireActivity().filesDir.absolutePath + "/" + requireActivity().filesDir.list()!![i])
        }
    }

    private fun getNewVoiceNoteRecordingFilePath(): String {

        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws.
        val dir = applicationContext.getExternalFilesDir("Voice Notes")!!

        if (!dir.exists() || !dir.isDirectory) {
            //create new directory
            dir.mkdirs()
        }

        // The name is the current time in milliseconds. Two recordings started in the same
        // millisecond would get the same path.
        val fileName = System.currentTimeMillis().toString() + ".aac"

        val file = File(dir, fileName)

        return file.absolutePath
    }

    private fun releaseDownMotionEvent(view: View) {
        // This injects an ACTION_UP at (0,0) to end the ongoing press. The view is then disabled
        // for 500 ms so a new press cannot start at once.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0f, 0f, 0))
        view.isEnabled = false
        view.postDelayed({
            view.isEnabled = true
        }, 500)
    }

    private fun showSheetView() {
        val builder = MediaPickerSheetView.Builder(requireActivity())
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
        // binding!! throws if the fragment's view is already gone.
        binding!!.bottomsheet.showWithSheetView(builder)
    }

    /**
     * Creates the image file to which the image must be saved.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // createTempFile inserts generated characters between prefix and suffix, so two photos
        // taken in the same second still get distinct names.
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
        val picImageIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        // resolveActivity is null when no installed app handles the pick, and then null is
        // returned.
        if (activity != null && picImageIntent.resolveActivity(requireActivity().packageManager) != null) {
            return picImageIntent
        }
        return null
    }


    /**
     * Creates and sends an intent to record a video, if an activity can handle it.
     */
    private fun dispatchTakeVideoIntent() {
        val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // Quality 0 asks for low quality, and the size limit is in bytes.
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        videoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 21966080L)
        // These are plain string keys, not MediaStore extras. They take effect only in camera apps
        // that read them.
        videoIntent.putExtra("height", 320)
        videoIntent.putExtra("width", 240)

        // When no camera app resolves the intent, nothing is launched and the user gets no
        // feedback.
        videoIntent.also { intent ->
            // Ensure that there's a camera activity to handle the intent
            intent.resolveActivity(requireActivity().packageManager)?.also {
                startActivityForResult(intent, 1)
            }
        }
    }

    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The camera writes into this file. The field keeps it for when the result arrives, since
        // with EXTRA_OUTPUT the path is not taken from the returned intent.
        imageFile = try {
            createImageFile()
        } catch (ex: IOException) {
            genericError("Could not create imageFile for camera")
            return
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(imageFile!!))
        // Request codes 3 (photo), 1 (video) and 8 (location) must match what the result handling
        // expects.
        startActivityForResult(takePictureIntent, 3)
    }

    private fun getLocation(){
        val intent = Intent(context, LocationMapActivity::class.java)
        startActivityForResult(intent, 8)
    }

}
