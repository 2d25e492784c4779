/*
 * Turns a failed chats response into an ErrorModel posted on the view model's error response,
 * keeping the HTTP status code.
 */
package za.co.immedia.alchemy.interactors

import org.json.JSONObject

import retrofit2.Response

import za.co.immedia.alchemy.models.chat.ChatsResponse

internal class HandleChatMessagesError(
    private val response: Response<ChatsResponse>,
    private val viewModel: ChatsViewModel
) {
    fun invoke() {
        // errorBody is null on a successful response, so errorMessage is null there too.
        val errorResponse = response.errorBody()?.charStream()?.readText()
        // A body that isn't JSON, or JSON without "message", gives no message.
        val errorJson = errorResponse?.let { runCatching { JSONObject(it) }.getOrNull() }
        val errorMessage = errorJson?.optString("message")
        // Example: a 403 with {"message":"No access"} posts "No access", while a 403 with an empty
        // message, or any 500, posts "Error loading messages".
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
