/*
 * The two directions a chat message can travel: sent out or received.
 */
package za.co.immedia.alchemy.models.chat.enums

enum class ChatDirection { OUTBOUND, INBOUND }
