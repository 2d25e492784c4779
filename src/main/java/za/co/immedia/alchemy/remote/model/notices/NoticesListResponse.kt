package za.co.immedia.alchemy.remote.model.notices

/**
 * One page of notices. nextPage is the next 0-based page index, or null on the last page.
 */
data class NoticesListResponse(

	var noticeList: List<NoticeModel>,

	var nextPage: String?
)
