/*
 * A vertical, centred column of a spinner, a title and a message that stands in for a list's rows.
 * setFetchingContent shows the spinner and hides the title, while setNoResultsFound does the
 * reverse. setNetworkDisconnected builds on setNoResultsFound with a fixed title and an empty
 * message. None of these calls changes the message's visibility, so callers clear it with
 * setMessage when it should not show.
 */
package za.co.immedia.alchemy.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.utils.gone
import za.co.immedia.alchemy.utils.visible

/**
 * What a list shows instead of its rows: a spinner while fetching, or a title and message.
 */
class EmptyStateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val progress = ProgressBar(context)
    private val title = TextView(context).apply { setTextAppearance(android.R.style.TextAppearance_Medium) }
    private val message = TextView(context).apply { gravity = Gravity.CENTER }

    /**
     * The order of addView fixes the order on screen: spinner on top, then title, then message.
     */
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(progress)
        addView(title)
        addView(message)
    }

    fun setFetchingContent() {
        progress.visible()
        title.gone()
    }

    fun setNoResultsFound() {
        progress.gone()
        title.visible()
    }

    fun setNetworkDisconnected() {
        setNoResultsFound()
        title.setText(R.string.network_connectivity_error)
        message.text = ""
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setMessage(text: String) {
        message.text = text
    }
}
