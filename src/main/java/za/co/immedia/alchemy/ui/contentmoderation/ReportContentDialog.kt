/*
 * Builds an alert dialog with one text field for the report reason and keeps it open until a
 * reason is given. The title names a message when chatItem is set, and otherwise the member from
 * userSender. On submit the listener first hears the trimmed reason. Only a message report is then
 * posted to the chat options gateway in a coroutine, and its outcome reaches the listener's
 * success or failure method.
 */
package za.co.immedia.alchemy.ui.contentmoderation

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.chat.ChatSenderResponse
import za.co.immedia.alchemy.models.contentmoderation.ReportedContent
import za.co.immedia.alchemy.network.interfaces.ChatOptionsGateway
import za.co.immedia.alchemy.network.interfaces.errorMessage
import za.co.immedia.alchemy.remote.api.factory.ApiFactory

/**
 * Asks why a message (chatItem) or a member (userSender) is reported; a reason is required. The
 * listener gets the reason; a message report is then sent from here and its answer passed on.
 */
class ReportContentDialog(
    private val context: Context,
    private val chatItem: ChatItemResponse? = null,
    private val userSender: ChatSenderResponse? = null,
    private val listener: DialogListener
) {
    fun show() {
        val reason = EditText(context).apply { setHint(R.string.report_reason_hint) }
        val dialog = AlertDialog.Builder(context)
            .setTitle(if (chatItem != null) context.getString(R.string.report_message_title) else context.getString(R.string.report_member_title, userSender?.username))
            .setView(reason)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.report_submit, null)
            .show()
        // The positive button's click listener is set after show() so that an empty reason can
        // keep the dialog open, because a listener passed to setPositiveButton would dismiss it on
        // every click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The reason is trimmed, so a reason made only of spaces counts as empty.
            val text = reason.text.toString().trim()
            if (text.isEmpty()) {
                reason.error = context.getString(R.string.report_reason_required)
                return@setOnClickListener
            }
            dialog.dismiss()
            listener.onSubmitButtonClicked(text)
            // A member report, where chatItem is null, stops here and is left to the listener.
            chatItem?.let { send(it, text) }
        }
    }

    /**
     * Each call starts its own MainScope, so the request is launched from the main dispatcher and
     * the listener is called there.
     */
    private fun send(item: ChatItemResponse, reason: String) = MainScope().launch {
        val tenantId = App.getInstance().component.settingsHelper().tenantId
        // A thrown network error becomes a null response and so takes the failure branch.
        val response = runCatching {
            ApiFactory.create(ChatOptionsGateway::class.java).reportChat(tenantId, item.id, mapOf("reason" to reason))
        }.getOrNull()
        val reported = response?.body()
        // Success needs both a successful HTTP status and a refId in the body. Otherwise the
        // failure message is errorMessage() of the response, or the generic retry text when that
        // is null or there is no response.
        if (response?.isSuccessful == true && reported?.refId != null) listener.onSubmitReportSuccess(reported, item)
        else listener.onSubmitReportFailure(response?.errorMessage() ?: context.getString(R.string.something_went_wrong_retry))
    }

    /**
     * By default, the two-argument onSubmitReportSuccess forwards only the refId, which send has
     * already checked is non-null.
     */
    interface DialogListener {
        fun onSubmitButtonClicked(reason: String)
        fun onSubmitReportSuccess(refID: String)
        fun onSubmitReportFailure(msg: String?)

        /** A message report taken: what was reported, and the message. */
        fun onSubmitReportSuccess(reported: ReportedContent, chatItem: ChatItemResponse) = onSubmitReportSuccess(reported.refId!!)
    }
}
