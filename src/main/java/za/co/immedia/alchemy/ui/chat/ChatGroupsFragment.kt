package za.co.immedia.alchemy.ui.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.ui.chat.information.ChatMessageKtFragment
import za.co.immedia.alchemy.widgets.DisableableViewPager

/**
 * The messages tab: a chat page per group the server lists, or, signed out, one page that asks the
 * user to sign in.
 */
class ChatGroupsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DisableableViewPager(requireContext()).apply { id = R.id.chat_pager }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val settings = App.getInstance().component.settingsHelper()
        viewLifecycleOwner.lifecycleScope.launch {
            val groups: List<ChatGroup?> = if (settings.applicationUser == null) listOf(null) else runCatching {
                ChatsApiFactory.getInstance().getChatGroups(settings.tenantId).body()?.chatGroups
            }.getOrNull().orEmpty()
            (view as DisableableViewPager).adapter =
                object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getCount() = groups.size
                    override fun getPageTitle(position: Int) = groups[position]?.name
                    override fun getItem(position: Int) = ChatMessageKtFragment().apply {
                        arguments = groups[position]?.let {
                            bundleOf(
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_ID to it.id,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_NAME to it.name,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_TYPE to it.groupType,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_IS_READ_ONLY to it.isReadOnly,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_USER_VERIFIED to it.verified,
                                ChatMessageKtFragment.EXTRA_CHAT_GROUP_UNREAD_COUNT to settings.getUnreadCount(it.id)
                            )
                        } ?: Bundle()
                    }
                }
        }
    }
}
