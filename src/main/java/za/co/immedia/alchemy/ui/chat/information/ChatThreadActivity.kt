package za.co.immedia.alchemy.ui.chat.information

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.ChatItemResponse

/**
 * A thread topic's replies: the chat screen on the thread of the topic it is given (extra
 * CHAT_MESSAGE), a ThreadChatGroup whose id is the topic's.
 */
class ChatThreadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content })
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val topic = intent.getSerializableExtra(EXTRA_CHAT_MESSAGE) as ChatItemResponse
        // The cached topic takes the status it was opened with.
        lifecycleScope.launch(Dispatchers.IO) { updateDbMessageStatus(topic, topic.id) }
        if (savedInstanceState != null) return
        // The thread's menu is the up arrow, which the chat screen handles (goHome).
        val thread = ChatMessageKtFragment().apply {
            setHasOptionsMenu(true)
            arguments = bundleOf(
                ChatMessageKtFragment.EXTRA_CHAT_GROUP_ID to topic.id,
                ChatMessageKtFragment.EXTRA_CHAT_GROUP_TYPE to "ThreadChatGroup",
                ChatMessageKtFragment.EXTRA_CHAT_GROUP_NAME to topic.message,
                ChatMessageKtFragment.EXTRA_CHAT_GROUP_USER_VERIFIED to
                    intent.getBooleanExtra(ChatMessageKtFragment.EXTRA_CHAT_GROUP_USER_VERIFIED, false)
            )
        }
        supportFragmentManager.beginTransaction().replace(R.id.content, thread).commit()
    }

    companion object {
        const val EXTRA_CHAT_MESSAGE = "za.co.immedia.alchemy.extra.CHAT_MESSAGE"
    }
}
