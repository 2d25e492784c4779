/*
 * Shows notice models in a RecyclerView, one row each, with edit and delete icons only when
 * isTrustedUser is true. onBindViewHolder passes each model to NoticesViewHolder.bind, which fills
 * the message and a start–end date range, and sets a scheduled icon for notices starting in the
 * future and a priority icon for high-priority ones. The methods at the end change the items list
 * in place, and each sends the matching RecyclerView notification.
 */
package za.co.immedia.alchemy.notices.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import za.co.immedia.alchemy.databinding.ListItemNoticesBinding
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.remote.model.notices.TenantEventPriority

class NoticesAdapter(
    private var items: ArrayList<NoticeModel>,
    private val mContext: Context,
    private val isTrustedUser: Boolean,
    private val mDeleteItemListener: (NoticeModel, Int) -> Unit,
    private val mEditItemListener: (NoticeModel, Int) -> Unit,
    private val mItemClickListener: (NoticeModel, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ListItemNoticesBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NoticesViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The listeners receive the model and the row's position at the time of the click.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = items[position]
        (holder as NoticesViewHolder).apply {
            bind(model, isTrustedUser)
            // If the row was removed before the click lands, bindingAdapterPosition is
            // RecyclerView.NO_POSITION (-1), so listeners must check for it before indexing the
            // list.
            binding.ivEdit.setOnClickListener { mEditItemListener(model, bindingAdapterPosition) }
            binding.ivDelete.setOnClickListener { mDeleteItemListener(model, bindingAdapterPosition) }
            holder.itemView.setOnClickListener { mItemClickListener(model, bindingAdapterPosition) }
        }
    }

    class NoticesViewHolder(val binding: ListItemNoticesBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: NoticeModel, isTrustedUser: Boolean) {
            if (isTrustedUser) {
                binding.ivEdit.visibility = View.VISIBLE
                binding.ivDelete.visibility = View.VISIBLE
            } else {
                binding.ivEdit.visibility = View.GONE
                binding.ivDelete.visibility = View.GONE
            }

            binding.tvMessage.text = item.message
            // A side that fails to parse comes out blank, so two bad dates show just " - ".
            binding.tvDate.text = "${getFormattedDate(item.scheduledStart)} - ${getFormattedDate(item.scheduledEnd)}"

            binding.ivScheduled.visibility = if (checkIfScheduledNotice(item.scheduledStart)) View.VISIBLE
            else View.GONE

            // tenantEventPriority holds an ordinal, so reordering the TenantEventPriority
            // constants would change which notices show the icon.
            if (item.tenantEventPriority == TenantEventPriority.High.ordinal) {
                binding.ivPriority.visibility = View.VISIBLE
            } else binding.ivPriority.visibility = View.GONE
        }

        // Tries the fractional-seconds format first, then the zoned one; returns "" if neither parses
        private fun getFormattedDate(inputDate: String): String {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.ENGLISH)
            // CAT applies only to input strings with no offset; the second pattern takes the
            // offset written in the string.
            dateFormat.timeZone = TimeZone.getTimeZone("CAT")
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.ENGLISH)
            dateFormat2.timeZone = TimeZone.getTimeZone("CAT")

            // This formatter uses the device's default zone, so the displayed day follows the
            // device rather than CAT.
            val displayDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)

            try {
                val date = dateFormat.parse(inputDate)
                date?.let { return displayDateFormat.format(it) }
            } catch (e: ParseException) {
                try {
                    val date = dateFormat2.parse(inputDate)
                    date?.let { return displayDateFormat.format(it) }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
            return ""
        }

        private fun checkIfScheduledNotice(inputDate: String): Boolean {
            // An unparseable start falls back to a Date created earlier than the Date() made here,
            // so the comparison is false and the scheduled icon stays hidden.
            return getFormattedDateTime(inputDate).time > Date().time
        }

        private fun getFormattedDateTime(inputDate: String): Date {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.ENGLISH)
            dateFormat.timeZone = TimeZone.getTimeZone("CAT")
            val dateFormat2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.ENGLISH)
            dateFormat2.timeZone = TimeZone.getTimeZone("CAT")

            // The current time is the fallback when neither pattern parses.
            var date = Date()

            try {
                date = dateFormat.parse(inputDate)!!
            } catch (e: ParseException) {
                try {
                    date = dateFormat2.parse(inputDate)!!
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            return date
        }
    }

    fun addAll(notices: List<NoticeModel>) {
        items.addAll(notices)
        // This redraws every row; addItems announces only the appended range.
        notifyDataSetChanged()
    }

    fun addItems(newList: List<NoticeModel>) {
        items.apply {
            val curSize = size
            addAll(newList)
            // The size is captured before appending: with 5 items and 3 new ones this announces
            // rows 5 to 7.
            notifyItemRangeInserted(curSize, newList.size)
        }
    }

    fun removeItem(position: Int) {
        // An out-of-range position, including NO_POSITION passed on from a listener, throws
        // IndexOutOfBoundsException.
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * This returns the live backing list rather than a copy.
     */
    fun getItems(): List<NoticeModel> = items

    fun clear() {
        // The size must be read before clear(), because afterwards it would be 0 and no removal
        // would be announced.
        val size = items.size
        items.clear()
        notifyItemRangeRemoved(0, size)
    }

    fun updateItem(
        position: Int,
        noticeModel: NoticeModel
    ) {
        // This replaces the item in place and redraws only that row; the position must already
        // exist in the list.
        items[position] = noticeModel
        notifyItemChanged(position)
    }

}
