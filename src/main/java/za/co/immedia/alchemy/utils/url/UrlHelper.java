package za.co.immedia.alchemy.utils.url;

/**
 * Injected into WebSocketService; no member of it is used yet.
 */
public class UrlHelper {
}
