/*
 * Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth is not served). The sign-in service is not
 * rebuilt: signInWithCredential makes the user from the Google ID token handed to GoogleAuthProvider.getCredential
 * (its payload; no signature check) and keeps it for this process.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            FirebaseUser user = FirebaseUser.fromGoogleIdToken(credential.idToken);
            currentUser = user;
            return Tasks.forResult(() -> user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
