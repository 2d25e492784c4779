package za.co.immedia.alchemy.models.websocket;

/**
 * The first message on a new socket: {"accessToken": ...}.
 */
public class AccessTokenRequest {

    private final String accessToken;

    public AccessTokenRequest(String accessToken) {
        this.accessToken = accessToken;
    }
}
