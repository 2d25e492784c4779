/*
 * Checks the app database on its own. A file left at schema version 14 must be upgraded to 16 by
 * DbHelper.getInstance(), with its rows intact and the newer tables present. Deleted message
 * numbers must be stored and read back per group.
 */
package za.co.immedia.alchemy.database

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import za.co.immedia.alchemy.dlc.database.entities.DeletedMessageEntity
import za.co.immedia.alchemy.interactors.saveDeletedMissingNumbers

@RunWith(RobolectricTestRunner::class)
class DbHelperTest {

    @Test
    fun version14FileIsMigratedTo16KeepingItsRows() {
        // Builds a version-14 file by hand under DbHelper.NAME. Setting the version and closing
        // the file means the next open finds version 14 and has to run the upgrade.
        RuntimeEnvironment.getApplication().openOrCreateDatabase(DbHelper.NAME, Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE chat_group (id TEXT NOT NULL, name TEXT, draftMessage TEXT, lastViewedMessage TEXT, PRIMARY KEY(id))")
            execSQL("CREATE TABLE chat_messages (id TEXT NOT NULL, groupId TEXT, message TEXT, createdAt TEXT, " +
                    "createdAtTimeStamp INTEGER, status TEXT, groupName TEXT, groupType TEXT, type TEXT, updatedAt TEXT, " +
                    "latestReplyStamp TEXT, trackingId TEXT, userReaction TEXT, direction TEXT, replyCount INTEGER NOT NULL DEFAULT 0, " +
                    "isPinned INTEGER NOT NULL DEFAULT 0, isStarred INTEGER NOT NULL DEFAULT 0, isLocked INTEGER NOT NULL DEFAULT 0, " +
                    "isFromBlockMember INTEGER NOT NULL DEFAULT 0, contentRemoved INTEGER NOT NULL DEFAULT 0, parentMessage TEXT, " +
                    "attachments TEXT, reactionList TEXT, sender TEXT, PRIMARY KEY(id))")
            execSQL("CREATE TABLE queued_telemetry (data TEXT NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
            execSQL("INSERT INTO chat_group (id, name) VALUES ('g1', 'Team')")
            execSQL("INSERT INTO chat_messages (id, groupId, message, status) VALUES ('m1', 'g1', 'hi', 'pending')")
            version = 14
            close()
        }
        val row = runBlocking(Dispatchers.IO) {
            val db = DbHelper.getInstance()
            // Writing through the repository before reading shows that the upgraded table still
            // accepts updates by id.
            db.groupMessageRepo().updateDBMessage("delivered", "m1")
            // The three counts are summed into one column. It reads 0 only if all three tables
            // exist and are empty; a missing table would make the query fail.
            db.query("SELECT g.name, g.verified, m.message, m.status, m.trustDeleted, m.sequenceNumber, " +
                    "(SELECT count(*) FROM media_playback) + (SELECT count(*) FROM deleted_message) + " +
                    "(SELECT count(*) FROM tenant_notice) FROM chat_group g JOIN chat_messages m ON m.groupId = g.id", null)
                .use { c -> c.moveToFirst(); (0 until c.columnCount).map { c.getString(it) } }
        }
        assertEquals(16, DbHelper.getInstance().openHelper.readableDatabase.version)
        // In the expected row, the old name and message survive and the new verified and
        // trustDeleted columns read as "0". sequenceNumber is null, the update turned pending into
        // delivered, and the table counts add up to 0.
        assertEquals(listOf("Team", "0", "hi", "delivered", "0", null, "0"), row)
    }

    @Test
    fun deletedNumbersAreKeptPerGroup() {
        val (g1, g2) = runBlocking(Dispatchers.IO) {
            // Only g1 gets numbers, so g2 must come back empty rather than sharing them.
            saveDeletedMissingNumbers(listOf(DeletedMessageEntity("3", "g1"), DeletedMessageEntity("5", "g1")))
            val repo = DbHelper.getInstance().deletedMessageRepo()
            repo.getDeletedMessage("g1").map { it.sequenceNumber } to repo.getDeletedMessage("g2")
        }
        assertEquals(listOf("3", "5"), g1)
        assertEquals(emptyList<DeletedMessageEntity>(), g2)
    }
}
