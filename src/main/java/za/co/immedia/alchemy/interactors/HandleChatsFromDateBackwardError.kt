/*
 * Reports a failed backward from-date chats load as an ErrorModel on the view model's error
 * response, carrying the HTTP status code.
 */
package za.co.immedia.alchemy.interactors

import org.json.JSONObject

import retrofit2.Response

import za.co.immedia.alchemy.models.chat.ChatsResponse

internal class HandleChatsFromDateBackwardError(
    private val response: Response<ChatsResponse>,
    private val viewModel: ChatsViewModel
) {
    fun invoke() {
        // Retrofit gives a null errorBody on success, and every null here falls through to the
        // fixed text.
        val errorResponse = response.errorBody()?.charStream()?.readText()
        // A body that isn't JSON, or JSON without "message", gives no message.
        val errorJson = errorResponse?.let { runCatching { JSONObject(it) }.getOrNull() }
        val errorMessage = errorJson?.optString("message")
        // Example: a 403 with {"message":"Forbidden"} posts "Forbidden", while a 404, or a 403
        // whose message is empty, posts "Error loading messages".
        if (response.code() == 403 && !errorMessage.isNullOrEmpty()) {
            viewModel._errorResponse.postValue(
                ChatsViewModel.ErrorModel(
                    errorMessage, 1, statusCode = response.code()
                )
            )
        } else {
            viewModel._errorResponse.postValue(
                ChatsViewModel.ErrorModel(
                    "Error loading messages", 1, statusCode = response.code()
                )
            )
        }
    }
}
