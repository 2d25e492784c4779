package za.co.immedia.alchemy.models.contentmoderation

import za.co.immedia.alchemy.models.chat.ChatSenderResponse

/** A message report as the server took it: its reference and what it was reported as. */
class ReportedContent(val refId: String?, val reportedCategoriesString: String?)

/** A member report: what the member was reported as, the member, and whether they were reported before. */
class ReportedUser(val reportCategories: List<Category>?, val user: ChatSenderResponse, val previouslyReported: Boolean) {
    class Category(val name: String)
}
