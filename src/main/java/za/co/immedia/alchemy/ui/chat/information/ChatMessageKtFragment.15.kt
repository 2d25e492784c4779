package za.co.immedia.alchemy.ui.chat.information

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import timber.log.Timber
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.models.contentmoderation.ReportedContent
import za.co.immedia.alchemy.models.contentmoderation.ReportedUser
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatPresenter
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.ui.home.HomeActivity
import za.co.immedia.alchemy.utils.FileHelper
import za.co.immedia.alchemy.utils.Utils
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener, ReactionAdapterK.ReactionSelectedListener {

    @Inject
    lateinit var mChatPresenter: ChatPresenter

    @Inject
    lateinit var fileHelper: FileHelper

    private var activity: Activity? = null
    var binding: FragmentChatBinding? = null

    private var bottomSheetDialog: BottomSheetDialog? = null
    var mGroupId: String? = null

    private var mButtonRecordScaleDownAnimator: ObjectAnimator? = null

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
            // Content URIs are queried only while the fragment holds an activity reference,
            // because requireActivity() throws once it is detached.
            if (uri.scheme != null && uri.scheme == "content" && activity != null) {
                val context: Context = requireActivity()
                context.contentResolver.query(uri, null, null, null, null)
                    .use { cursor ->
                        if (cursor != null && cursor.moveToFirst()) {
                            val displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // An empty display name falls back to the file name at the path in the
                            // cursor's second column, and any failure there yields null so the
                            // path-based fallback below still runs.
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
            // This covers non-content URIs and failed lookups. "/storage/x/photo.jpg" gives
            // "photo.jpg", and a path with no '/' is returned whole.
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
            // This matches the text anywhere in the name and is case-sensitive, so "IMG.JPG" falls
            // through to "file".
            fileName.contains(".jpg") || fileName.contains(".jpeg") || fileName.contains((".png")) -> "image/jpeg"
            fileName.contains(".3gp") || fileName.contains(".mpg") || fileName.contains((".mpeg")) || fileName.contains((".mpe")) || fileName.contains(
                ".mp4"
            ) || fileName.contains(".avi") -> "video/*"
            else -> "file"
        }
    }

    private fun sendImageAttachment(rawImageFileDir: String, contentType: String, message: String?) {
        try {
            val timeStamp: String =
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            Timber.i("image path: %s", rawImageFileDir)
            // If compression throws, the catch blocks below hand the uncompressed path to the
            // presenter, so the send is not dropped.
            val compressedImageFileDir = Utils.compressImage(rawImageFileDir, context)

            val attachment = Attachment().apply {
                // The attachment id is the current time in milliseconds.
                id = (System.currentTimeMillis()).toString()
                messageAttachmentType = "Image"
                messageAttachmentValue = compressedImageFileDir
                thumbnail = compressedImageFileDir
                originalFileName = getFileName(Uri.parse(compressedImageFileDir))
            }

            // Each request gets a fresh random UUID.
            val request = SendChatRequest(
                message,
                mGroupId,
                UUID.randomUUID().toString()
            )

            // The presenter receives the id of this temporary item as the reference for the
            // upload.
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
            // Every failure routes the raw path through the presenter's own image processing.
            mChatPresenter.getProcessedImageUri(rawImageFileDir, message,mGroupId)

        } catch (e: Exception) {
            e.printStackTrace()
            Timber.i("Send Image Exception: %s", e.message)
           mChatPresenter.getProcessedImageUri(rawImageFileDir, message,mGroupId)
        }
    }
    private fun genericError(message: String? = null) {
        // Callers that pass no message get the generic text.
        Toast.makeText(context, message ?: "Something went wrong.", Toast.LENGTH_SHORT).show()
    }
    private fun sendGifAttachment(rawGifFileDir: String, contentType: String, message: String?) {
        // Falls back to the resolved path once it is known.
        var sourcePath = rawGifFileDir
        try {
            Timber.i("gif path: %s", rawGifFileDir)
            Timber.i("gif parsed path: %s", Uri.parse(rawGifFileDir).path)
            Timber.i("gif processed path: %s", fileHelper.getFilePath(Uri.parse(rawGifFileDir)))
            // A null resolution keeps the raw string as the path.
            val realPath = fileHelper.getFilePath(Uri.parse(rawGifFileDir)) ?: rawGifFileDir
            // This is updated only after resolution succeeds, so a throw from getFilePath makes
            // the fallback below use the raw path.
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
            // GIFs that fail here go through the presenter's video processing with the best path
            // known so far.
            mChatPresenter.getProcessedVideoUri(Uri.parse(sourcePath), message,mGroupId)
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.i("Send Video Exception: %s", e.message)
            mChatPresenter.getProcessedVideoUri(Uri.parse(sourcePath), message,mGroupId)
        }
    }

    private fun sendVideoAttachment(rawVideoFileDir: String, contentType: String, message: String?) {
        try {
            val videoUri = Uri.parse(rawVideoFileDir)
            val videoFile = File(videoUri.path)

            // A missing file returns without any fallback, so nothing is sent. A URI with a null
            // path makes File() throw instead, which is caught below and falls back.
            if (!videoFile.exists()) {
                Timber.e("Video file does not exist at path: %s", videoUri.path)
                return
            }

            val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString() + "/")
            // Compression runs in the task, which writes into the public Movies directory.
            val task = VideoCompressionTask(this, contentType, message,mGroupId)
            task.execute("false", rawVideoFileDir, f.path)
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

    override fun onBackPressed() {
        // HomeActivity is started before the default back handling runs.
        goHome()
        super.onBackPressed()
    }

    private fun goHome() {
        val intent = Intent(activity, HomeActivity::class.java)
        startActivity(intent)
    }

    private fun animateAudioRecordButton() {
        // Any running pulse is ended before a restart. The animator is created once and reused
        // afterwards.
        cancelAudioButtonRecordPulseAnimation()

        if (mButtonRecordScaleDownAnimator == null) {
            mButtonRecordScaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(
                binding!!.idAndroidButtonRecord,
                PropertyValuesHolder.ofFloat("scaleX", 1.2f),
                PropertyValuesHolder.ofFloat("scaleY", 1.2f))
        }

        // Ten repeats in REVERSE mode give 11 passes of 310 ms, about 3.4 s. The odd pass count
        // leaves the button at 1.2x scale when the pulse finishes.
        mButtonRecordScaleDownAnimator!!.apply {
            duration = 310
            interpolator = AccelerateDecelerateInterpolator()
            repeatCount = 10
            repeatMode = ObjectAnimator.REVERSE
            start()
        }
    }

    private fun cancelAudioButtonRecordPulseAnimation() {
        mButtonRecordScaleDownAnimator?.apply {
            end()
        }
    }

    override fun onClickShare(imageUrl: String) {
        mChatPresenter.shareAttachmentStaright(imageUrl,1)
    }

    override fun transitionTo(toClass: Class<*>?, extras: Bundle?, requestCode: Int, finish: Boolean) {
        val intent = Intent(getContext(), toClass)
        if (extras != null) {
            intent.putExtras(extras)
        }
        // A request code of -1 means no result is expected.
        if (requestCode != -1) {
            startActivityForResult(intent, requestCode)
        } else {
            startActivity(intent)
        }

        // The host activity is finished only while the fragment is attached.
        if (finish && getActivity() != null) {
            requireActivity().finish()
        }
    }

    override fun startActionIntent(intent: Intent, title: String) {
        startActivity(Intent.createChooser(intent, title))
    }

    override fun onReactionSelected(chatId: String?, reactionUnicode: String?, userReaction: String?) {
        // The bottom sheet must already exist when a reaction is picked, or this throws.
        bottomSheetDialog!!.dismiss()
        // Picking the reaction the user already has removes it. Any other choice is sent as the
        // new reaction, and two nulls count as equal and delete.
        if (reactionUnicode != userReaction) {
            mChatPresenter.sendReaction(chatId, reactionUnicode)
        } else {
            mChatPresenter.deleteReaction(chatId)
        }
    }

    override fun sendReactionToast(reactionCode: String, message: Int) {
        // Turns a "U+XXXX" code point into the emoji it stands for.
        var unicode: String
        // For example, "U+1F600" becomes "0x1F600", then "1F600", then 128512, then a two-char
        // surrogate pair. Non-hex digits throw NumberFormatException here. Codes without "U+" add
        // nothing to the toast.
        if (reactionCode.contains("U+")) {
            val uni = reactionCode.replace("U+", "0x")
            unicode = uni.substring(uni.indexOf("x") + 1)
            val hex = Integer.parseInt(unicode, 16)
            val emoji = Character.toChars(hex)
            unicode = String(emoji)
        } else {
            unicode = ""
        }

        // getString needs an attached fragment, so the toast is skipped once detached.
        if (context != null && isAdded) {
            @SuppressLint("ShowToast")
            val toast = Toast.makeText(context, getString(message) + unicode, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
            toast.show()
        }
    }

    override fun removeReactionToast(message: Int) {
        @SuppressLint("ShowToast")
        val toast = Toast.makeText(activity, getString(message), Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, 0)
        toast.show()
    }

    override fun showToast(message: Int) {
        Toast.makeText(activity, getString(message), Toast.LENGTH_SHORT).show()
    }

    /**
     * Every layout passed in must contain R.id.cm_dismissButton. Wiring it here lets each caller's
     * dialog close.
     */
    private fun getCmDialog(layout: Int): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        val dismissButton: MaterialButton = dialog.findViewById(R.id.cm_dismissButton)
        dismissButton.setOnClickListener { dialog.dismiss() }
        return dialog
    }

    override fun showCmError(message: String?) {
        // A null or empty message shows nothing and leaves the loading indicator as it was.
        if (!message.isNullOrEmpty()) {
            val dialog = getCmDialog(R.layout.dialog_cm_failed)
            dialog.findViewById<TextView>(R.id.cm_errorMessage).text = message
            dialog.findViewById<MaterialButton>(R.id.cm_dismissButton).setOnClickListener { dialog.dismiss() }
            // The loading indicator is hidden before the error dialog appears.
            hideLoadingIndicator()
            dialog.show()
        }
    }

    override fun showCmSuccess(reportedContent: ReportedContent, chatItem: ChatItemResponse) {
        val dialog = getCmDialog(R.layout.dialog_cm_report_success)
        cmBlock(chatItem, dialog, false)
        val reportCategories = dialog.findViewById<TextView>(R.id.cm_report_categories)
        reportCategories.text = reportedContent.reportedCategoriesString
        dialog.show()
    }

    override fun showCmUserSuccess(reportedUser: ReportedUser, chatSenderResponse: ChatSenderResponse, previouslyReported: Boolean) {
        val dialog = getCmDialog(R.layout.dialog_cm_report_success)
        // A ChatItemResponse carrying only the sender lets the same block handling serve user
        // reports.
        val chatItem = ChatItemResponse().apply { sender = chatSenderResponse }
        cmBlock(chatItem, dialog, previouslyReported)
        val reportCategories = dialog.findViewById<TextView>(R.id.cm_report_categories)
        val reportTitle = dialog.findViewById<TextView>(R.id.report_title)
        reportTitle.setText(R.string.reported_member_title)
        for (category in reportedUser.reportCategories!!) {
            reportCategories.append(category.name + ", ")
        }
        // Trusted senders are not offered the block option.
        if (chatSenderResponse.trustedSender) {
            dialog.findViewById<LinearLayout>(R.id.block_member_layout).visibility = View.GONE
        }
        dialog.show()
    }

    private fun showCmBlockDialog(chatItem: ChatItemResponse) {
        val dialog = getCmDialog(R.layout.dialog_cm_block)
        cmBlock(chatItem, dialog, false)
        dialog.show()
    }
}
