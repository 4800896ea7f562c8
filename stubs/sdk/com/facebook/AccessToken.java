// Stand-in for the Facebook SDK, used so the app runs without the Facebook service.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
