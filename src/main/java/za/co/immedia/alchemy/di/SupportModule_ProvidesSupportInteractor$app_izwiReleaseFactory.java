/*
 * Supplies SupportInteractor to the Dagger graph by passing a NetworkManager taken from its
 * provider into the module's providesSupportInteractor method. The constructor and create build
 * the same factory. get resolves the network manager again on every call and keeps nothing between
 * calls.
 */
package za.co.immedia.alchemy.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import za.co.immedia.alchemy.interactors.interfaces.SupportInteractor;
import za.co.immedia.alchemy.network.NetworkManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SupportModule_ProvidesSupportInteractor$app_izwiReleaseFactory implements Factory<SupportInteractor> {
  private final SupportModule module;

  private final Provider<NetworkManager> networkManagerProvider;

  public SupportModule_ProvidesSupportInteractor$app_izwiReleaseFactory(SupportModule module,
      Provider<NetworkManager> networkManagerProvider) {
    this.module = module;
    this.networkManagerProvider = networkManagerProvider;
  }

  @Override
  public SupportInteractor get() {
    // A null interactor from the module ends in a NullPointerException inside the static helper
    // instead of being handed on.
    return providesSupportInteractor$app_izwiRelease(module, networkManagerProvider.get());
  }

  public static SupportModule_ProvidesSupportInteractor$app_izwiReleaseFactory create(
      SupportModule module, Provider<NetworkManager> networkManagerProvider) {
    return new SupportModule_ProvidesSupportInteractor$app_izwiReleaseFactory(module, networkManagerProvider);
  }

  // Usable without a factory when the NetworkManager is already at hand.
  public static SupportInteractor providesSupportInteractor$app_izwiRelease(SupportModule instance,
      NetworkManager networkManager) {
    return Preconditions.checkNotNull(instance.providesSupportInteractor$app_izwiRelease(networkManager), "Cannot return null from a non-@Nullable @Provides method");
  }
}
