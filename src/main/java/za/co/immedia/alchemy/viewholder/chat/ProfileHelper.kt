/*
 * Shows a user's avatar in whichever of its two views it was given: a picture URL is loaded into
 * the image view with Glide, and a name becomes its first letter, upper-cased, in the text view.
 * When a view is null, the matching call does nothing. A null name clears the text, and the
 * profile-image call is the same as the image call.
 */
package za.co.immedia.alchemy.viewholder.chat

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/** A user's avatar: their picture, else the first letter of their name. */
class ProfileHelper(private val imageView: ImageView?, private val textView: TextView?) {

    fun setAvatarForImage(url: String?, context: Context?, loadingIndicator: View?) {
        imageView?.let { Glide.with(it).load(url).into(it) }
    }

    fun setAvatarForProfileImage(url: String?, context: Context?, loadingIndicator: View?) =
        setAvatarForImage(url, context, loadingIndicator)

    fun setAvatarForText(name: String?, context: Context?, circle: Boolean) {
        textView?.text = name?.take(1)?.uppercase()
    }
}
