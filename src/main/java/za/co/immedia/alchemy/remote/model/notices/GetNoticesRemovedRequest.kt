/*
 * Request filter for removed notices; only FromDate has no default.
 */
package za.co.immedia.alchemy.remote.model.notices

data class GetNoticesRemovedRequest(

	var FromDate: String,

	var TenantEventStatus: String = "Removed",

	var LiveOnly: Boolean = false
)
