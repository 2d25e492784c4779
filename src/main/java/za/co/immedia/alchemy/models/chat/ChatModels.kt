package za.co.immedia.alchemy.models.chat

import java.io.Serializable

/** A text to send: (message, group, tracking id), or named for attachments. */
class SendChatRequest(
    val message: String? = null,
    val chatGroupId: String? = null,
    val messageId: String? = null,
    val receiverId: String? = null
) : Serializable {
    val groupId get() = chatGroupId
    val trackingId get() = messageId

    /** Set on a reply: the message it answers. */
    var parentMessageId: String? = null
}

/** A group's prompt: typing exactly messageTemplate counts as no text. */
class ChatCampaign(val messageTemplate: String?, val description: String?)

/** A shared location, in degrees. */
class LocationItem(val latitude: Double = 0.0, val longitude: Double = 0.0) : Serializable
