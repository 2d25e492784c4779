package za.co.immedia.alchemy.ui.components

import android.content.Context
import android.content.DialogInterface
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * The app's confirm dialog. A button's listener gets the dialog; the dialog closes after it runs.
 */
class CustomDialog private constructor(private val dialog: AlertDialog) {

    fun dismiss() = dialog.dismiss()

    class Builder internal constructor(private val context: Context) {
        private val builder = AlertDialog.Builder(context)
        private val buttons = mutableListOf<Triple<Int, Int, (CustomDialog) -> Unit>>()

        fun setTitle(title: String) = apply { builder.setTitle(title) }

        fun setTitle(@StringRes title: Int) = apply { builder.setTitle(title) }

        fun setMessage(@StringRes message: Int) = apply { builder.setMessage(message) }

        fun setPositiveButton(@StringRes text: Int, listener: (CustomDialog) -> Unit) =
            apply { buttons += Triple(DialogInterface.BUTTON_POSITIVE, text, listener) }

        fun setNegativeButton(@StringRes text: Int, listener: (CustomDialog) -> Unit) =
            apply { buttons += Triple(DialogInterface.BUTTON_NEGATIVE, text, listener) }

        fun show(): CustomDialog {
            val dialog = CustomDialog(builder.create())
            for ((which, text, listener) in buttons) {
                dialog.dialog.setButton(which, context.getString(text)) { _, _ -> listener(dialog) }
            }
            dialog.dialog.show()
            return dialog
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
