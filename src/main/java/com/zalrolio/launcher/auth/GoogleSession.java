/*
 * The launcher's Google session on Firebase Auth. A session counts as authenticated only after
 * verifyCurrentAccount has confirmed the current Firebase user, and only for that user, until it is
 * cleared or signed out. Verification refreshes the user's ID token and accepts it only when it
 * was issued for a Google sign-in.
 */
package com.zalrolio.launcher.auth;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;
import com.zalrolio.launcher.util.CityUpdateLog;

import java.io.IOException;

public final class GoogleSession {
    public interface Callback {
        void onVerified(FirebaseUser user);

        void onFailure(Exception error);
    }

    /** Uid of the Firebase user that the last verification confirmed; null when none is. */
    private static volatile String verifiedUid;

    private GoogleSession() {}

    public static boolean isAuthenticated() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        String uid = verifiedUid;
        return user != null && uid != null && uid.equals(user.getUid());
    }

    /**
     * Refreshes the current user's ID token and confirms it comes from a Google sign-in; the
     * callback runs on the main thread. A failure clears the verified account.
     */
    public static void verifyCurrentAccount(boolean restored, Callback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            clearVerifiedAccount();
            callback.onFailure(new IOException("Nenhuma conta Google conectada."));
            return;
        }
        user.getIdToken(true).addOnCompleteListener(task -> {
            Exception error = task.getException();
            if (task.isSuccessful()) {
                GetTokenResult result = task.getResult();
                if (result == null || result.getToken() == null || result.getToken().isEmpty()
                        || !"google.com".equals(result.getSignInProvider()) || googleProfile(user) == null) {
                    error = new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "A sessão não é de uma conta Google.");
                } else if (user != FirebaseAuth.getInstance().getCurrentUser()) {
                    error = new IOException("A conta mudou durante a verificação.");
                }
            } else if (error == null) {
                error = new IOException("Verificação da conta cancelada.");
            }
            if (error != null) {
                clearVerifiedAccount();
                CityUpdateLog.w("AUTH", "Conta Google não verificada (" + (restored ? "sessão salva" : "novo login") + ")", error);
                callback.onFailure(error);
                return;
            }
            verifiedUid = user.getUid();
            callback.onVerified(user);
        });
    }

    public static void clearVerifiedAccount() {
        verifiedUid = null;
    }

    /** Signs out of Firebase and clears the device's credential state, then runs then on the main thread. */
    public static void signOut(Activity activity, Runnable then) {
        clearVerifiedAccount();
        FirebaseAuth.getInstance().signOut();
        CredentialManager.create(activity).clearCredentialStateAsync(new ClearCredentialStateRequest(),
                new CancellationSignal(), ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void result) {
                        then.run();
                    }

                    @Override
                    public void onError(ClearCredentialException error) {
                        CityUpdateLog.w("AUTH", "Estado de credencial não limpo", error);
                        then.run();
                    }
                });
    }

    /** The Google account's id, from the verified user's Google profile; null without a verified session. */
    public static String getLegacyGoogleId() {
        if (!isAuthenticated()) return null;
        UserInfo google = googleProfile(FirebaseAuth.getInstance().getCurrentUser());
        String id = google == null ? null : google.getUid();
        return id != null && id.matches("[A-Za-z0-9_.-]{8,63}") ? id : null;
    }

    public static void requireAuthenticatedForDownload() throws IOException {
        if (!isAuthenticated()) throw new IOException("Sessão Google não verificada.");
    }

    private static UserInfo googleProfile(FirebaseUser user) {
        for (UserInfo profile : user.getProviderData()) {
            if ("google.com".equals(profile.getProviderId())) return profile;
        }
        return null;
    }
}
