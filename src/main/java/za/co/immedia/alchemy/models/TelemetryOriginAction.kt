package za.co.immedia.alchemy.models

/**
 * What the user did with a telemetry origin. Sent as the ordinal.
 */
enum class TelemetryOriginAction {
    Viewed,
    Interacted
}
