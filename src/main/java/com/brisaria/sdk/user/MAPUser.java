package com.brisaria.sdk.user;

import java.io.Serializable;

/**
 * A Brisaria user: name, key and, once signed in, the access token of the session.
 */
public class MAPUser implements Serializable {

    private final String username;
    private final String userKey;
    private final String accessToken;

    public MAPUser(String username, String userKey, String accessToken) {
        this.username = username;
        this.userKey = userKey;
        this.accessToken = accessToken;
    }

    public MAPUser(String username, String userKey) {
        this(username, userKey, null);
    }

    public String getUsername() {
        return username;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
