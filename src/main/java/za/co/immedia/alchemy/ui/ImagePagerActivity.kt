/*
 * Builds its whole screen in code from the launching intent: a pager of images fills the space
 * above a padded text view that holds the message. The pager's adapter makes a plain image view
 * for each page, has Glide load that page's URL or path into it, and removes the view when the
 * pager drops the page. The only state the adapter keeps is the array of addresses read once in
 * onCreate.
 */
package za.co.immedia.alchemy.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import za.co.immedia.alchemy.utils.ui.DisplayUtil

/**
 * Shows a message's images (extra PHOTO_URLS: URLs or local paths), a page each, under its title and
 * subtitle (the sender and the time) with the message below.
 */
class ImagePagerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty array, so the pager shows no pages instead of failing.
        val urls = intent.getStringArrayExtra("za.co.immedia.alchemy.extra.PHOTO_URLS").orEmpty()
        supportActionBar?.title = intent.getStringExtra("za.co.immedia.alchemy.extra.TITLE")
        supportActionBar?.subtitle = intent.getStringExtra("za.co.immedia.alchemy.extra.SUBTITLE")
        val pager = ViewPager(this).apply {
            // The framework saves and restores a view's state, such as the pager's current page,
            // only when the view has an id.
            id = View.generateViewId()
            adapter = object : PagerAdapter() {
                override fun getCount() = urls.size
                // instantiateItem returns the page's view itself as its key, so a page matches its
                // view only by identity.
                override fun isViewFromObject(view: View, item: Any) = view === item
                override fun instantiateItem(container: ViewGroup, position: Int) = ImageView(this@ImagePagerActivity).also {
                    Glide.with(this@ImagePagerActivity).load(urls[position]).into(it)
                    container.addView(it)
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
            }
        }
        val padding = DisplayUtil.dpToPx(16f).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 makes the pager take all the height the message text
            // leaves over.
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(TextView(this@ImagePagerActivity).apply {
                text = intent.getStringExtra("za.co.immedia.alchemy.extra.DESCRIPTION")
                setPadding(padding, padding, padding, padding)
            })
        })
    }
}
