package za.co.immedia.alchemy.network

/**
 * Handed to the support interactor by DI; no member of it is used yet.
 */
class NetworkManager
