/*
 * Converts dp to pixels: 8 dp at density 2.0 gives 16.
 */
package za.co.immedia.alchemy.utils.ui

import android.content.res.Resources

object DisplayUtil {
    fun dpToPx(dp: Float) = dp * Resources.getSystem().displayMetrics.density
}
