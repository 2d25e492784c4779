package za.co.immedia.alchemy.remote.model.notices

/**
 * The body of a create or update. The three tenantEvent* fields carry enum names, not ordinals.
 */
data class CreateNoticeRequest(

	var message: String,

	var tenantEventType: String,

	var tenantEventTTL: String,

	var tenantEventPriority: String,

	var scheduledStart: String
)
