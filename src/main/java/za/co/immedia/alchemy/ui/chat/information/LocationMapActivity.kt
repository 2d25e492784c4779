/*
 * Shows the device's last known position as text under a share button, with no live location
 * updates. A position comes from GPS first, then the network provider. Sharing ends the screen
 * with RESULT_OK.
 */
package za.co.immedia.alchemy.ui.chat.information

import android.annotation.SuppressLint
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import za.co.immedia.alchemy.R
import za.co.immedia.alchemy.models.chat.LocationItem
import za.co.immedia.alchemy.utils.ui.DisplayUtil

/**
 * Shows the device's last known position; sharing it returns it (extra "result", a LocationItem).
 * The chat screen starts it only once location access is granted.
 */
class LocationMapActivity : AppCompatActivity() {
    /**
     * The lint check is silenced because this screen never asks for location access itself.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // GPS is tried first and the network provider is the fallback; location is null when
        // neither has a stored fix.
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        val padding = DisplayUtil.dpToPx(16f).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@LocationMapActivity).apply {
                text = if (location == null) getString(R.string.location_unknown)
                else getString(R.string.location_position, location.latitude, location.longitude)
            })
            addView(Button(this@LocationMapActivity).apply {
                setText(R.string.share_location)
                // With no location the button stays disabled, so the location!! in its click
                // listener only runs when a position exists.
                isEnabled = location != null
                setOnClickListener {
                    setResult(RESULT_OK, Intent().putExtra("result", LocationItem(location!!.latitude, location.longitude)))
                    finish()
                }
            })
        })
    }
}
