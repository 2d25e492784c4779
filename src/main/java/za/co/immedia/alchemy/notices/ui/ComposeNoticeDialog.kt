/*
 * Shows one notice in a dialog, either as an editable form for creating or changing a notice or as
 * a read-only view of an existing one, chosen by isEditable. In edit mode the send button
 * validates the text, builds a CreateNoticeRequest and hands it to NoticesViewModel. The dialog
 * observes the view model's createNoticesModel result to close the progress dialog, store the
 * notice in the background, notify the NoticeDialogListener and dismiss. In view mode it formats
 * the notice's schedule for display and queues a Viewed telemetry event through
 * TelemetryViewModelV2. The spinner position maps to a TenantEventTTL by index, and the same index
 * restores an existing notice's TTL.
 */
package za.co.immedia.alchemy.notices.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.DialogComposeNoticeBinding
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.models.TelemetryOrigin
import za.co.immedia.alchemy.models.TelemetryOriginAction
import za.co.immedia.alchemy.models.TelemetryPlatform
import za.co.immedia.alchemy.notices.viewmodels.NoticesViewModel
import za.co.immedia.alchemy.remote.model.notices.CreateNoticeRequest
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.remote.model.notices.TenantEventPriority
import za.co.immedia.alchemy.remote.model.notices.TenantEventTTL
import za.co.immedia.alchemy.telemetry.database.entities.QueuedTelemetry
import za.co.immedia.alchemy.telemetry.viewmodels.TelemetryViewModelV2
import za.co.immedia.alchemy.utils.Device
import za.co.immedia.alchemy.utils.ProgressDialog
import za.co.immedia.alchemy.utils.showToast
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.telemetry.models.TelemetryModel
import za.co.immedia.helperkit.utils.NetworkUtils

/**
 * The context, the notice and the mode come in through the constructor; item is null when
 * composing a new notice, and isEditable decides which controls onViewCreated shows.
 */
class ComposeNoticeDialog(private var mContext: Context, private var item: NoticeModel?, private val isEditable: Boolean, private val listener: NoticeDialogListener,private val noticeMessage: String? = null)
    : DialogFragment() {

    /**
     * Index of the selected TTL entry: 0 for a new notice, otherwise copied from the item and
     * applied to the spinner once its adapter is set.
     */
    private var tenantEventTTL = 0
    /**
     * Base send-button background. It must be loaded before any text is set on etNotice, because
     * the watcher's enable and disable calls unwrap it with !!.
     */
    private var unwrappedDrawable: Drawable? = null

    /**
     * Time in milliseconds of the last queued telemetry event; it starts at 0, so a first event
     * stamped with the current clock passes the one-second throttle.
     */
    private var previousTime: Long = 0
    private lateinit var binding: DialogComposeNoticeBinding
    private var progressDialog: ProgressDialog? = null

    /**
     * Both view models are scoped to this dialog fragment and created on first use.
     */
    private val noticeViewModel by lazy {
        ViewModelProvider(this).get(NoticesViewModel::class.java)
    }

    private val telemetryViewModelV2 by lazy {
        ViewModelProvider(this).get(TelemetryViewModelV2::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = DialogComposeNoticeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stretches the dialog to full width while its height follows the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        unwrappedDrawable = ContextCompat.getDrawable(mContext, R.drawable.drawable_background_send_button)

        // Each edit disables the button in beforeTextChanged and re-enables it afterwards only if
        // text remains, so clearing the field leaves it in the inactive style.
        binding.etNotice.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()){
                    enableSendButton()
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                disableSendButton()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()){
                    enableSendButton()
                }
            }

        })

        // An existing notice fills both the edit field and the read-only text, so either mode
        // shows its message.
        item?.let {
            binding.etNotice.setText(it.message)
            tenantEventTTL = it.tenantEventTTL
            binding.tvNotice.text = it.message
            if(!isEditable){
                // The range reads start - end in dd/MM/yyyy; a side that fails to parse shows as
                // empty.
                val date = getFormattedDate(it.scheduledStart)
                binding.tvDate.text = "$date - ${getFormattedDate(it.scheduledEnd)}"
                // The scheduled icon appears only when the start lies in the future; in edit mode
                // it is hidden again below.
                binding.ivScheduled.visibility = if(checkIfScheduledNotice(it.scheduledStart))View.VISIBLE else View.GONE
                // Opening in read-only mode queues a Viewed event, with a null id replaced by an
                // empty string.
                postTelemetry(TelemetryOrigin.Notice, it.id ?: "", TelemetryOriginAction.Viewed, System.currentTimeMillis())
            }

        }

        if (isEditable) {
            binding.spinner.isEnabled = true
            binding.etNotice.isEnabled = true
            binding.etNotice.visibility = View.VISIBLE
            binding.sendButton.visibility = View.VISIBLE
            binding.tvNotice.visibility = View.GONE
            binding.tvDate.visibility = View.GONE
            binding.ivScheduled.visibility = View.GONE
            // A supplied noticeMessage replaces the item's text with the prefix plus that message.
            // With neither an item nor a message the field starts with the bare prefix, which the
            // send check treats as empty.
            if (!noticeMessage.isNullOrEmpty()) {
                binding.etNotice.setText("Notice: $noticeMessage")
            }
            if(item == null && noticeMessage.isNullOrEmpty())
                    binding.etNotice.setText("Notice: ")
        } else {
            binding.spinner.isEnabled = false
            binding.etNotice.visibility = View.GONE
            binding.tvNotice.visibility = View.VISIBLE
            binding.etNotice.isEnabled = false
            binding.sendButton.visibility = View.GONE
            binding.playlistCard.visibility = View.GONE
            binding.tvDate.visibility = View.VISIBLE
        }

        // Observed with the fragment as owner, so onDestroyView removes it. A null result only
        // closes the progress dialog. A non-null model is stored in the background, the listener
        // is told without waiting for that work, and the dialog closes.
        noticeViewModel.createNoticesModel.observe(this) {
            dismissProgressDialog()
            it?.let {model->
                if(item != null){
                    CoroutineScope(Dispatchers.IO).launch {
                        updateNoticeInBackground(model)
                    }
                    listener.updateNotice(model)
                }else {
                    CoroutineScope(Dispatchers.IO).launch {
                        addNoticeInBackground(model)
                    }
                    listener.addNotice(model)
                }
                dismiss()
            }
        }

        binding.closeButton.setOnClickListener {
            dismiss()
        }

        binding.sendButton.setOnClickListener {

            // Checks run in order: blank text, then the bare prefix, then the 1000-character limit
            // on the untrimmed text, so 1000 characters pass and 1001 are rejected.
            if(binding.etNotice.text.toString().trim().isEmpty()){
                mContext.showToast(getString(R.string.empty_message_error))
                return@setOnClickListener
            }
            // Only the prefilled prefix counts as an empty message
            if(binding.etNotice.text.toString().trim() == "Notice:"){
                mContext.showToast(getString(R.string.empty_message_error))
                return@setOnClickListener
            }

            if(binding.etNotice.text.length > 1000){
                mContext.showToast(getString(R.string.error_notice_character_limit))
                return@setOnClickListener
            }

            if(NetworkUtils.isOnline(mContext)) {
                val timeStart:String
                val tenantPriority:String
                // An edit keeps the notice's original start time and maps its stored priority
                // index back to a TenantEventPriority name; both fields must be non-null here.
                if(item != null){
                    timeStart = item?.scheduledStart!!
                    tenantPriority = TenantEventPriority.values()[item?.tenantEventPriority!!].name
                }else{
                    // A new notice starts now, written in UTC with millisecond precision and no
                    // zone suffix, and gets Standard priority.
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    timeStart = sdf.format(Date())
                    tenantPriority = "Standard"
                }

                // The TTL name comes from the spinner index, so the order of notice_duration_array
                // must match the TenantEventTTL enum.
                val request = CreateNoticeRequest(binding.etNotice.text.toString(), "Message",
                        TenantEventTTL.values()[binding.spinner.selectedItemPosition].name,tenantPriority,timeStart)

                // The progress dialog stays up until createNoticesModel emits, for both update and
                // create.
                showProgressDialog()
                if(item != null) {
                    noticeViewModel.updateTenantNotices(request, item?.id!!)
                }else
                    noticeViewModel.createTenantNotices(request)

            }else{
                mContext.showToast(getString(R.string.network_connectivity_error))
            }
        }

        val data = mContext.resources.getStringArray(R.array.notice_duration_array)

        val spinnerAdapter: ArrayAdapter<String> = ArrayAdapter<String>(mContext, R.layout.list_item_dropdown_option, data)
        binding.spinner.adapter = spinnerAdapter

        // Set after the adapter so the position exists; a new notice selects the first duration.
        binding.spinner.setSelection(tenantEventTTL)

    }

    /**
     * Tries a fractional-second pattern first, then one with a zone offset, both read in the CAT
     * zone unless the string carries its own offset. If neither parses, date keeps the instant
     * created just before, which is not after currentDate, so the result is false.
     */
    private fun checkIfScheduledNotice(inputDate : String?) : Boolean{
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.ENGLISH)
        inputFormat.timeZone = TimeZone.getTimeZone("CAT")
        val secondInputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.ENGLISH)
        secondInputFormat.timeZone = TimeZone.getTimeZone("CAT")

        var date = Date()
        try {
            date = inputFormat.parse(inputDate)
        }catch (e: ParseException){
            try {
                date = secondInputFormat.parse(inputDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        val currentDate = Date()
        return date.time > currentDate.time
    }

    /**
     * Uses the same two-pattern parse as checkIfScheduledNotice but returns the parsed Date,
     * falling back to the current time when neither pattern matches.
     */
    private fun getFormattedDateTime(inputDate : String?) : Date{
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.ENGLISH)
        inputFormat.timeZone = TimeZone.getTimeZone("CAT")
        val secondInputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.ENGLISH)
        secondInputFormat.timeZone = TimeZone.getTimeZone("CAT")

        var date = Date()
        try {
            date = inputFormat.parse(inputDate)
        }catch (e: ParseException){
            try {
                date = secondInputFormat.parse(inputDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return date
    }


    /**
     * Parses with the same two patterns and prints dd/MM/yyyy. It returns an empty string when
     * both fail, which leaves a blank side in the date range.
     */
    private fun getFormattedDate(inputDate : String?) : String{
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.ENGLISH)
        inputFormat.timeZone = TimeZone.getTimeZone("CAT")
        val secondInputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.ENGLISH)
        secondInputFormat.timeZone = TimeZone.getTimeZone("CAT")

        val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
        var date: Date?
        try {
            date = inputFormat.parse(inputDate)
            if(date != null)
                return outputFormat.format(date)
        } catch (e: ParseException) {

            try {
                date = secondInputFormat.parse(inputDate)
                if(date != null)
                    return outputFormat.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }

        return ""
    }

    /**
     * Wraps the shared base drawable and tints it with the active colour, making the button
     * clickable again.
     */
    private fun enableSendButton() {

        binding.sendButton.isClickable = true
        var wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable!!)
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#FF33B5E5"))
        binding.sendButton.background = wrappedDrawable

    }

    /**
     * Mirrors enableSendButton with the inactive tint, and switches clickability off.
     */
    private fun disableSendButton() {

        binding.sendButton.isClickable = false
        var wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable!!)
        DrawableCompat.setTint(wrappedDrawable, Color.parseColor("#C6C6C6"))
        binding.sendButton.background = wrappedDrawable
    }

    /**
     * Creates the progress dialog once and reuses it on later sends.
     */
    private fun showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(mContext)
        }

        progressDialog?.show()
    }

    /**
     * Does nothing when no progress dialog exists or it is already hidden, so the observer can
     * call it on every emission.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }

    /**
     * Removes the createNoticesModel observer registered with the fragment. Without this it would
     * outlive the view, and a second observer would stack up when onViewCreated runs again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        noticeViewModel.createNoticesModel.removeObservers(this)
    }

    /**
     * Throttled to one event per second. With a previous event at 5000 ms, one at 5400 ms is
     * dropped (400 < 1000) and one at 6000 ms is queued. Enums are sent as ordinals, so reordering
     * TelemetryOrigin, TelemetryOriginAction or TelemetryPlatform changes the recorded values.
     */
    private fun postTelemetry(
        origin: TelemetryOrigin,
        id: String,
        action: TelemetryOriginAction
        , timeStamp: Long
    ) {
        // Drop events that arrive less than a second after the last one
        if (timeStamp - previousTime < TimeUnit.SECONDS.toMillis(1)) {
            return
        }

        val model = TelemetryModel(
            Device.getId(mContext),
            origin.ordinal,
            action.ordinal,
            id,
            TelemetryPlatform.Android.ordinal,
            DateHelper.getGMTTImeStamp(),
            UUID.randomUUID().toString()
        )

        // The model is queued as a Gson JSON string. previousTime advances only for queued events,
        // so dropped events do not extend the window.
        val tel = GsonFactory.getInstance().toJson(model)
        val telemetry = QueuedTelemetry(data = tel)
        telemetryViewModelV2.queue(telemetry = telemetry)
        previousTime = timeStamp
    }

    /**
     * Every method has an empty default, and updateNotice forwards to onNoticeUpdated unless
     * overridden, so an implementer can override either one.
     */
    interface NoticeDialogListener {
        fun addNotice(noticeModel: NoticeModel) {}
        fun updateNotice(noticeModel: NoticeModel) { onNoticeUpdated(noticeModel) }
        fun onNoticeUpdated(notice: NoticeModel) {}
    }

}
