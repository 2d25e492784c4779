package za.co.immedia.alchemy.utils.configuration;

import android.content.Context;

import za.co.immedia.alchemy.utils.settings.SettingsHelper;

/**
 * Tenant addresses derived from the base-URL setting.
 */
public class TenantConfigurationHelper {
    private final SettingsHelper settingsHelper;

    public TenantConfigurationHelper(SettingsHelper settingsHelper) {
        this.settingsHelper = settingsHelper;
    }

    /** The socket lives at /ws on the backend's host: http becomes ws and https wss. */
    public String getWebSocketUrl(Context context) {
        return settingsHelper.getBaseUrl().replaceFirst("^http", "ws") + "/ws";
    }
}
