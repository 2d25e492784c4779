/*
 * The adapter reads the list it was given and does not copy it. A caller may add to that list and
 * then call a notify method, as the mix page does.
 */
package za.co.immedia.alchemy.mix.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.remote.model.mix.MixContentModel

/** One row per mix content item, showing its title; a tap reports the item. */
class MixContentAdapter(
    private val items: List<MixContentModel>,
    private val onItemClick: (MixContentModel) -> Unit
) : RecyclerView.Adapter<MixContentAdapter.MixContentViewHolder>() {

    /**
     * The layout's root view must be a TextView, since the holder is built on that cast.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MixContentViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.list_item_mix_content, parent, false) as TextView
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MixContentViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // A new listener is set on each bind, so a recycled row reports the item it now shows, not
        // the one it showed before.
        holder.title.setOnClickListener { onItemClick(item) }
    }

    class MixContentViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)
}
