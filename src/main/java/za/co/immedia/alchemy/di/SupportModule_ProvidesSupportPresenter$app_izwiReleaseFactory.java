/*
 * Exposes a SupportPresenterImpl under the SupportPresenter interface. It takes the implementation
 * from its provider and hands it to the module's providesSupportPresenter method, whose result
 * becomes what code asking for the interface receives.
 */
package za.co.immedia.alchemy.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import za.co.immedia.alchemy.ui.support.interfaces.SupportPresenter;
import za.co.immedia.alchemy.ui.support.listeners.SupportPresenterImpl;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SupportModule_ProvidesSupportPresenter$app_izwiReleaseFactory implements Factory<SupportPresenter> {
  private final SupportModule module;

  // Resolved on each get; this factory adds no caching of its own.
  private final Provider<SupportPresenterImpl> supportPresenterProvider;

  public SupportModule_ProvidesSupportPresenter$app_izwiReleaseFactory(SupportModule module,
      Provider<SupportPresenterImpl> supportPresenterProvider) {
    this.module = module;
    this.supportPresenterProvider = supportPresenterProvider;
  }

  @Override
  public SupportPresenter get() {
    return providesSupportPresenter$app_izwiRelease(module, supportPresenterProvider.get());
  }

  public static SupportModule_ProvidesSupportPresenter$app_izwiReleaseFactory create(
      SupportModule module, Provider<SupportPresenterImpl> supportPresenterProvider) {
    return new SupportModule_ProvidesSupportPresenter$app_izwiReleaseFactory(module, supportPresenterProvider);
  }

  public static SupportPresenter providesSupportPresenter$app_izwiRelease(SupportModule instance,
      SupportPresenterImpl supportPresenter) {
    // Whatever the module returns for the implementation is passed on as the interface type, and a
    // null return is rejected by checkNotNull with a NullPointerException carrying the message
    // shown.
    return Preconditions.checkNotNull(instance.providesSupportPresenter$app_izwiRelease(supportPresenter), "Cannot return null from a non-@Nullable @Provides method");
  }
}
