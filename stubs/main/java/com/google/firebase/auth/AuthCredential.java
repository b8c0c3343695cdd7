/* Stand-in for Firebase Authentication's AuthCredential (firebase-auth is not served): the tokens of a sign-in. */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
