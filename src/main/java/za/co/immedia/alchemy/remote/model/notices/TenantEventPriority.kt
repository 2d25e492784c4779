/*
 * Priority levels for a tenant event, declared lowest first, so ordinal order follows priority.
 */
package za.co.immedia.alchemy.remote.model.notices

@Suppress("unused")
enum class TenantEventPriority{
    Low,
    Standard,
    High
}
