/*
 * Support interactor that holds a NetworkManager; SupportInteractor declares no members, so
 * nothing is overridden.
 */
package za.co.immedia.alchemy.interactors

import za.co.immedia.alchemy.interactors.interfaces.SupportInteractor
import za.co.immedia.alchemy.network.NetworkManager

class SupportInteractorImpl(val networkManager: NetworkManager) : SupportInteractor
