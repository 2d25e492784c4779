/*
 * Holds the support view, its interactor and a subscription container as public properties. It
 * implements SupportPresenter, which declares no members, and adds no behaviour of its own.
 */
package za.co.immedia.alchemy.ui.support.listeners

import rx.subscriptions.CompositeSubscription
import za.co.immedia.alchemy.interactors.interfaces.SupportInteractor
import za.co.immedia.alchemy.ui.support.interfaces.SupportPresenter
import za.co.immedia.alchemy.ui.support.interfaces.SupportView

class SupportPresenterImpl(
    val view: SupportView,
    val interactor: SupportInteractor,
    val compositeSubscription: CompositeSubscription
) : SupportPresenter
