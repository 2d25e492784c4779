package za.co.immedia.helperkit.model;

/**
 * Stand-in for the maker's helperkit ApplicationUser (not served by any registry): the signed-in
 * user with its tokens, as the app stores it.
 */
public class ApplicationUser {
    private String id;
    private String userName;
    private String displayName;
    private Boolean trusted;
    private String accessToken;
    private String refreshToken;
    private long accessTokenExpiryTimeStamp;
    private String email, countryCode, phoneNumber, profileImageUrl;

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public Boolean getTrusted() {
        return trusted;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getAccessTokenExpiryTimeStamp() {
        return accessTokenExpiryTimeStamp;
    }

    /** Stores when the access token expires, from its lifetime in seconds. */
    public void setAccessTokenExpiryTimeStamp(long expiresIn) {
        this.accessTokenExpiryTimeStamp = System.currentTimeMillis() + expiresIn * 1000;
    }
}
