/*
 * Carries the error that AuthAuthenticator posts when a token refresh is rejected.
 */
package za.co.immedia.alchemy.remote.interceptors

import za.co.immedia.alchemy.interactors.ChatsViewModel.ErrorModel

data class AuthEvent(
    val errorModel: ErrorModel
)
