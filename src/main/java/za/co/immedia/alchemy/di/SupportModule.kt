/*
 * Builds the support screen's objects from a view given at construction. The chain runs from the
 * view and a NetworkManager-backed interactor into SupportPresenterImpl, which
 * providesSupportPresenter then exposes only as the SupportPresenter interface.
 */
package za.co.immedia.alchemy.di

import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.interactors.SupportInteractorImpl
import za.co.immedia.alchemy.interactors.interfaces.SupportInteractor
import za.co.immedia.alchemy.network.NetworkManager
import za.co.immedia.alchemy.ui.support.interfaces.SupportPresenter
import za.co.immedia.alchemy.ui.support.interfaces.SupportView
import za.co.immedia.alchemy.ui.support.listeners.SupportPresenterImpl

/**
 * Support screen wiring, called through the checked-in SupportModule_*Factory classes. A module
 * built without a view hands out null, which the view factory rejects.
 */
class SupportModule(private val supportView: SupportView?) {

    internal fun providesSupportView(): SupportView? = supportView

    internal fun providesSupportInteractor(networkManager: NetworkManager): SupportInteractor =
        SupportInteractorImpl(networkManager)

    /**
     * Builds the support presenter; the CompositeSubscription comes from the caller, as this
     * module does not create one.
     */
    internal fun provideDialboardPresenter(
        supportView: SupportView,
        supportInteractor: SupportInteractor,
        compositeSubscription: CompositeSubscription
    ): SupportPresenterImpl = SupportPresenterImpl(supportView, supportInteractor, compositeSubscription)

    internal fun providesSupportPresenter(supportPresenter: SupportPresenterImpl): SupportPresenter = supportPresenter
}
