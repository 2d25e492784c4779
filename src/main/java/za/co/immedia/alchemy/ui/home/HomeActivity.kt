/*
 * Hosts the playback panel above a content area and switches that content with the bottom
 * navigation. The panel's fragment is added once, on first creation, and the fragment manager
 * restores it afterwards. While the activity is started it stays bound to WebSocketService with
 * BIND_AUTO_CREATE, and it unbinds in onStop. The notices item opens a separate activity rather
 * than a fragment.
 */
package za.co.immedia.alchemy.ui.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.databinding.ActivityHomeBinding
import za.co.immedia.alchemy.di.interfaces.AlchemyComponent
import za.co.immedia.alchemy.mix.ui.MixContentTabsFragment
import za.co.immedia.alchemy.notices.ui.NoticesActivity
import za.co.immedia.alchemy.remote.model.mix.MixedTabSettings
import za.co.immedia.alchemy.service.WebSocketService
import za.co.immedia.alchemy.ui.base.BaseActivity
import za.co.immedia.alchemy.ui.chat.ChatGroupsFragment
import za.co.immedia.alchemy.ui.login.LoginActivity
import za.co.immedia.alchemy.ui.playback.PlaybackFragment

/**
 * The launcher: the playback panel above the selected tab, and the bottom navigation between the
 * messages tab, the rewind tab and the notice board.
 */
class HomeActivity : BaseActivity() {

    private lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The panel is added only on first creation, because after a recreation the fragment
        // manager has already restored it and adding it again would stack a second panel.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.playback_container, PlaybackFragment(), "PlaybackFragment")
                .commit()
        }
        // The listener is set before selectedItemId, so that this first selection runs showTab and
        // fills the content area. Without the extra, the messages tab is selected.
        binding.navigation.setOnItemSelectedListener { showTab(it.itemId) }
        binding.navigation.selectedItemId =
            intent.getIntExtra(LoginActivity.SELECTED_TAB, R.id.navigation_messages)
    }

    /** Keeps the web socket open while the home screen shows, so live streams and feed items arrive. */
    private val webSocketConnection = object : ServiceConnection {
        // Nothing is read from the binder; only the binding itself matters.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, WebSocketService::class.java), webSocketConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // Unbinds before super.onStop, which pairs each unbind with the bind in onStart.
        unbindService(webSocketConnection)
        super.onStop()
    }

    /** Returns whether the item stays selected. */
    private fun showTab(itemId: Int): Boolean {
        if (itemId == R.id.navigation_notices) {
            startActivity(Intent(this, NoticesActivity::class.java))
            // Returning false leaves the previous tab selected, because the notices screen is a
            // separate activity.
            return false
        }
        if (itemId == R.id.navigation_messages) {
            // Uses replace, so the content area holds one tab's fragment at a time, and selecting
            // a tab again builds a new fragment.
            supportFragmentManager.beginTransaction().replace(R.id.content, ChatGroupsFragment()).commit()
        }
        if (itemId == R.id.navigation_rewind) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.content, MixContentTabsFragment.newInstance(MixedTabSettings()))
                .commit()
        }
        return true
    }

    override fun setupComponent(appComponent: AlchemyComponent) {
    }
}
