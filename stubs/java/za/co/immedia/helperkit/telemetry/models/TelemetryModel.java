package za.co.immedia.helperkit.telemetry.models;

/**
 * Stand-in for the maker's helperkit TelemetryModel (not served by any registry): one telemetry
 * event, written to JSON with Gson.
 */
public class TelemetryModel {
    private final String deviceId;
    private final int origin;
    private final int action;
    private final String id;
    private final int platform;
    private final String timestamp;
    private final String uuid;

    public TelemetryModel(String deviceId, int origin, int action, String id, int platform, String timestamp, String uuid) {
        this.deviceId = deviceId;
        this.origin = origin;
        this.action = action;
        this.id = id;
        this.platform = platform;
        this.timestamp = timestamp;
        this.uuid = uuid;
    }
}
