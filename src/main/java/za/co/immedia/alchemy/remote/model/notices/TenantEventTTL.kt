/*
 * Spans that a tenant event's TTL can take, declared shortest first.
 */
package za.co.immedia.alchemy.remote.model.notices

@Suppress("unused")
enum class TenantEventTTL{
    Day,
    Week,
    Month,
}
