package za.co.immedia.alchemy.models.user

/** A member's profile (issue 12 fills it from the server). */
class ChatUserProfile(val fullName: String?, val profileKeys: List<ProfileKey>)

class ProfileKey(val name: String, value: String?, val fieldtype: String?) {
    var value: String = value.orEmpty()
}
