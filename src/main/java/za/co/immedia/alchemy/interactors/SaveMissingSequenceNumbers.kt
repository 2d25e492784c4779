package za.co.immedia.alchemy.interactors

import retrofit2.Response
import timber.log.Timber
import za.co.immedia.alchemy.models.chat.ChatsResponse

internal class SaveMissingSequenceNumbers(
    private val sequenceNumbers: String?,
    private val response: Response<ChatsResponse>,
    private val viewModel: ChatsViewModel,
    private val groupId: String
) {
    fun invoke() {
        val requestedNumbers = sequenceNumbers?.split(",")

        // An absent body is treated the same as an empty item list, so every requested number is
        // saved as deleted.
        if (response.body()?.chatItems.isNullOrEmpty()) {
            // Nothing came back, so every requested number counts as deleted
            Timber.d("Missing Deleted Number === $sequenceNumbers")
            viewModel.saveDeletedMissingNumbers(requestedNumbers, groupId)
        } else {
            // Items are matched by the string form of their sequenceNumber; items without one are
            // dropped.
            val responseNumbers = response.body()?.chatItems?.mapNotNull { it.sequenceNumber?.toString() } ?: emptyList()

            // Requested "3,4,5" with only 4 returned saves 3 and 5.
            val deletedNumbers = requestedNumbers?.filter { number ->
                number !in responseNumbers
            }

            Timber.d("Missing Deleted Number === ${deletedNumbers?.joinToString(",")}")
            viewModel.saveDeletedMissingNumbers(deletedNumbers, groupId)
        }
    }
}
