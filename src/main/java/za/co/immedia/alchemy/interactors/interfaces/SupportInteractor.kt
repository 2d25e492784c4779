/*
 * Marker interface for the support interactor; it declares no members.
 */
package za.co.immedia.alchemy.interactors.interfaces

interface SupportInteractor
