/*
 * Supplies SupportPresenterImpl instances to the Dagger graph by delegating to the module's
 * provideDialboardPresenter method. Each get call pulls a SupportView, a SupportInteractor and a
 * CompositeSubscription from their providers, then passes them with the module to the static
 * helper. The helper rejects a null result. Nothing is cached between calls.
 */
package za.co.immedia.alchemy.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import rx.subscriptions.CompositeSubscription;

import za.co.immedia.alchemy.interactors.interfaces.SupportInteractor;
import za.co.immedia.alchemy.ui.support.interfaces.SupportView;
import za.co.immedia.alchemy.ui.support.listeners.SupportPresenterImpl;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SupportModule_ProvideDialboardPresenter$app_izwiReleaseFactory implements Factory<SupportPresenterImpl> {
  private final SupportModule module;

  // Providers are held rather than values, so each dependency is resolved only when get runs, not
  // when the factory is built.
  private final Provider<SupportView> supportViewProvider;

  private final Provider<SupportInteractor> supportInteractorProvider;

  private final Provider<CompositeSubscription> compositeSubscriptionProvider;

  public SupportModule_ProvideDialboardPresenter$app_izwiReleaseFactory(SupportModule module,
      Provider<SupportView> supportViewProvider,
      Provider<SupportInteractor> supportInteractorProvider,
      Provider<CompositeSubscription> compositeSubscriptionProvider) {
    this.module = module;
    this.supportViewProvider = supportViewProvider;
    this.supportInteractorProvider = supportInteractorProvider;
    this.compositeSubscriptionProvider = compositeSubscriptionProvider;
  }

  @Override
  public SupportPresenterImpl get() {
    // Dependencies are fetched in argument order (view, interactor, subscription), and every call
    // to get repeats all three lookups.
    return provideDialboardPresenter$app_izwiRelease(
        module, supportViewProvider.get(), supportInteractorProvider.get(), compositeSubscriptionProvider.get());
  }

  public static SupportModule_ProvideDialboardPresenter$app_izwiReleaseFactory create(
      SupportModule module, Provider<SupportView> supportViewProvider,
      Provider<SupportInteractor> supportInteractorProvider,
      Provider<CompositeSubscription> compositeSubscriptionProvider) {
    return new SupportModule_ProvideDialboardPresenter$app_izwiReleaseFactory(module, supportViewProvider, supportInteractorProvider, compositeSubscriptionProvider);
  }

  // Static, so a caller that already holds the three values can invoke the module method without a
  // factory; checkNotNull throws NullPointerException with the given message if the module returns
  // null.
  public static SupportPresenterImpl provideDialboardPresenter$app_izwiRelease(
      SupportModule instance, SupportView supportView, SupportInteractor supportInteractor,
      CompositeSubscription compositeSubscription) {
    return Preconditions.checkNotNull(instance.provideDialboardPresenter$app_izwiRelease(supportView, supportInteractor, compositeSubscription), "Cannot return null from a non-@Nullable @Provides method");
  }
}
