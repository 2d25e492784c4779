package za.co.immedia.alchemy.telemetry.viewmodels

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import za.co.immedia.alchemy.database.DbHelper
import za.co.immedia.alchemy.telemetry.database.entities.QueuedTelemetry

class TelemetryViewModelV2 : ViewModel() {

    /** Stores the event; the write outlives this view model, so closing a screen loses nothing. */
    fun queue(telemetry: QueuedTelemetry) {
        CoroutineScope(Dispatchers.IO).launch { DbHelper.getInstance().queuedTelemetryRepo().queue(telemetry) }
    }
}
