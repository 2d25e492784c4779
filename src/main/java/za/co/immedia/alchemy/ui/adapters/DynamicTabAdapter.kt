package za.co.immedia.alchemy.ui.adapters

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * ViewPager2 pages of a host fragment, each with a tab title from a string resource.
 */
class DynamicTabAdapter(private val host: Fragment) : FragmentStateAdapter(host) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<Int>()

    fun addFragment(fragment: Fragment, @StringRes title: Int) {
        fragments.add(fragment)
        titles.add(title)
    }

    fun getTitle(position: Int): CharSequence? = titles.getOrNull(position)?.let { host.getString(it) }

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]
}
