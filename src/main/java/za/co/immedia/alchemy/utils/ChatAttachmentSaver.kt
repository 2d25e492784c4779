package za.co.immedia.alchemy.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import za.co.immedia.alchemy.models.chat.Attachment
import za.co.immedia.alchemy.ui.chat.information.SaveAttachmentListener
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Saves an attachment to the Downloads folder, or copies it for sharing. */
object ChatAttachmentSaver {
    private val scope = MainScope()
    private val saving = ConcurrentHashMap<Attachment, Job>()

    /** Downloads the attachment (or copies a local one) into Downloads; the listener hears how it went. */
    fun save(context: Context, attachment: Attachment?, listener: SaveAttachmentListener) {
        attachment ?: return
        listener.onStarted()
        saving[attachment] = scope.launch {
            val file = withContext(Dispatchers.IO) {
                runCatching { copy(attachment, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) }.getOrNull()
            }
            saving.remove(attachment)
            if (file != null) listener.onSaved(file) else listener.onFailed()
        }
    }

    /** A save that has not finished is dropped: its listener hears nothing more. */
    fun cancel(attachment: Attachment?) {
        saving.remove(attachment)?.cancel()
    }

    /** The attachment's file in dir: downloaded from its URL, or copied from its local path. Blocks. */
    fun copy(attachment: Attachment, dir: File): File {
        val value = attachment.messageAttachmentValue
        val file = File(dir.apply { mkdirs() }, attachment.originalFileName ?: Uri.parse(value).lastPathSegment ?: "attachment")
        val input = if (value.startsWith("http")) {
            OkHttpClient().newCall(Request.Builder().url(value).build()).execute().also { check(it.isSuccessful) }.body!!.byteStream()
        } else File(value).inputStream()
        input.use { i -> file.outputStream().use { i.copyTo(it) } }
        return file
    }
}
