package za.co.immedia.alchemy.ui.chat.information

import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import ezvcard.parameter.AddressType
import za.co.immedia.alchemy.databinding.BottomSheetMessageOptionsBinding
import za.co.immedia.alchemy.models.chat.ChatItemResponse
import za.co.immedia.alchemy.notices.ui.ComposeNoticeDialog
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.ui.bottomsheets.ProgressBottomSheetDialog
import za.co.immedia.alchemy.ui.contentmoderation.ReportContentDialog

// What the chat screen's sheets and dialogs report back, in their plainest form (issues 12, 13).

class ReportDialogListener(private val fragment: ChatMessageKtFragment) : ReportContentDialog.DialogListener {
    override fun onSubmitButtonClicked(reason: String) = Unit
    override fun onSubmitReportSuccess(refID: String) = Unit
    override fun onSubmitReportFailure(msg: String?) = Unit
}

class ReportSenderDialogListener(private val fragment: ChatMessageKtFragment, private val chatItem: ChatItemResponse) :
    ReportContentDialog.DialogListener {
    override fun onSubmitButtonClicked(reason: String) = fragment.mChatPresenter.reportUser(chatItem.sender.id, reason)
    override fun onSubmitReportSuccess(refID: String) = Unit
    override fun onSubmitReportFailure(msg: String?) = Unit
}

class AdminNoticeDialogListener(private val fragment: ChatMessageKtFragment) : ComposeNoticeDialog.NoticeDialogListener {
    override fun addNotice(noticeModel: NoticeModel) = Unit
    override fun updateNotice(noticeModel: NoticeModel) = Unit
}

class SaveAttachmentListener(val dialog: ProgressBottomSheetDialog, val fragment: ChatMessageKtFragment, val shareOnSuccess: Boolean)

class ReactionLayoutListener(private val binding: BottomSheetMessageOptionsBinding, private val fragment: ChatMessageKtFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() = Unit
}

object DataMappings {
    /** Android's postal address type (1 home, 2 work) as a vCard address type. */
    fun getContactAddressType(type: Int): AddressType = if (type == 2) AddressType.WORK else AddressType.HOME
}

/** A thread's replies (issue 12). */
class ChatThreadActivity : AppCompatActivity()

/** Picks the location to share (issue 13). */
class LocationMapActivity : AppCompatActivity()

/** Shows a shared contact card (issue 13). */
class ContactDetailActivity : AppCompatActivity()
