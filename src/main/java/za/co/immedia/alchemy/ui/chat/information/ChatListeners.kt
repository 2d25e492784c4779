package za.co.immedia.alchemy.ui.chat.information

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.view.ViewTreeObserver
import ezvcard.parameter.AddressType
import ezvcard.parameter.EmailType
import ezvcard.parameter.TelephoneType
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.BottomSheetMessageOptionsBinding
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.models.contentmoderation.ReportedContent
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.ui.bottomsheets.ProgressBottomSheetDialog
import za.co.immedia.alchemy.ui.contentmoderation.ReportContentDialog
import za.co.immedia.alchemy.utils.shareIntent
import java.io.File

// What the chat screen's sheets and dialogs report back.

/** A message report: the dialog sends it; the screen shows the wait, then the reference and what was reported, or the refusal. */
class ReportDialogListener(private val fragment: ChatMessageKtFragment) : ReportContentDialog.DialogListener {
    override fun onSubmitButtonClicked(reason: String) = fragment.showLoadingIndicator()

    override fun onSubmitReportSuccess(refID: String) {
        fragment.hideLoadingIndicator()
        fragment.showSnackbar(fragment.requireView(), fragment.getString(R.string.report_received, refID))
    }

    override fun onSubmitReportSuccess(reported: ReportedContent, chatItem: ChatItemResponse) {
        onSubmitReportSuccess(reported.refId!!)
        fragment.showCmSuccess(reported, chatItem)
    }

    override fun onSubmitReportFailure(msg: String?) = fragment.showCmError(msg)
}

/** A report of a message's sender, sent through the presenter (its answer comes to showCmUserSuccess). */
class ReportSenderDialogListener(private val fragment: ChatMessageKtFragment, private val chatItem: ChatItemResponse) :
    ReportContentDialog.DialogListener {
    override fun onSubmitButtonClicked(reason: String) = fragment.mChatPresenter.reportUser(chatItem.sender.id, reason)
    override fun onSubmitReportSuccess(refID: String) = fragment.showSnackbar(fragment.requireView(), refID)
    override fun onSubmitReportFailure(msg: String?) = fragment.showCmError(msg)
}

/** A notice made from a message. */
class AdminNoticeDialogListener(private val fragment: ChatMessageKtFragment) : ComposeNoticeDialog.NoticeDialogListener {
    override fun addNotice(noticeModel: NoticeModel) = fragment.showToast(R.string.notice_created)
}

/** A save's progress sheet, then the saved file in the share sheet (shareOnSuccess) or a toast. */
class SaveAttachmentListener(val dialog: ProgressBottomSheetDialog, val fragment: ChatMessageKtFragment, val shareOnSuccess: Boolean) {
    fun onStarted() = dialog.show()

    fun onSaved(file: File) {
        dialog.dismiss()
        if (shareOnSuccess) fragment.startActionIntent(shareIntent(file), fragment.getString(R.string.share))
        else fragment.showToast(R.string.attachment_saved)
    }

    fun onFailed() {
        dialog.dismiss()
        fragment.showToast(R.string.download_failed)
    }
}

/** Once the reactions row is laid out, each reaction's cell is made as tall as it is wide. */
class ReactionLayoutListener(private val binding: BottomSheetMessageOptionsBinding, private val fragment: ChatMessageKtFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val list = binding.reactionsListView
        list.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (!fragment.isAdded) return
        for (i in 0 until list.childCount) list.getChildAt(i).apply { layoutParams.height = width; requestLayout() }
    }
}

object DataMappings {
    /** Android's postal address type as a vCard address type. */
    fun getContactAddressType(type: Int): AddressType = if (type == StructuredPostal.TYPE_WORK) AddressType.WORK else AddressType.HOME

    /** Android's phone type as a vCard telephone type. */
    fun getTelephoneType(type: Int): TelephoneType = when (type) {
        Phone.TYPE_HOME -> TelephoneType.HOME
        Phone.TYPE_MOBILE -> TelephoneType.CELL
        Phone.TYPE_WORK -> TelephoneType.WORK
        Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME -> TelephoneType.FAX
        Phone.TYPE_PAGER -> TelephoneType.PAGER
        else -> TelephoneType.VOICE
    }

    /** Android's e-mail type as a vCard e-mail type. */
    fun getEmailType(type: Int): EmailType = when (type) {
        Email.TYPE_HOME -> EmailType.HOME
        Email.TYPE_WORK -> EmailType.WORK
        else -> EmailType.INTERNET
    }
}
