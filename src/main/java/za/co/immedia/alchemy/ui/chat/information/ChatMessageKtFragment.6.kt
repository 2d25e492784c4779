package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.ChatAdapterK
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.databinding.FragmentChatBinding
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.bottomsheets.ActionsBottomSheetDialog
import za.co.immedia.alchemy.ui.chat.bottomsheet.ReactionAdapterK
import za.co.immedia.alchemy.ui.chat.interfaces.ChatView
import za.co.immedia.alchemy.utils.Utils
import za.co.immedia.alchemy.viewholder.chat.ProfileHelper
import za.co.immedia.alchemy.widgets.CustomImageOverlayView

class ChatMessageKtFragment : BaseFragment(), ChatView,
    ChatAdapterK.ChatInteractionInterface, CustomImageOverlayView.ImagePreviewListener,
    ReactionAdapterK.ReactionSelectedListener {
    companion object {
        private val CAMERA_PERMISSIONS_ARRAY = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }
    private var activity: Activity? = null
    private var binding: FragmentChatBinding? = null
    private var mGroupId: String? = null
    private var mGroupType: String? = null

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts,
     * which the Activity Result API requires.
     */
    private val multiplePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        for (permission in result.keys) {
            // Any single denial aborts the camera flow. An empty result map skips this loop and
            // goes straight to the camera.
            if (!result[permission]!!) {
                showToast(R.string.try_again_permissions)
                return@registerForActivityResult
            }
        }
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null result means no installed app handles image capture, so launching would fail.
        if (cameraIntent.resolveActivity(requireActivity().packageManager) != null) {
            cameraResultResultLauncher.launch(getPictureFileIntent(activity as AppCompatActivity))
        } else {
            Toast.makeText(activity, R.string.no_camera_detected, Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateDraftMessage(message: String) {
        // The write runs on the IO dispatcher to keep the database off the main thread. A null
        // group id is stored as an empty string.
        lifecycleScope.launch(Dispatchers.IO) {
            DbHelper.getInstance().groupRepo().updateDraftMessage(mGroupId.orEmpty(), message)
        }
    }

    private fun toggleSendButtonVisibility() {
        binding?.idAndroidButtonRecord?.visibility = View.GONE
        binding?.idCameraChatButton?.visibility = View.GONE
        binding?.attachButton?.visibility = View.GONE
        binding?.activityChatButtonSend?.visibility = View.VISIBLE
        // SRC_ATOP tints only the drawable's painted pixels, so its shape and transparency are
        // kept.
        binding?.activityChatButtonSend?.background?.colorFilter = BlendModeColorFilterCompat
            .createBlendModeColorFilterCompat(
                ContextCompat.getColor(requireActivity(), R.color.colorPrimary),
                BlendModeCompat.SRC_ATOP
            )
    }

    private fun setupRecordingButton() {
        binding?.idAndroidButtonRecord?.visibility = View.VISIBLE
        binding?.idAndroidButtonRecord?.isLongClickable = true
        binding?.idAndroidButtonRecord?.isHapticFeedbackEnabled = true
        binding?.idAndroidButtonRecord?.setOnTouchListener(VoiceNoteRecordTouchListener())
    }

    private fun setupCancelAnimations() {
        // A zero duration hides the cancel views at once, so they start transparent before any
        // recording animation.
        binding?.idCancel1?.animate()?.alpha(0f)?.setDuration(0L)?.start()
        binding?.idCancel2?.animate()?.alpha(0f)?.setDuration(0L)?.start()
        binding?.idCancelText?.animate()?.alpha(0f)?.setDuration(0L)?.start()
        // This keeps the recording status drawn above its sibling views in the container.
        binding?.idPodcastRecorderContainer?.bringChildToFront(binding?.recordingStatus)
    }

    private fun setupCameraButton() {
        binding?.idCameraChatButton?.visibility = View.VISIBLE
        binding?.idCameraChatButton?.setOnClickListener {
            Utils.hideKeyboard(activity)
            multiplePermissionLauncher.launch(CAMERA_PERMISSIONS_ARRAY)
        }
    }

    private fun setupAttachButton() {
        binding?.attachButton?.visibility = View.VISIBLE
        binding?.attachButton?.setOnClickListener {
            val activity = activity as AppCompatActivity?
            val builder = ActionsBottomSheetDialog.Builder(activity!!)
            builder.add(
                getString(R.string.add_media),
                R.drawable.noun_multimedia_icon,
                true,
                addMediaAction(this)
            )
            // Contact and location sharing are not offered in thread chats
            if (!mGroupType.equals("ThreadChatGroup")) {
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
            builder.show()
        }
    }

    private fun setupSendButton() {
        // INVISIBLE keeps the send button's layout space until toggleSendButtonVisibility shows
        // it.
        binding?.activityChatButtonSend?.visibility = View.INVISIBLE
        binding!!.activityChatButtonSend.setOnClickListener { submitChat() }
    }

    private fun setSenderProfile() {
        val user = mUserAccountInteractor.user ?: return
        val profileHelper = ProfileHelper(
            binding?.avatarImageView, binding?.avatarTextView
        )
        // Null and empty image URLs both fall back to a text avatar.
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
        lifecycleScope.launch {
            // The draft is read on IO, then setText runs back on the lifecycleScope's main
            // dispatcher.
            val draftMessage = withContext(Dispatchers.IO) {
                draftMessage(this@ChatMessageKtFragment)
            }
            // If the binding is null by the time the read finishes, the draft is not shown.
            binding?.activityChatMessageEditText?.setText(draftMessage)
        }
    }

}
