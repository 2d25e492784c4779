package za.co.immedia.alchemy.interactors

import androidx.lifecycle.ViewModel

class ChatsViewModel : ViewModel() {

    class ErrorModel(val message: String, val errorType: Int, val statusCode: Int)
}
