/*
 * Request filter for notices, defaulting to Active status with both flags off.
 */
package za.co.immedia.alchemy.remote.model.notices

data class GetNoticesRequest(

	var TenantEventStatus: String = "Active",

	var LiveOnly: Boolean = false,

	var IncludeScheduled: Boolean = false
)
