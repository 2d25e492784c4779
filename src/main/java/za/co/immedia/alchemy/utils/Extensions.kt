/*
 * Shorthands for view visibility and a long toast; a view set to gone() also gives up its layout
 * space.
 */
package za.co.immedia.alchemy.utils

import android.content.Context
import android.view.View
import android.widget.Toast

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
