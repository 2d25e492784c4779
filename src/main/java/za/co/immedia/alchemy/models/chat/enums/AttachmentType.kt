/*
 * The kinds of file a chat message can carry as an attachment.
 */
package za.co.immedia.alchemy.models.chat.enums

enum class AttachmentType { FILE, IMAGE, VIDEO, GIF, AUDIO }
