/*
 * Relays authentication failures from network threads to whatever observes authEvent.
 */
package za.co.immedia.alchemy.remote.interceptors

import androidx.lifecycle.LiveData
import za.co.immedia.alchemy.utils.SingleLiveEvent

object AuthEventNotifier {

    private val _authEvent = SingleLiveEvent<AuthEvent>()
    val authEvent: LiveData<AuthEvent> get() = _authEvent


    fun postEvent(event: AuthEvent) {
        // postValue, unlike setValue, may be called from a background OkHttp thread.
        _authEvent.postValue(event)
    }
}
