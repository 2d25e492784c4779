/*
 * Shows a list that starts empty and is filled once the request for groups returns. Tapping a
 * group sends the text there as a new chat message. The screen closes only when the send succeeds,
 * so after a failure the list stays up and the user can try again.
 */
package za.co.immedia.alchemy.ui.chat

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.adapters.TextRowAdapter
import za.co.immedia.alchemy.models.chat.SendChatRequest
import za.co.immedia.alchemy.models.chat.chatgroup1_7.ChatGroup
import za.co.immedia.alchemy.network.interfaces.ChatsGateway
import za.co.immedia.alchemy.remote.api.factory.ApiFactory
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.utils.showToast
import java.util.UUID

/**
 * Forwards a message's text (EXTRA_TEXT) to a group picked from the server's list: the groups one
 * can write in, other than the one it came from ("extra_chat_parent_id").
 */
class ForwardActivity : AppCompatActivity() {
    /**
     * Read anew from the settings on each use, not stored.
     */
    private val tenantId get() = App.getInstance().component.settingsHelper().tenantId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.forward_to)
        val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@ForwardActivity) }
        setContentView(list)
        val from = intent.getStringExtra("extra_chat_parent_id")
        lifecycleScope.launch {
            // A thrown error or a null body gives an empty list, so the screen simply shows no
            // groups.
            val groups = runCatching { ChatsApiFactory.getInstance().getChatGroups(tenantId).body()?.chatGroups }
                .getOrNull().orEmpty().filter { it.id != from && !it.isReadOnly }
            list.adapter = object : TextRowAdapter<ChatGroup>(groups, { it.name }) {
                override fun onClick(item: ChatGroup) = forward(item)
            }
        }
    }

    private fun forward(group: ChatGroup) {
        // A fresh random UUID on each tap, so every tap sends a separate message, even to the same
        // group.
        val request = SendChatRequest(intent.getStringExtra(Intent.EXTRA_TEXT), group.id, UUID.randomUUID().toString())
        lifecycleScope.launch {
            // Any exception or non-success response counts as not sent.
            val sent = runCatching { ApiFactory.create(ChatsGateway::class.java).sendChat(tenantId, request).isSuccessful }.getOrDefault(false)
            showToast(getString(if (sent) R.string.forwarded else R.string.something_went_wrong_retry))
            if (sent) finish()
        }
    }
}
