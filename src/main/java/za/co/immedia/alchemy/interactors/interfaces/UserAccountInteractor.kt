/*
 * Account access: whether a user is signed in, the user, their access token, and signing out.
 */
package za.co.immedia.alchemy.interactors.interfaces

import za.co.immedia.helperkit.model.ApplicationUser

interface UserAccountInteractor {
    val isUserSignedIn: Boolean
    val user: ApplicationUser?
    fun getAccessToken(): String?
    fun signOut()
}
