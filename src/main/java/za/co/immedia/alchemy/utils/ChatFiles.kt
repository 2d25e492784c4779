package za.co.immedia.alchemy.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import za.co.immedia.alchemy.App
import java.io.File

// Files of chat attachments in their plainest form; issue 13 completes them.

class FileHelper {
    fun getFilePath(uri: Uri): String? = uri.path

    fun saveBitmap(bitmap: Bitmap): File = File.createTempFile("thumb", ".jpg", App.getAppContext().cacheDir).also { file ->
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }
}

class MediaHelper

object FileUtils {
    fun getUri(file: File): Uri = Uri.fromFile(file)

    /** A copy of the content in the cache folder. */
    fun writeContentToStorage(uri: Uri, context: Context): File? = context.contentResolver.openInputStream(uri)?.use { input ->
        File(context.cacheDir, uri.lastPathSegment ?: "attachment").also { file -> file.outputStream().use { input.copyTo(it) } }
    }
}
