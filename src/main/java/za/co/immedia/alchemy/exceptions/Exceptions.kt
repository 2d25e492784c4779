package za.co.immedia.alchemy.exceptions

/** The server refused the signed-in user (403). */
class ForbiddenException(message: String?) : Exception(message)

/** The server asks the app to slow down (429). */
class RateLimitException(message: String?) : Exception(message)

/** What the chat screen's showErrorMessage tells apart, for a server's refusal with this status. */
fun exceptionFor(statusCode: Int, message: String?): Exception = when (statusCode) {
    403 -> ForbiddenException(message)
    429 -> RateLimitException(message)
    else -> Exception(message)
}
