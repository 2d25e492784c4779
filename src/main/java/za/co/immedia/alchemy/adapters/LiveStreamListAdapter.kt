package za.co.immedia.alchemy.adapters

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.ListItemLiveStreamBinding
import za.co.immedia.alchemy.rewind.model.LiveResponse
import za.co.immedia.alchemy.utils.settings.SettingsHelper

/**
 * One row per live stream. A tap saves the stream as the chosen one (selected row) and reports
 * it; the row of the stream that plays is highlighted.
 */
@SuppressLint("NotifyDataSetChanged")
class LiveStreamListAdapter(
    private val items: List<LiveResponse>?,
    private val settingsHelper: SettingsHelper?
) : RecyclerView.Adapter<LiveStreamListAdapter.LiveStreamViewHolder>() {

    private var streamClickedListener: ((LiveResponse, String?) -> Unit)? = null
    private var selectedStreamId: String? = null
    private var highlightedStreamId: String? = null

    fun setStreamClickedListener(listener: (response: LiveResponse, id: String?) -> Unit) {
        streamClickedListener = listener
    }

    fun setSelectedStream(id: String) {
        selectedStreamId = id
        notifyDataSetChanged()
    }

    fun setSelectedStreamBackground(id: String?) {
        highlightedStreamId = id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveStreamViewHolder =
        LiveStreamViewHolder(ListItemLiveStreamBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: LiveStreamViewHolder, position: Int) {
        val item = items!![position]
        holder.binding.root.apply {
            text = item.name
            isSelected = item.id == selectedStreamId
            setBackgroundColor(
                if (!item.id.isNullOrEmpty() && item.id == highlightedStreamId)
                    ContextCompat.getColor(context, R.color.live_stream_playing) else Color.TRANSPARENT
            )
            setOnClickListener {
                item.id?.let { id ->
                    settingsHelper?.setSavedStreamId(id)
                    setSelectedStream(id)
                }
                streamClickedListener?.invoke(item, item.id)
            }
        }
    }

    class LiveStreamViewHolder(val binding: ListItemLiveStreamBinding) : RecyclerView.ViewHolder(binding.root)
}
