package za.co.immedia.alchemy.models

/**
 * The platform a telemetry event comes from. Sent as the ordinal.
 */
enum class TelemetryPlatform {
    Android
}
