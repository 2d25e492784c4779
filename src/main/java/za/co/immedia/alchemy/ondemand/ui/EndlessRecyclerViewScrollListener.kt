package za.co.immedia.alchemy.ondemand.ui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for more whenever the last rows come into view. page counts the times the list grew since
 * it last shrank (a refresh), so it is the index of the page to load next; the caller decides
 * whether a load is due.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    private var currentPage = 0
    private var previousTotal = 0

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        if (total < previousTotal) currentPage = 0
        if (total > previousTotal) currentPage++
        previousTotal = total
        if (total > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
            onLoadMore(currentPage, total, view)
        }
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 5
    }
}
