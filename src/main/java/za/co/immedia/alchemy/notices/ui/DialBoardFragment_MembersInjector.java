/*
 * Fills a DialBoardFragment with eight dependencies. The constructor or create keeps one Provider
 * per dependency, and each call to injectMembers takes one value from every provider and writes it
 * into the fragment. The first six values go through the static setters of
 * BaseFragment_MembersInjector, so the base fragment's fields are set before the two presenter
 * fields handled here. The two static inject methods write package-visible fields directly, so
 * they can also be called on their own with ready-made values.
 */
package za.co.immedia.alchemy.notices.ui;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.ui.base.BaseFragment_MembersInjector;
import za.co.immedia.alchemy.ui.contact.interfaces.PanicButtonPresenter;
import za.co.immedia.alchemy.ui.dialboard.interfaces.DialBoardPresenter;
import za.co.immedia.alchemy.utils.DialogHelper;
import za.co.immedia.alchemy.utils.ImageLoader;
import za.co.immedia.alchemy.utils.ResourceHelper;
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper;

public final class DialBoardFragment_MembersInjector implements MembersInjector<DialBoardFragment> {
  private final Provider<ResourceHelper> mResourceHelperProvider;

  private final Provider<TenantConfigurationHelper> tenantConfigurationHelperEulaUrlProvider;

  private final Provider<ImageLoader> imageLoaderProvider;

  private final Provider<UserAccountInteractor> mUserAccountInteractorProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<DialogHelper> dialogHelperProvider;

  private final Provider<PanicButtonPresenter> mPanicButtonPresenterProvider;

  private final Provider<DialBoardPresenter> dialBoardPresenterProvider;

  /**
   * Only stores the providers and calls get on none of them, so no dependency is obtained until
   * injectMembers runs.
   */
  public DialBoardFragment_MembersInjector(
      Provider<ResourceHelper> mResourceHelperProvider,
      Provider<TenantConfigurationHelper> tenantConfigurationHelperEulaUrlProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<UserAccountInteractor> mUserAccountInteractorProvider,
      Provider<Gson> gsonProvider,
      Provider<DialogHelper> dialogHelperProvider,
      Provider<PanicButtonPresenter> mPanicButtonPresenterProvider,
      Provider<DialBoardPresenter> dialBoardPresenterProvider) {
    this.mResourceHelperProvider = mResourceHelperProvider;
    this.tenantConfigurationHelperEulaUrlProvider = tenantConfigurationHelperEulaUrlProvider;
    this.imageLoaderProvider = imageLoaderProvider;
    this.mUserAccountInteractorProvider = mUserAccountInteractorProvider;
    this.gsonProvider = gsonProvider;
    this.dialogHelperProvider = dialogHelperProvider;
    this.mPanicButtonPresenterProvider = mPanicButtonPresenterProvider;
    this.dialBoardPresenterProvider = dialBoardPresenterProvider;
  }

  /**
   * Static factory that forwards to the constructor. Callers must pass the providers in this exact
   * order, because several share a shape and a swap would only show up as a type error where the
   * types differ.
   */
  public static MembersInjector<DialBoardFragment> create(
      Provider<ResourceHelper> mResourceHelperProvider,
      Provider<TenantConfigurationHelper> tenantConfigurationHelperEulaUrlProvider,
      Provider<ImageLoader> imageLoaderProvider,
      Provider<UserAccountInteractor> mUserAccountInteractorProvider,
      Provider<Gson> gsonProvider,
      Provider<DialogHelper> dialogHelperProvider,
      Provider<PanicButtonPresenter> mPanicButtonPresenterProvider,
      Provider<DialBoardPresenter> dialBoardPresenterProvider) {
    return new DialBoardFragment_MembersInjector(mResourceHelperProvider, tenantConfigurationHelperEulaUrlProvider, imageLoaderProvider, mUserAccountInteractorProvider, gsonProvider, dialogHelperProvider, mPanicButtonPresenterProvider, dialBoardPresenterProvider);
  }

  /**
   * Calls get on every provider for each injection. Whether two fragments receive the same object
   * or separate ones depends on each provider's scope, not on this class.
   */
  @Override
  public void injectMembers(DialBoardFragment instance) {
    BaseFragment_MembersInjector.injectMResourceHelper(instance, mResourceHelperProvider.get());
    BaseFragment_MembersInjector.injectTenantConfigurationHelperEulaUrl(instance, tenantConfigurationHelperEulaUrlProvider.get());
    BaseFragment_MembersInjector.injectImageLoader(instance, imageLoaderProvider.get());
    BaseFragment_MembersInjector.injectMUserAccountInteractor(instance, mUserAccountInteractorProvider.get());
    BaseFragment_MembersInjector.injectGson(instance, gsonProvider.get());
    BaseFragment_MembersInjector.injectDialogHelper(instance, dialogHelperProvider.get());
    // The fragment's own presenter fields are written only after all six base-class fields, so by
    // this point the instance already holds its shared helpers.
    injectMPanicButtonPresenter(instance, mPanicButtonPresenterProvider.get());
    injectDialBoardPresenter(instance, dialBoardPresenterProvider.get());
  }

  /**
   * Plain field assignment with no null check. Passing null leaves the fragment holding null for
   * the presenter.
   */
  public static void injectMPanicButtonPresenter(DialBoardFragment instance,
      PanicButtonPresenter mPanicButtonPresenter) {
    instance.mPanicButtonPresenter = mPanicButtonPresenter;
  }

  public static void injectDialBoardPresenter(DialBoardFragment instance,
      DialBoardPresenter dialBoardPresenter) {
    instance.dialBoardPresenter = dialBoardPresenter;
  }
}
