package za.co.immedia.alchemy.adapters

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A short list shown as one line of text per item; a tap calls onClick. */
open class TextRowAdapter<T>(private val items: List<T>, private val label: (T) -> CharSequence) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    open fun onClick(item: T) = Unit

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 24, 32, 24) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = label(items[position])
        holder.itemView.setOnClickListener { onClick(items[position]) }
    }
}
