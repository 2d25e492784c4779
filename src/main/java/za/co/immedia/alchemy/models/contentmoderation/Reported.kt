package za.co.immedia.alchemy.models.contentmoderation

/** Results of a report (issue 12). */
class ReportedContent(val reportedCategoriesString: String?)

class ReportedUser(val reportCategories: List<Category>?) {
    class Category(val name: String)
}
