package za.co.immedia.alchemy.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup
import za.co.immedia.alchemy.models.push.PushMessageData
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.ui.base.BaseFragment
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment
import za.co.immedia.alchemy.widgets.DisableableViewPager

/**
 * The messages tab: a chat page per group the server lists (the cached groups when it cannot be
 * reached), or, signed out, one page that asks the user to sign in. The page of the group that the
 * activity's push or chat extras name is shown first and gets those extras; the shown page's
 * group names the action bar and counts as read.
 */
class ChatGroupsFragment : BaseFragment() {
    private val settings = App.getInstance().component.settingsHelper()
    private var groups: List<ChatGroup?> = emptyList()

    /** A chat page sends its group when it opens; neighbouring pages open unseen, so only the shown one is read. */
    private val unreadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = clearUnread(intent.getStringExtra("GROUP_ID"))
    }

    private fun clearUnread(groupId: String?) {
        val pager = view as? ViewPager ?: return
        if (groupId != null && groupId == groups.getOrNull(pager.currentItem)?.id) settings.updateUnreadCount(groupId, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(unreadReceiver, IntentFilter("update_unread_count"))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DisableableViewPager(requireContext()).apply { id = R.id.chat_pager }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewLifecycleOwner.lifecycleScope.launch {
            val repo = DbHelper.getInstance().groupRepo()
            groups = if (settings.applicationUser == null) listOf(null) else {
                val served = runCatching { ChatsApiFactory.getInstance().getChatGroups(settings.tenantId).body()?.chatGroups }.getOrNull()
                withContext(Dispatchers.IO) { served?.onEach { repo.saveGroup(it) } ?: repo.getGroups() }
            }
            val extras = requireActivity().intent.extras
            val wanted = extras?.getString("extra_push_message_data")
                ?.let { GsonFactory.getInstance().fromJson(it, PushMessageData::class.java)?.data?.groupId }
                ?: extras?.getString(ChatMessageKtFragment.EXTRA_CHAT_GROUP_ID)
            val target = groups.indexOfFirst { it != null && it.id == wanted }
            var handOn = extras.takeIf { target >= 0 }
            (view as DisableableViewPager).adapter =
                object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getCount() = groups.size
                    override fun getPageTitle(position: Int) = groups.getOrNull(position)?.name
                    override fun getItem(position: Int) = ChatMessageKtFragment().apply {
                        arguments = groups[position]?.let {
                            bundleOf(
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_ID to it.id,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_NAME to it.name,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_TYPE to it.groupType,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_IS_READ_ONLY to it.isReadOnly,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_USER_VERIFIED to it.verified,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_UNREAD_COUNT to settings.getUnreadCount(it.id)
                            ).apply { if (position == target) handOn?.let { extras -> putAll(extras); handOn = null } }
                        } ?: Bundle()
                    }

                    // Each page titles the action bar as it is made, neighbours too: the shown page's name goes last.
                    override fun finishUpdate(container: ViewGroup) {
                        super.finishUpdate(container)
                        (activity as? AppCompatActivity)?.supportActionBar?.title = getPageTitle((container as ViewPager).currentItem)
                    }
                }
            if (target > 0) view.currentItem = target
            view.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) = clearUnread(groups[position]?.id)
            })
        }
    }
}
