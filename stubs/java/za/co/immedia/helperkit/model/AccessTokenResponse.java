package za.co.immedia.helperkit.model;

/**
 * Stand-in for the maker's helperkit AccessTokenResponse (not served by any registry): the body of
 * a token grant.
 */
public class AccessTokenResponse {
    private String accessToken;
    private String refreshToken;
    private long expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
