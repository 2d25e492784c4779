package za.co.immedia.alchemy.utils

object TenantConfig {
    fun getHasDislikeReaction() = false
}
