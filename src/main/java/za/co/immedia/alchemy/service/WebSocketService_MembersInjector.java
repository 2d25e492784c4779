/*
 * Static helpers, one per dependency, each writing one value straight into a WebSocketService
 * field, so those fields cannot be private. The private constructor means no instance of this
 * class is ever made, and the calls may come in any order.
 */
package za.co.immedia.alchemy.service;

import com.google.gson.Gson;

import za.co.immedia.alchemy.interactors.interfaces.UserAccountInteractor;
import za.co.immedia.alchemy.utils.configuration.TenantConfigurationHelper;
import za.co.immedia.alchemy.utils.settings.SettingsHelper;
import za.co.immedia.alchemy.utils.url.UrlHelper;

public final class WebSocketService_MembersInjector {
  private WebSocketService_MembersInjector() {
  }

  public static void injectMGson(WebSocketService instance, Gson mGson) {
    instance.mGson = mGson;
  }

  /**
   * Each inject method is a single plain assignment with no null check, so calling one again
   * overwrites the field.
   */
  public static void injectMUserAccountInteractor(WebSocketService instance,
      UserAccountInteractor mUserAccountInteractor) {
    instance.mUserAccountInteractor = mUserAccountInteractor;
  }

  public static void injectMUrlHelper(WebSocketService instance, UrlHelper mUrlHelper) {
    instance.mUrlHelper = mUrlHelper;
  }

  public static void injectMSettingsHelper(WebSocketService instance, SettingsHelper mSettingsHelper) {
    instance.mSettingsHelper = mSettingsHelper;
  }

  public static void injectMTenantConfigurationHelper(WebSocketService instance,
      TenantConfigurationHelper mTenantConfigurationHelper) {
    instance.mTenantConfigurationHelper = mTenantConfigurationHelper;
  }
}
