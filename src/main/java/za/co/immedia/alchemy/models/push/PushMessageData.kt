package za.co.immedia.alchemy.models.push

/** The JSON a chat push notification carries. */
class PushMessageData(val data: Data?) {
    class Data(val groupId: String?, val groupName: String?, val groupType: String?)
}
