package za.co.immedia.alchemy.models.user

/** A member's profile, as the server sends it. */
class ChatUserProfile(val fullName: String?, val profileKeys: List<ProfileKey>)

class ProfileKey(val name: String, value: String?, val fieldtype: String?) {
    var value: String = value.orEmpty()
}
