package za.co.immedia.alchemy.ui.chat.information

import android.Manifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.dlc.database.MessageDbCache
import za.co.immedia.alchemy.dlc.database.repos.MessageDto
import za.co.immedia.alchemy.models.chat.ChatsResponse

/** The group's saved draft (runs on the caller's thread: call it off the main thread). */
fun draftMessage(fragment: ChatMessageKtFragment): CharSequence? =
    DbHelper.getInstance().groupRepo().getDraftMessage(fragment.mGroupId.orEmpty())

/** An older page from the server: cached, then shown from the cache below the backward cursor. */
suspend fun loadOlderChatItems(fragment: ChatMessageKtFragment, groupMessageRepo: MessageDto, response: ChatsResponse) =
    withContext(Dispatchers.IO) { fetchAndShowMessagesPaged(groupMessageRepo, fragment, response) }

/** A thread's page of topics, in the server's order. */
fun runThreadChatItems(response: ChatsResponse, fragment: ChatMessageKtFragment) {
    fragment.mChatAdapter?.addAll(response.chatItems, true)
    fragment.stopLoading()
}

/** Caches a page that came in while the screen was open. */
fun cacheChatItems(response: ChatsResponse, groupMessageRepo: MessageDto) {
    MessageDbCache.getInstance().addAll(response.chatItems)
}

// The attach menu's actions: each asks for its permission; the granted result opens
// the picker (multiplePermissionLauncher).
fun addMediaAction(fragment: ChatMessageKtFragment): () -> Unit =
    { fragment.multiplePermissionLauncher.launch(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) }

fun addContactAction(fragment: ChatMessageKtFragment): () -> Unit =
    { fragment.multiplePermissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS)) }

fun addLocationAction(fragment: ChatMessageKtFragment): () -> Unit =
    { fragment.multiplePermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)) }
