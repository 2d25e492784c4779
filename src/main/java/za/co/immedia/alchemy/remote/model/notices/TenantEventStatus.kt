/*
 * Notice statuses; the names match the status strings used by the notice request defaults.
 */
package za.co.immedia.alchemy.remote.model.notices

@Suppress("unused")
enum class TenantEventStatus{
    Active,
    Removed
}
