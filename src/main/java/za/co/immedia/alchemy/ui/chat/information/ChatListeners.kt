package za.co.immedia.alchemy.ui.chat.information

import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import ezvcard.parameter.AddressType
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.BottomSheetMessageOptionsBinding
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.ui.bottomsheets.ProgressBottomSheetDialog
import za.co.immedia.alchemy.ui.contentmoderation.ReportContentDialog

// What the chat screen's sheets and dialogs report back (issue 13's in their plainest form).

/** A message report: the dialog sends it; the screen shows the wait, then the reference or the refusal. */
class ReportDialogListener(private val fragment: ChatMessageKtFragment) : ReportContentDialog.DialogListener {
    override fun onSubmitButtonClicked(reason: String) = fragment.showLoadingIndicator()

    override fun onSubmitReportSuccess(refID: String) {
        fragment.hideLoadingIndicator()
        fragment.showSnackbar(fragment.requireView(), fragment.getString(R.string.report_received, refID))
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

class SaveAttachmentListener(val dialog: ProgressBottomSheetDialog, val fragment: ChatMessageKtFragment, val shareOnSuccess: Boolean)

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
    /** Android's postal address type (1 home, 2 work) as a vCard address type. */
    fun getContactAddressType(type: Int): AddressType = if (type == 2) AddressType.WORK else AddressType.HOME
}

/** Picks the location to share (issue 13). */
class LocationMapActivity : AppCompatActivity()

/** Shows a shared contact card (issue 13). */
class ContactDetailActivity : AppCompatActivity()
