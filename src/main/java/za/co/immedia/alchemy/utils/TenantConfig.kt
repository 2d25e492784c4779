package za.co.immedia.alchemy.utils

/**
 * This tenant's build-time switches. With hasDialerDialog the dial board is a tab of the notice
 * board; without it, the notice board's menu dials instead.
 */
object TenantConfig {
    const val hasNoticeWithDialBoard = true
    const val shouldDisplayPhoneIcon = true
    const val hasDialerDialog = true

    fun getHasDislikeReaction() = false
}
