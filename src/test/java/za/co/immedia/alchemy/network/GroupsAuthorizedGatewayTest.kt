/*
 * Calls the chat-group gateway against the test backend as a signed-in member and checks both the
 * responses and the backend's own state. It covers joining, muting, unmuting and leaving a group.
 * It also covers the three ways of fetching messages: by page, around a date and by sequence
 * numbers.
 */
package za.co.immedia.alchemy.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.co.immedia.alchemy.BackendRule
import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.alchemy.remote.api.factory.ChatsApiFactory
import za.co.immedia.alchemy.signIn

@RunWith(RobolectricTestRunner::class)
class GroupsAuthorizedGatewayTest {
    @get:Rule val backend = BackendRule()

    private fun ChatsResponse.numbers() = chatItems.map { it.sequenceNumber }

    @Test
    fun listsJoinsLeavesAndTogglesNotifications() = runBlocking {
        val user = signIn("member")
        val gateway = ChatsApiFactory.instance
        val sport = backend.stub.chatGroups["sport"]!!

        val groups = gateway.getChatGroups("izwi").body()!!.chatGroups.associateBy { it.id }
        assertTrue(groups["general"]!!.isMember && groups["general"]!!.isNotificationsEnabled)
        assertFalse(groups["sport"]!!.isMember)

        // Each response must agree with the backend's member and notifying sets, which are checked
        // by the user id from sign-in.
        assertTrue(gateway.joinChatGroup("izwi", "sport", "").body()!!.isMember)
        assertTrue(user.id in sport.members)
        assertFalse(gateway.disableGroupNotifications("izwi", "sport").body()!!.isNotificationsEnabled)
        assertFalse(user.id in sport.notifying)
        assertTrue(gateway.enableGroupNotifications("izwi", "sport").body()!!.isNotificationsEnabled)
        assertTrue(user.id in sport.notifying)
        assertFalse(gateway.leaveChatGroup("izwi", "sport").body()!!.isMember)
        assertFalse(user.id in sport.members)
    }

    @Test
    fun pagesChatsByPageFromADateAndBySequenceNumbers() = runBlocking {
        signIn("member")
        val gateway = ChatsApiFactory.getInstance()

        val newest = gateway.getChatsByPage("izwi", "general", 0, false, 2).body()!!
        // The general group holds messages 1 to 5. Page 0 of size 2 is the newest two in ascending
        // order and names page 1 as the next page.
        assertEquals(listOf(4, 5) to "1", newest.numbers() to newest.nextPage)
        assertEquals(listOf(2, 3), gateway.getChatsByPage("izwi", "general", 1, false, 2).body()!!.numbers())

        // Index 1 of this list is message 2, as the results below show: After gives the later
        // messages and Before the earlier ones, and neither includes message 2 itself.
        val second = gateway.getChatsByPage("izwi", "general", 0, true, 0).body()!!.chatItems[1]
        assertEquals(listOf(3, 4, 5), gateway.getChatsFromDate("izwi", "general", second.createdAt, 0, false, 20, "After").body()!!.numbers())
        assertEquals(listOf(1), gateway.getChatsFromDate("izwi", "general", second.createdAt, 0, false, 20, "Before").body()!!.numbers())
        // The unknown number 9 is left out instead of failing the request.
        assertEquals(listOf(1, 3), gateway.getChatsBySequenceNumber("izwi", "general", "1,3,9").body()!!.numbers())
    }
}
