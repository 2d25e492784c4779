package za.co.immedia.alchemy.mix.utils

import android.content.Context
import za.co.immedia.alchemy.factory.GsonFactory
import za.co.immedia.alchemy.models.TelemetryOrigin
import za.co.immedia.alchemy.models.TelemetryOriginAction
import za.co.immedia.alchemy.models.TelemetryPlatform
import za.co.immedia.alchemy.telemetry.database.entities.QueuedTelemetry
import za.co.immedia.alchemy.telemetry.viewmodels.TelemetryViewModelV2
import za.co.immedia.alchemy.utils.Device
import za.co.immedia.helperkit.helper.DateHelper
import za.co.immedia.helperkit.telemetry.models.TelemetryModel
import java.util.UUID

object MixContentUtil {

    /**
     * Queues a telemetry event for the mix content named name, as the notice board does. flag is
     * taken for the callers' sake; its meaning is not known and it changes nothing.
     */
    fun postTelemetry(action: TelemetryOriginAction, name: String, origin: TelemetryOrigin, context: Context, flag: Boolean) {
        val telemetryModel = TelemetryModel(
            Device.getId(context),
            origin.ordinal,
            action.ordinal,
            name,
            TelemetryPlatform.Android.ordinal,
            DateHelper.getGMTTImeStamp(),
            UUID.randomUUID().toString()
        )
        TelemetryViewModelV2().queue(QueuedTelemetry(GsonFactory.getInstance().toJson(telemetryModel)))
    }
}
