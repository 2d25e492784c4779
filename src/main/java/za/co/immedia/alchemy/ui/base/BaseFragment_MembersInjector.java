/*
 * Static setters that fill BaseFragment's injected fields one at a time. Each writes the given
 * object straight into the protected field, which works because this class is in BaseFragment's
 * package.
 */
package za.co.immedia.alchemy.ui.base;

import com.google.gson.Gson;

import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.utils.DialogHelper;
import za.co.immedia.alchemy.utils.ImageLoader;
import za.co.immedia.alchemy.utils.ResourceHelper;
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper;

public final class BaseFragment_MembersInjector {
  /**
   * The private constructor leaves only the static methods; no instance is ever created.
   */
  private BaseFragment_MembersInjector() {
  }

  /**
   * Each setter takes the fragment first and overwrites whatever the field held before.
   */
  public static void injectMResourceHelper(BaseFragment instance, ResourceHelper mResourceHelper) {
    instance.mResourceHelper = mResourceHelper;
  }

  public static void injectTenantConfigurationHelperEulaUrl(BaseFragment instance,
      TenantConfigurationHelper tenantConfigurationHelperEulaUrl) {
    instance.tenantConfigurationHelperEulaUrl = tenantConfigurationHelperEulaUrl;
  }

  public static void injectImageLoader(BaseFragment instance, ImageLoader imageLoader) {
    instance.imageLoader = imageLoader;
  }

  public static void injectMUserAccountInteractor(BaseFragment instance,
      UserAccountInteractor mUserAccountInteractor) {
    instance.mUserAccountInteractor = mUserAccountInteractor;
  }

  public static void injectGson(BaseFragment instance, Gson gson) {
    instance.gson = gson;
  }

  public static void injectDialogHelper(BaseFragment instance, DialogHelper dialogHelper) {
    instance.dialogHelper = dialogHelper;
  }
}
