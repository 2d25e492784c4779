/*
 * Supplies SupportView from the module's providesSupportView method, which takes no dependencies,
 * so the factory holds only the module.
 */
package za.co.immedia.alchemy.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import za.co.immedia.alchemy.ui.support.interfaces.SupportView;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class SupportModule_ProvidesSupportView$app_izwiReleaseFactory implements Factory<SupportView> {
  private final SupportModule module;

  public SupportModule_ProvidesSupportView$app_izwiReleaseFactory(SupportModule module) {
    this.module = module;
  }

  @Override
  public SupportView get() {
    // Calls the module anew on every get; whether the same view comes back depends on the module.
    return providesSupportView$app_izwiRelease(module);
  }

  public static SupportModule_ProvidesSupportView$app_izwiReleaseFactory create(SupportModule module) {
    return new SupportModule_ProvidesSupportView$app_izwiReleaseFactory(module);
  }

  public static SupportView providesSupportView$app_izwiRelease(SupportModule instance) {
    // checkNotNull throws NullPointerException if the module returns null.
    return Preconditions.checkNotNull(instance.providesSupportView$app_izwiRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
