/*
 * Every property reads SettingsHelper again on each access, so nothing is cached here. signOut
 * stores a null user. isUserSignedIn and getAccessToken both follow whatever user the helper then
 * returns.
 */
package za.co.immedia.alchemy.interactors

import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor
import za.co.immedia.alchemy.utils.settings.SettingsHelper
import za.co.immedia.helperkit.model.ApplicationUser

/**
 * The signed-in user as SettingsHelper stores it.
 */
class UserAccountInteractorImpl(private val settingsHelper: SettingsHelper) : UserAccountInteractor {
    override val isUserSignedIn: Boolean get() = user != null
    override val user: ApplicationUser? get() = settingsHelper.applicationUser
    /**
     * Null both when no user is stored and when the stored user has no token.
     */
    override fun getAccessToken(): String? = user?.accessToken
    override fun signOut() = settingsHelper.setUser(null)
}
