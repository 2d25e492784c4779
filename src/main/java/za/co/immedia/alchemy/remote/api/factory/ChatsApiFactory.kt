package za.co.immedia.alchemy.remote.api.factory

import za.co.immedia.alchemy.network.interfaces.GroupsAuthorizedGateway

/**
 * The chat-groups gateway on the current base-URL setting. Callers use both `instance` and
 * `getInstance()`; each read builds the client afresh, so a changed base URL applies at once.
 */
object ChatsApiFactory {
    @get:JvmName("instanceGateway")
    val instance: GroupsAuthorizedGateway
        get() = getInstance()

    fun getInstance(): GroupsAuthorizedGateway = ApiFactory.create(GroupsAuthorizedGateway::class.java)
}
