/*
 * Saves a batch of deleted-message entities through the shared database helper's deleted-message
 * repository.
 */
package za.co.immedia.alchemy.interactors

import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.dlc.database.entities.DeletedMessageEntity

internal suspend fun saveDeletedMissingNumbers(deletedSequenceNumber: List<DeletedMessageEntity>) {
    DbHelper.getInstance().deletedMessageRepo().saveAll(deletedSequenceNumber)
}
