/*
 * Stand-in for the Facebook Android SDK's AccessToken (Facebook sign-in is a service that is not
 * rebuilt here): the signed-in account of the stand-in Facebook page (ParseFacebookUtils), with
 * the profile GraphRequest("/me") answers.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String firstName;
    private final String lastName;
    private final String email;

    public AccessToken(String token, String userId, String firstName, String lastName,
                       String email) {
        this.token = token;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }

    /** The account signed in last, or null. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String getFirstName() {
        return firstName;
    }

    String getLastName() {
        return lastName;
    }

    String getEmail() {
        return email;
    }
}
