/*
 * Shows mixed content for one tab setting in a view pager backed by a dynamic tab adapter that
 * holds a single page. The setting is set through newInstance before the fragment is shown, and
 * setupTabs runs once the view is inflated. It wires the adapter, the offline cache and the tab
 * mediator. For the three rewind layouts, a selection listener posts a viewed telemetry event
 * named after the chosen tab.
 */
package za.co.immedia.alchemy.mix.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.databinding.FragmentViewPagerTabsBinding
import za.co.immedia.alchemy.dlc.database.OfflineContentDbCache
import za.co.immedia.alchemy.mix.model.MixUI
import za.co.immedia.alchemy.mix.utils.MixContentUtil
import za.co.immedia.alchemy.models.TelemetryOrigin
import za.co.immedia.alchemy.models.TelemetryOriginAction
import za.co.immedia.alchemy.remote.model.mix.MixedTabSettings
import za.co.immedia.alchemy.ui.adapters.DynamicTabAdapter
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.helperkit.utils.NetworkUtils

class MixContentTabsFragment : BaseFragment() {

    private lateinit var binding: FragmentViewPagerTabsBinding

    /**
     * Set only by newInstance or direct assignment, and not stored in the arguments bundle.
     */
    var mixTab: MixedTabSettings = MixedTabSettings()

    companion object {
        fun newInstance(mixTabSetting: MixedTabSettings): MixContentTabsFragment {
            val fragment = MixContentTabsFragment()
            fragment.mixTab = mixTabSetting
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The parent is not attached here because the fragment manager adds the returned root view
        // itself.
        binding = FragmentViewPagerTabsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabs()
    }

    private fun setupTabs() {
        // The adapter is tied to this fragment, so its pages follow this fragment's lifecycle.
        val adapter = DynamicTabAdapter(this)

        // This is the only page added, and its title comes from the all string resource.
        adapter.addFragment(MixContentFragment.newInstance(mixTab), R.string.all)

        DbHelper.getInstance().offlinePodcastRepo()
        // Prepares the offline content cache before the pager receives its adapter.
        OfflineContentDbCache.getInstance().init()


        // The tab strip is hidden, but the mediator below still gives each tab a title, which the
        // listener reads.
        binding.tabLayout.visibility = View.GONE

        binding.viewPager.adapter = adapter

        // Switch to the second tab when offline and downloads are enabled
        if (!NetworkUtils.isOnline(requireContext())) {
            if (mixTab.downloads) {
                binding.viewPager.setCurrentItem(1, false)
            }
        }

        // Titles each tab with the adapter's title for its position. The mediator needs the
        // adapter already set on the pager before attach.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = adapter.getTitle(position)
        }.attach()

        // Only the three rewind layouts register the listener, and the same check is repeated
        // inside onTabSelected.
        if (mixTab.ui == MixUI.ARENA_REWIND || mixTab.ui == MixUI.REWIND_WITH_IMAGES || mixTab.ui == MixUI.REWIND) {
            // SET TAB LISTENER
            binding.tabLayout.addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Handle tab select
                    if (mixTab.ui == MixUI.ARENA_REWIND || mixTab.ui == MixUI.REWIND || mixTab.ui == MixUI.REWIND_WITH_IMAGES) {
                        // A tab whose text is exactly All is reported as Rewind. Any other tab,
                        // such as one titled Music, is reported under its own text.
                        if (tab.text.toString() == "All") {
                            MixContentUtil.postTelemetry(TelemetryOriginAction.Viewed, "Rewind", TelemetryOrigin.RewindTab, requireContext(), true)
                        } else {
                            MixContentUtil.postTelemetry(TelemetryOriginAction.Viewed, "${tab.text}", TelemetryOrigin.RewindTab, requireContext(), true)
                        }
                    }

                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }
            })
        }

    }
}
