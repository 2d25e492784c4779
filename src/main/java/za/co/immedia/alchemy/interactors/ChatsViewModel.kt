/*
 * Loads chat pages on viewModelScope and publishes each kind of result to its own LiveData, so the
 * chat screen can tell forward, backward and by-sequence pages apart. Each public loader passes a
 * request and a response handler to load. load runs the request, then the handler either posts the
 * successful body or passes the error response to a matching handler class. An IOException becomes
 * an ErrorModel on errorResponse. Values are posted with postValue, so observers receive them on
 * the main thread.
 */
package za.co.immedia.alchemy.interactors

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Response
import za.co.immedia.alchemy.App
import za.co.immedia.alchemy.dlc.database.entities.DeletedMessageEntity
import za.co.immedia.alchemy.models.chat.ChatsResponse
import za.co.immedia.helperkit.helper.DateHelper
import java.io.IOException

/**
 * A chat group's pages from the server: newer than a date, older than a date, and by sequence
 * number. Failures go to _errorResponse.
 */
class ChatsViewModel : ViewModel() {

    internal val tenantId: String = App.getInstance().component.settingsHelper().tenantId
    internal val _errorResponse = MutableLiveData<ErrorModel>()
    private val _chatMessageResponse = MutableLiveData<ChatsResponse>()
    private val _chatMessageResponseBackward = MutableLiveData<ChatsResponse>()
    private val _chatMessageBySequenceResponse = MutableLiveData<ChatsResponse>()
    val errorResponse: LiveData<ErrorModel> get() = _errorResponse
    val chatMessageResponse: LiveData<ChatsResponse> get() = _chatMessageResponse
    val chatMessageResponseBackward: LiveData<ChatsResponse> get() = _chatMessageResponseBackward
    val chatMessageBySequenceResponse: LiveData<ChatsResponse> get() = _chatMessageBySequenceResponse

    /**
     * A null fromDate falls back to DateHelper's current date, so a first load with no date starts
     * from now.
     */
    fun getChatMessagesFromDate(groupId: String, fromDate: String?, page: String, ignoreLimit: Boolean, limit: Int, direction: String) =
        load({ FetchChatsFromDate(this, groupId, fromDate ?: DateHelper.getCurrentDate(), page, ignoreLimit, limit, direction).invoke() }) {
            if (it.isSuccessful) _chatMessageResponse.postValue(it.body()) else HandleChatsFromDateError(it, this).invoke()
        }

    /** With no date, the newest page. */
    fun getChatMessagesFromDateBackward(groupId: String, fromDate: String?, page: String, ignoreLimit: Boolean, limit: Int, direction: String) =
        load({ getChatMessagesFromDateBackwardResponse(groupId, fromDate ?: DateHelper.getCurrentDate(), page, ignoreLimit, limit, direction) }) {
            if (it.isSuccessful) _chatMessageResponseBackward.postValue(it.body()) else HandleChatsFromDateBackwardError(it, this).invoke()
        }

    /** sequenceNumbers: "12,14"; the numbers the server does not return are stored as deleted. */
    fun getChatMessagesBySequenceNumbers(groupId: String, sequenceNumbers: String) =
        load({ FetchChatsBySequenceNumbers(this, groupId, sequenceNumbers).invoke() }) {
            // Missing sequence numbers are handed off before the page is posted, so they are
            // queued ahead of observers reacting to the page.
            if (it.isSuccessful) {
                SaveMissingSequenceNumbers(sequenceNumbers, it, this, groupId).invoke()
                _chatMessageBySequenceResponse.postValue(it.body())
            } else HandleChatMessagesError(it, this).invoke()
        }

    /**
     * Each number becomes a DeletedMessageEntity for this group, and the list goes to the entity
     * overload on the IO dispatcher. A null list is treated as empty.
     */
    fun saveDeletedMissingNumbers(numbers: List<String>?, groupId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            saveDeletedMissingNumbers(numbers.orEmpty().map { DeletedMessageEntity(it, groupId) })
        }
    }

    /**
     * viewModelScope cancels the request when the view model is cleared. The handler runs only
     * after call() returns a response.
     */
    private fun load(call: suspend () -> Response<ChatsResponse>, handle: (Response<ChatsResponse>) -> Unit) =
        viewModelScope.launch {
            try {
                handle(call())
            } catch (e: IOException) {
                _errorResponse.postValue(ErrorModel(e.message ?: "Error loading messages", 1, 0))
            }
        }

    class ErrorModel(val message: String, val errorType: Int, val statusCode: Int)
}
