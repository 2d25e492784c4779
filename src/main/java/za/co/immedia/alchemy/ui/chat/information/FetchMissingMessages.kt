/*
 * Requests messages for sequence numbers found missing, skipping any stored as deleted for the
 * group, and sends them in comma-joined batches of up to 20.
 */
package za.co.immedia.alchemy.ui.chat.information

import timber.log.Timber
import za.co.immedia.alchemy.database.DbHelper

suspend fun fetchMissingMessages(
    fragment: ChatMessageKtFragment,
    missingSequenceNumbers: List<Int>
) {
    val deletedMessageRepo =
        DbHelper.getInstance()
            .deletedMessageRepo()

    val storedDeletedMessages =
        deletedMessageRepo.getDeletedMessage(
            fragment.mGroupId ?: ""
        )

    val storedSequenceNumbers =
        storedDeletedMessages.map {
            it.sequenceNumber
        }

    // Deleted messages are known to be absent, so they are not requested again
    val missingWithoutDeleted =
        missingSequenceNumbers.filter {
            // Stored sequence numbers are strings, so each Int is compared by its text form.
            !storedSequenceNumbers.contains(it.toString())
        }

    missingWithoutDeleted
        .chunked(20)
        .forEach { batch ->
            val batchStrings =
                batch.map(Int::toString)

            Timber.d("Fetching messages for batch: $batchStrings")
            val sequences =
                batchStrings.joinToString(
                    separator = ",", transform = SequenceTextTransform::invoke
                )
            // A batch string equal to the previous one is not requested; since
            // previousMissingSequence is always updated, only consecutive repeats are skipped, for
            // example the same batch of numbers 1 to 20 twice in a row.
            if (fragment.previousMissingSequence != sequences)
                fragment.fetchMessageForSequenceNumber(
                    sequences
                )
            fragment.previousMissingSequence = sequences

        }
}
