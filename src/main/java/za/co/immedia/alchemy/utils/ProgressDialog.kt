package za.co.immedia.alchemy.utils

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/** A spinner that blocks the screen until dismissed. */
class ProgressDialog(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
