/*
 * Signs the user in with a Google ID token from Credential Manager, exchanges it for a Firebase
 * session, and returns RESULT_OK only after GoogleSession confirms the account. If a Firebase user
 * already exists at launch, the picker is skipped and that user goes straight to verification.
 * Otherwise the button runs requestGoogleSignIn, whose callback feeds authenticateWithFirebase,
 * which then calls verifyFirebaseSession. Every failure ends in showError, which re-enables the
 * button with a message, while the busy flag blocks a second request during one in flight.
 */
package com.zalrolio.launcher.activity;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zalrolio.launcher.auth.GoogleSession;
import com.zalrolio.online.R;

/** Authenticates the required account in a foreground Activity. */
public final class GoogleLoginActivity extends AppCompatActivity {
    private CredentialManager credentialManager;
    /**
     * Signal for the pending credential request; replaced on each request and cancelled in
     * onDestroy so a picker result cannot arrive after the activity is gone.
     */
    private CancellationSignal credentialCancellation;
    private View signInButton;
    private ProgressBar progress;
    private TextView status;
    /**
     * True while a request or verification runs; requestGoogleSignIn returns early while it is
     * set.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_login);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The default result is cancelled, so any exit other than a verified session reports
        // failure to the caller.
        setResult(RESULT_CANCELED);
        signInButton = findViewById(R.id.google_sign_in_button);
        progress = findViewById(R.id.google_sign_in_progress);
        status = findViewById(R.id.google_sign_in_status);
        credentialManager = CredentialManager.create(this);
        signInButton.setOnClickListener(v -> requestGoogleSignIn());

        // An existing Firebase user is re-verified with restored set to true instead of opening
        // the picker, and the button stays disabled until that check ends.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            setBusy(true, R.string.google_login_checking);
            verifyFirebaseSession(true);
        }
    }

    /**
     * Guards every asynchronous callback: results that arrive after finish or destroy are dropped
     * without touching views.
     */
    private boolean active() { return !isFinishing() && !isDestroyed(); }

    /**
     * The one place that ties the busy flag to the button's enabled state, its dimmed alpha, the
     * spinner and the status text, so they always agree.
     */
    private void setBusy(boolean value, int message) {
        busy = value;
        signInButton.setEnabled(!value);
        signInButton.setAlpha(value ? 0.6f : 1f);
        progress.setVisibility(value ? View.VISIBLE : View.GONE);
        status.setText(message);
    }

    private void requestGoogleSignIn() {
        if (busy) return;
        setBusy(true, R.string.google_login_opening);
        try {
            // The option is built from the default_web_client_id string, so the returned ID token
            // is issued for that client before it is handed to Firebase.
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(
                    getString(R.string.default_web_client_id)).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option)
                    .build();
            credentialCancellation = new CancellationSignal();
            // Callbacks run on the main executor, so they can update views directly.
            credentialManager.getCredentialAsync(GoogleLoginActivity.this, request, credentialCancellation,
                    ContextCompat.getMainExecutor(GoogleLoginActivity.this),
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse result) {
                            if (!active()) return;
                            try {
                                Credential credential = result.getCredential();
                                // Only a CustomCredential whose type is the Google ID token type
                                // is accepted; any other credential is reported as invalid.
                                if (!(credential instanceof CustomCredential) || !
                                        GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(credential.getType())) {
                                    showError(R.string.google_login_invalid_credential); return;
                                }
                                GoogleIdTokenCredential google = GoogleIdTokenCredential
                                        .createFrom(((CustomCredential)credential).getData());
                                authenticateWithFirebase(google.getIdToken());
                            } catch (Exception ignored) {
                                // Parsing the credential data can throw; any exception here is
                                // shown as an invalid credential instead of crashing.
                                showError(R.string.google_login_invalid_credential);
                            }
                        }
                        @Override public void onError(GetCredentialException exception) {
                            if (!active()) return;
                            // A user dismissal maps to the cancelled message, and every other
                            // provider failure maps to the generic provider error.
                            showError(exception instanceof GetCredentialCancellationException
                                    ? R.string.google_login_cancelled
                                    : R.string.google_login_provider_error);
                        }
                    });
        } catch (RuntimeException ignored) {
            // Runtime failures while building the request or starting the call also end in the
            // provider error.
            showError(R.string.google_login_provider_error);
        }
    }

    private void authenticateWithFirebase(String idToken) {
        // The null second argument means only the ID token, with no access token, is exchanged
        // with Firebase.
        setBusy(true, R.string.google_login_checking);
        FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential(idToken, null))
                .addOnCompleteListener(this, task -> {
                    if (!active()) return;
                    // A fresh sign-in is verified with restored set to false, which sets it apart
                    // from the session found in onCreate.
                    if (task.isSuccessful()) verifyFirebaseSession(false);
                    else showFirebaseError(task.getException());
                });
    }

    private void verifyFirebaseSession(boolean restored) {
        GoogleSession.verifyCurrentAccount(restored, new GoogleSession.Callback() {
            @Override public void onVerified(FirebaseUser user) {
                if (!active()) return;
                // RESULT_OK is set only here, after the account is confirmed.
                setResult(RESULT_OK);
                finish();
            }
            @Override public void onFailure(Exception exception) {
                if (active()) showFirebaseError(exception);
            }
        });
    }

    private void showFirebaseError(Exception exception) {
        // Unrecognised exceptions, including null, fall back to the retry message. For example, a
        // FirebaseAuthException with code ERROR_USER_DISABLED shows the disabled message, while
        // ERROR_INVALID_CREDENTIAL shows the configuration message.
        int message = R.string.google_login_retry;
        if (exception instanceof FirebaseNetworkException) message = R.string.google_login_network_error;
        else if (exception instanceof FirebaseAuthException) {
            String code = ((FirebaseAuthException)exception).getErrorCode();
            if ("ERROR_OPERATION_NOT_ALLOWED".equals(code) || "ERROR_INVALID_CREDENTIAL".equals(code))
                message = R.string.google_login_configuration_error;
            else if ("ERROR_USER_DISABLED".equals(code)) message = R.string.google_login_disabled;
        }
        showError(message);
    }

    private void showError(int message) {
        // Every error path, including cancellation, runs GoogleSession.clearVerifiedAccount before
        // the button is enabled for another attempt.
        GoogleSession.clearVerifiedAccount();
        setBusy(false, message);
    }

    @Override protected void onDestroy() {
        // Null when no sign-in was ever requested.
        if (credentialCancellation != null) credentialCancellation.cancel();
        super.onDestroy();
    }
}
