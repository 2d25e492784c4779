/*
 * Drives the SupportModule factories by hand, without a component. The presenter they build must
 * hold the very view, network manager and subscription that went in. A module given no view must
 * fail when the view is asked for.
 */
package za.co.immedia.alchemy.di

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.interactors.SupportInteractorImpl
import za.co.immedia.alchemy.network.NetworkManager
import za.co.immedia.alchemy.ui.support.interfaces.SupportView
import za.co.immedia.alchemy.ui.support.listeners.SupportPresenterImpl

class SupportModuleTest {

    @Test
    fun factoriesBuildThePresenterThroughTheModule() {
        val module = SupportModule(object : SupportView {})
        val network = NetworkManager()
        val subscription = CompositeSubscription()
        val view = `SupportModule_ProvidesSupportView$app_izwiReleaseFactory`.create(module)
        // Kotlin lambdas serve as the Provider arguments, each returning the same object every
        // time.
        val interactor = `SupportModule_ProvidesSupportInteractor$app_izwiReleaseFactory`.create(module) { network }
        val impl = `SupportModule_ProvideDialboardPresenter$app_izwiReleaseFactory`.create(module, view, interactor) { subscription }
        val presenter = `SupportModule_ProvidesSupportPresenter$app_izwiReleaseFactory`.create(module, impl).get() as SupportPresenterImpl

        assertSame(view.get(), presenter.view)
        assertSame(network, (presenter.interactor as SupportInteractorImpl).networkManager)
        assertSame(subscription, presenter.compositeSubscription)
    }

    @Test
    fun aModuleWithoutViewFailsWithTheProvidesMessage() {
        // The view factory rejects a null from the module with Dagger's message for non-nullable
        // @Provides methods.
        val error = runCatching { `SupportModule_ProvidesSupportView$app_izwiReleaseFactory`.create(SupportModule(null)).get() }
            .exceptionOrNull() as NullPointerException
        assertEquals("Cannot return null from a non-@Nullable @Provides method", error.message)
    }
}
