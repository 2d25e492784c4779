package za.co.immedia.alchemy.ui.contentmoderation

import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse

/** Asks for the reason of a report of a message or a member (issue 12). */
class ReportContentDialog(
    private val context: Context,
    chatItem: ChatItemResponse? = null,
    userSender: ChatSenderResponse? = null,
    private val listener: DialogListener
) {
    fun show() {
        val reason = EditText(context)
        AlertDialog.Builder(context).setView(reason)
            .setPositiveButton(R.string.ok) { _, _ -> listener.onSubmitButtonClicked(reason.text.toString()) }
            .show()
    }

    interface DialogListener {
        fun onSubmitButtonClicked(reason: String)
        fun onSubmitReportSuccess(refID: String)
        fun onSubmitReportFailure(msg: String?)
    }
}
