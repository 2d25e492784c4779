/*
 * Answers whether a runtime permission is granted, with a null context counting as not granted,
 * and shows a message dialog whose only button, OK, just dismisses it.
 */
package za.co.immedia.alchemy.utils.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import za.co.immedia.alchemy.R

object PermissionUtils {
    fun isGranted(context: Context?, permission: String) =
        context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Tells the user that the feature needs the permission that was refused. */
    fun showDialog(context: Context) {
        AlertDialog.Builder(context).setMessage(R.string.try_again_permissions).setPositiveButton(R.string.ok, null).show()
    }
}
