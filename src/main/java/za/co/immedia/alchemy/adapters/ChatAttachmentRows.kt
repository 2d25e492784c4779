package za.co.immedia.alchemy.adapters

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.bumptech.glide.Glide
import ezvcard.Ezvcard
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.IncludeListItemChatAudioBinding
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.LocationItem
import za.co.immedia.alchemy.models.chat.enums.AttachmentType
import za.co.immedia.alchemy.models.chat.enums.ChatDirection
import za.co.immedia.alchemy.utils.Constants
import za.co.immedia.alchemy.utils.ui.DisplayUtil
import za.co.immedia.helperkit.utils.YouTubeHelper
import java.util.Locale

/**
 * The attachment part of a chat row: image, GIF and video pictures, the voice-note player (play/pause,
 * seek bar, time), files, contact cards and locations; and a text that is a video link. One voice
 * note plays at a time; while it plays, its progress goes out as the playback-progress broadcast,
 * which the chat screen hands back through ChatAdapterK.updatePlaybackProgress.
 */
internal class ChatAttachmentRows(
    private val adapter: ChatAdapterK, private val context: Context, private val listener: () -> ChatAdapterK.ChatInteractionInterface?
) {
    var playListener: ChatAdapterK.ChatInteractionInterface? = null
    private var player: MediaPlayer? = null
    private var playing: ChatItemResponse? = null
    private var position = 0
    private var duration = 0
    private val handler = Handler(Looper.getMainLooper())
    private val progress = object : Runnable {
        override fun run() {
            val player = player ?: return
            broadcast(player.currentPosition, player.duration)
            handler.postDelayed(this, 500)
        }
    }

    fun bind(container: FrameLayout, text: TextView, item: ChatItemResponse) {
        val attachment = item.attachments.firstOrNull()?.takeUnless { item.isFromBlockMember }
        val link = item.message?.trim()?.takeIf {
            attachment == null && it.startsWith("http") && ' ' !in it && (YouTubeHelper.isYoutubeUrl(it) || it.substringBefore('?').endsWith(".mp4"))
        }
        if (link != null) text.setOnClickListener { listener()?.showVideoLinkView(link) }
        text.visibility = if (text.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        container.removeAllViews()
        container.visibility = if (attachment == null) View.GONE else View.VISIBLE
        if (attachment == null) return
        val value = attachment.messageAttachmentValue
        val local = !value.startsWith("http")
        val kind = attachment.attachmentType
        val view = when {
            kind == AttachmentType.AUDIO -> audio(container, item)
            kind == AttachmentType.FILE ->
                label(container, context.getString(R.string.attachment_file, attachment.originalFileName)) {
                    listener()?.showFileView(value, attachment.originalFileName.orEmpty(), local)
                }
            kind != null -> media(container, item, attachment, local)
            attachment.messageAttachmentType.equals("Location", true) -> GsonFactory.getInstance().fromJson(value, LocationItem::class.java)
                .let { label(container, context.getString(R.string.attachment_location, it.latitude, it.longitude), null) }
            else -> label(container, context.getString(R.string.attachment_contact, Ezvcard.parse(value).first()?.formattedName?.value)) {
                listener()?.onContactCardClick(item)
            }
        }
        view.setOnLongClickListener {
            if (kind != null) listener()?.onAttachmentLongPress(item, kind.ordinal + 1) else (container.parent as View).performLongClick()
            true
        }
    }

    private fun media(container: FrameLayout, item: ChatItemResponse, attachment: Attachment, local: Boolean): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_chat_attachment_media, container, false)
        val image = view.findViewById<ImageView>(R.id.chat_attachment_image)
        Glide.with(image).load(attachment.thumbnail ?: attachment.messageAttachmentValue).into(image)
        val video = attachment.attachmentType == AttachmentType.VIDEO
        view.findViewById<View>(R.id.chat_attachment_play).visibility = if (video) View.VISIBLE else View.GONE
        view.setOnClickListener {
            if (video) listener()?.showVideoView(attachment.messageAttachmentValue, AttachmentType.VIDEO)
            else listener()?.showImageView(
                item.sender?.username.orEmpty(), item.message.orEmpty(), arrayListOf(attachment.messageAttachmentValue),
                if (item.direction == ChatDirection.OUTBOUND) "Outbound" else "Inbound", item.createdAt.orEmpty(), local,
                attachment.attachmentType == AttachmentType.GIF
            )
        }
        container.addView(view)
        return view
    }

    private fun audio(container: FrameLayout, item: ChatItemResponse): View {
        val audio = IncludeListItemChatAudioBinding.inflate(LayoutInflater.from(context), container, true)
        val isPlaying = playing?.id == item.id
        audio.playPauseButton.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        audio.idAudioRecordingSeekbar.max = if (isPlaying) duration else 0
        audio.idAudioRecordingSeekbar.progress = if (isPlaying) position else 0
        audio.listItemChatDuration.text = if (isPlaying) time(position) + " / " + time(duration) else time(0)
        audio.playPauseButton.setOnClickListener {
            if (isPlaying) {
                stop()
                playListener?.stopAudioMessage(item)
            } else {
                play(item)
                playListener?.onStreamPlay(item)
            }
        }
        audio.idAudioRecordingSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser && isPlaying) player?.seekTo(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        return audio.root
    }

    private fun label(container: FrameLayout, text: String, onClick: (() -> Unit)?) = TextView(context).also {
        it.text = text
        it.setPadding(0, DisplayUtil.dpToPx(4f).toInt(), 0, DisplayUtil.dpToPx(4f).toInt())
        if (onClick != null) it.setOnClickListener { onClick() }
        container.addView(it)
    }

    /** Plays the item's voice note (its URL, or its local file while it is being sent). */
    private fun play(item: ChatItemResponse) {
        stop()
        item.isPlaying = true
        playing = item
        position = 0
        duration = 0
        val player = MediaPlayer()
        this.player = player
        player.setOnPreparedListener {
            it.start()
            handler.post(progress)
        }
        player.setOnCompletionListener {
            broadcast(it.duration, it.duration)
            stop()
        }
        player.setOnErrorListener { _, _, _ ->
            stop()
            true
        }
        try {
            player.setDataSource(item.attachments.first().messageAttachmentValue)
            player.prepareAsync()
        } catch (e: Exception) {
            stop()
        }
        notify(item)
    }

    fun stop() {
        handler.removeCallbacks(progress)
        player?.release()
        player = null
        val item = playing ?: return
        playing = null
        item.isPlaying = false
        notify(item)
    }

    fun updatePlaybackProgress(position: Int, duration: Int) {
        this.position = position
        this.duration = duration
        playing?.let { notify(it) }
    }

    private fun notify(item: ChatItemResponse) {
        val index = adapter.chatItems.indexOfFirst { it.id == item.id }
        if (index >= 0) adapter.notifyItemChanged(index)
    }

    private fun broadcast(position: Int, duration: Int) = context.sendBroadcast(
        Intent(Constants.ACTION_PLAYBACK_PROGRESS).setPackage(context.packageName)
            .putExtra(Constants.EXTRA_PLAYBACK_PROGRESS_POSITION, position)
            .putExtra(Constants.EXTRA_PLAYBACK_PROGRESS_DURATION, duration)
    )

    private fun time(millis: Int) = String.format(Locale.ENGLISH, "%02d:%02d", millis / 60000, millis / 1000 % 60)
}
