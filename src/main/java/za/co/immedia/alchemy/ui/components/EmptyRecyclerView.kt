/*
 * Adds an empty view to a RecyclerView that follows the adapter's item count. An observer on the
 * current adapter recounts after every change. The recount toggles the empty view, may fade it in,
 * and can hide the list itself.
 */
package za.co.immedia.alchemy.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that shows its empty view while the adapter has no items, and can hide itself
 * then.
 */
class EmptyRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    private var emptyView: View? = null
    private var hideIfEmpty = false
    private var animateEmptyView = false
    private var animation = FADE_IN

    /**
     * Every kind of data change leads to the same recount, so the empty state always follows the
     * latest item count.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = update()
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = update()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = update()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = update()
    }

    fun setEmptyView(view: View) {
        emptyView = view
        update()
    }

    fun setHideIfEmpty(hide: Boolean) {
        hideIfEmpty = hide
        update()
    }

    /** animation: FADE_IN (the only one) fades the empty view in when it appears. */
    fun setAnimateEmptyView(animate: Boolean, animation: Int) {
        animateEmptyView = animate
        this.animation = animation
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The observer is moved from the old adapter to the new one, so a replaced adapter no
        // longer triggers recounts.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        update()
    }

    private fun update() {
        // A null adapter counts as empty.
        val empty = (adapter?.itemCount ?: 0) == 0
        emptyView?.let { view ->
            if (empty && view.visibility != VISIBLE && animateEmptyView && animation == FADE_IN) {
                view.alpha = 0f
                view.animate().alpha(1f).start()
            }
            view.visibility = if (empty) VISIBLE else GONE
        }
        if (hideIfEmpty) visibility = if (empty) GONE else VISIBLE
    }

    companion object {
        const val FADE_IN = 1
    }
}
