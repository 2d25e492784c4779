package za.co.immedia.alchemy.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import za.co.immedia.alchemy.App
import java.io.File

/** Files of chat attachments. */
class FileHelper {
    /** A file path for the uri; content is copied to the app's storage first. */
    fun getFilePath(uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) FileUtils.writeContentToStorage(uri, App.getAppContext())?.path else uri.path

    /** A video's thumbnail, as a JPEG in the cache folder. */
    fun saveBitmap(bitmap: Bitmap): File = File.createTempFile("thumb", ".jpg", App.getAppContext().cacheDir).also { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }
}

class MediaHelper

object FileUtils {
    /** The file's content uri (the app's FileProvider), which other apps may be granted. */
    fun getUri(file: File): Uri = FileProvider.getUriForFile(App.getAppContext(), App.getAppContext().packageName + ".provider", file)

    /** A copy of the content in the cache folder, under the content's own name. */
    fun writeContentToStorage(uri: Uri, context: Context): File? {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"
        val file = File(File(context.cacheDir, "attachments").apply { mkdirs() }, name)
        return context.contentResolver.openInputStream(uri)?.use { input ->
            file.also { f -> f.outputStream().use { input.copyTo(it) } }
        }
    }
}

/** Offers the file to the user's choice of app (ACTION_SEND through the FileProvider). */
fun shareIntent(file: File): Intent = Intent(Intent.ACTION_SEND)
    .setType(za.co.immedia.helperkit.helper.FileUtils.getMimeType(file) ?: "*/*")
    .putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(file))
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
