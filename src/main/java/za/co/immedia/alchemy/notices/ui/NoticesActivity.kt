/*
 * Builds a notices screen. onCreate inflates the binding, reads once whether the stored
 * application user is trusted, and then sets up the toolbar and a ViewPager2 of tabs. The trusted
 * flag later decides in onPrepareOptionsMenu whether the compose action shows. TenantConfig flags
 * put the dial board either in a second tab or behind a dial menu action, never both, since
 * hasDialerDialog must be true for the tab and false for the action. Saving a composed notice
 * refreshes the first NoticesFragment held by the adapter.
 */
package za.co.immedia.alchemy.notices.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.Gson
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.TabAdapter
import za.co.immedia.alchemy.databinding.ActivityNoticesBinding
import za.co.immedia.alchemy.remote.model.notices.NoticeModel
import za.co.immedia.alchemy.ui.components.CustomDialog
import za.co.immedia.alchemy.utils.TenantConfig
import za.co.immedia.alchemy.utils.settings.SettingsHelper

class NoticesActivity : AppCompatActivity() {
    lateinit var binding: ActivityNoticesBinding
    private lateinit var mSettingsHelper: SettingsHelper
    private var isTrustedUser: Boolean = false
    private lateinit var adapter: TabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityNoticesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mSettingsHelper = SettingsHelper(this, Gson())
        // A missing user or a null trusted value falls back to false, which hides the compose
        // action.
        isTrustedUser = mSettingsHelper.applicationUser?.trusted ?: false

        setupToolbar()
        setupViewPager()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }

        supportActionBar?.apply {
            title = ""
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_compose -> {
                // Both listener callbacks do the same thing: they refresh the first
                // NoticesFragment found among the adapter's fragments, so the list shows the added
                // or edited notice. The loop stops after that one fragment.
                ComposeNoticeDialog(this@NoticesActivity, null, true, object : ComposeNoticeDialog.NoticeDialogListener {
                    override fun addNotice(noticeModel: NoticeModel) {
                        for (fragment in adapter.fragments) {
                            if (fragment is NoticesFragment) {
                                fragment.onRefresh()
                                break
                            }
                        }
                    }

                    override fun updateNotice(noticeModel: NoticeModel) {
                        for (fragment in adapter.fragments) {
                            if (fragment is NoticesFragment) {
                                fragment.onRefresh()
                                break
                            }
                        }
                    }
                }).show(supportFragmentManager, "NOTICE_DIALOG")
            }
            R.id.action_dial -> {
                showContactDialog(getString(R.string.tenant_contact_number), "", "")
            }
        }
        // Every item, handled or not, still goes to the superclass, and its result is what this
        // method returns.
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_compose_notice, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // isTrustedUser is only set in onCreate, so the compose action keeps the trust value read
        // when the activity was created.
        menu?.findItem(R.id.action_compose)?.isVisible = isTrustedUser
        // This is the reverse of the tab condition in setupViewPager. With the dial board and
        // phone icon enabled, the dial action appears only when there is no dialer dialog tab.
        val isNoticeWithDialBoardAvailable = TenantConfig.hasNoticeWithDialBoard &&
                TenantConfig.shouldDisplayPhoneIcon && !TenantConfig.hasDialerDialog
        menu?.findItem(R.id.action_dial)?.isVisible = isNoticeWithDialBoardAvailable
        return super.onPrepareOptionsMenu(menu)
    }

    internal fun showContactDialog(contactNumber: String, dialBoardItemId: String, dialBoardItemName: String) {
        // An empty item name falls back to the app name. For example, a name of Reception gives
        // the title "<action_call text> Reception?".
        val name = if (TextUtils.isEmpty(dialBoardItemName)) getString(R.string.app_name) else dialBoardItemName
        CustomDialog.newBuilder(this)
                .setTitle(String.format("%s %s?", getString(R.string.action_call), name))
                .setMessage(R.string.alert_call_message)
                .setPositiveButton(R.string.action_call) { dialog ->
                    val intent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only opens the dialer with the number filled in, and the user
                    // still places the call.
                    intent.data = Uri.parse("tel:$contactNumber")
                    startActivity(intent)
                }
                .setNegativeButton(R.string.action_cancel) { it.dismiss() }
                .show()
    }

    private fun setupViewPager() {
        binding.tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        adapter = TabAdapter(this)
        adapter.addFragment(NoticesFragment.newInstance(), getString(R.string.tab_notices))
        if (TenantConfig.hasNoticeWithDialBoard &&
                TenantConfig.shouldDisplayPhoneIcon && TenantConfig.hasDialerDialog) {
            adapter.addFragment(DialBoardFragment.newInstance(), getString(R.string.tab_dialboard))
        }
        // Swiping is off, so pages change only when a tab is selected.
        binding.viewPager.isUserInputEnabled = false
        binding.viewPager.adapter = adapter
        // There are at most two pages here, so a limit of 2 keeps both pages alive while the user
        // switches tabs.
        binding.viewPager.offscreenPageLimit = 2

        val actionBar: ActionBar? = supportActionBar
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                binding.viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = adapter.getPageTitle(position)
        }.attach()

        // This runs after attach, so tabCount matches the adapter's pages. With only the notices
        // page, the tab strip is hidden and the toolbar shows the notices title instead.
        if (binding.tabLayout.tabCount < 2) {
            binding.tabLayout.visibility = View.GONE
            actionBar?.apply {
                title = getString(R.string.tab_notices)
            }
        } else {
            binding.tabLayout.visibility = View.VISIBLE
            actionBar?.apply {
                title = ""
            }
        }

    }
}
