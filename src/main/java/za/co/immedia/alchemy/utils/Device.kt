package za.co.immedia.alchemy.utils

import android.content.Context
import java.util.UUID

object Device {
    private const val PREFERENCES = "device"
    private const val KEY_ID = "id"

    /** A random id made on first use and kept with the app's data. */
    @Synchronized
    fun getId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getString(KEY_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_ID, it).apply() }
    }
}
