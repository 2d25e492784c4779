package za.co.immedia.alchemy.exceptions

/** The server refused the signed-in user (403). */
class ForbiddenException(message: String?) : Exception(message)

/** The server asks the app to slow down (429). */
class RateLimitException(message: String?) : Exception(message)
