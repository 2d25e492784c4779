package za.co.immedia.alchemy.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import za.co.immedia.helperkit.model.ApplicationUser;

/**
 * The app's stored settings: the signed-in user, the backend's base URL and tenant id, and the
 * unread-message state.
 */
public class SettingsHelper {
    private static final String PREFERENCES = "settings";
    private static final String KEY_USER = "application_user";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_TENANT_ID = "tenant_id";
    private static final String KEY_UNREAD_COUNT = "unread_count_";
    private static final String KEY_UNREAD_INDICATOR = "unread_indicator";
    private static final String KEY_LAST_TYPED_TEXT = "last_typed_text_";
    private static final String KEY_STREAM_ID = "saved_stream_id";

    private final SharedPreferences preferences;
    private final Gson gson;

    public SettingsHelper(Context context, Gson gson) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    public ApplicationUser getApplicationUser() {
        return gson.fromJson(preferences.getString(KEY_USER, null), ApplicationUser.class);
    }

    /** Stores the user, or signs out with null. */
    public void setUser(ApplicationUser user) {
        preferences.edit().putString(KEY_USER, user == null ? null : gson.toJson(user)).apply();
    }

    public String getBaseUrl() {
        return preferences.getString(KEY_BASE_URL, "https://app.backend.example");
    }

    public void setBaseUrl(String baseUrl) {
        preferences.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    public String getTenantId() {
        return preferences.getString(KEY_TENANT_ID, "izwi");
    }

    public int getUnreadCount(String groupId) {
        return preferences.getInt(KEY_UNREAD_COUNT + groupId, 0);
    }

    /** Adds one unread message to the group, or clears its count. */
    public void updateUnreadCount(String groupId, boolean clear) {
        preferences.edit().putInt(KEY_UNREAD_COUNT + groupId, clear ? 0 : getUnreadCount(groupId) + 1).apply();
    }

    public void addUnreadIndicator(boolean show) {
        preferences.edit().putBoolean(KEY_UNREAD_INDICATOR, show).apply();
    }

    /** The text left in a chat group's composer. */
    public String getLastTypedText(String groupId) {
        return preferences.getString(KEY_LAST_TYPED_TEXT + groupId, null);
    }

    public void setLastTypedText(String groupId, String text) {
        preferences.edit().putString(KEY_LAST_TYPED_TEXT + groupId, text).apply();
    }

    /** The id of the live stream last chosen, or null. */
    public String getSavedStreamId() {
        return preferences.getString(KEY_STREAM_ID, null);
    }

    public void setSavedStreamId(String id) {
        preferences.edit().putString(KEY_STREAM_ID, id).apply();
    }
}
