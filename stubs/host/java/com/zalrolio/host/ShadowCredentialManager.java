/*
 * Host-side stand-in for the device's Google account provider: a Robolectric shadow of the framework
 * CredentialManager (SDK 34+), which androidx.credentials calls. getCredential answers as the account picker would:
 * with a Google ID token credential for the account the run set (a JWT whose payload names it; not signed), with
 * the user's cancel, or with a provider error when no account was set. clearCredentialState succeeds.
 * A run can set the account with -Dspc.google.account=sub,name,email,picture.
 */
package com.zalrolio.host;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

@DoNotInstrument
@Implements(value = CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowCredentialManager {
    private static volatile String[] account =
            System.getProperty("spc.google.account") == null ? null : System.getProperty("spc.google.account").split(",", 4);
    private static volatile boolean cancel;
    private static volatile int requests;

    /** The Google account on this device that the user picks: its subject, name, e-mail and picture. */
    public static void pick(String sub, String name, String email, String picture) {
        account = new String[]{sub, name, email, picture};
        cancel = false;
    }

    /** The user closes the account picker. */
    public static void cancel() {
        cancel = true;
    }

    /** No Google account on the device; forgets what was asked. */
    public static void reset() {
        account = null;
        cancel = false;
        requests = 0;
    }

    /** How many times the picker was opened. */
    public static int requests() {
        return requests;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests++;
        String[] picked = account;
        if (cancel || picked == null) {
            String type = cancel ? GetCredentialException.TYPE_USER_CANCELED : GetCredentialException.TYPE_NO_CREDENTIAL;
            executor.execute(() -> callback.onError(new GetCredentialException(type, "Nenhuma conta escolhida")));
            return;
        }
        try {
            String audience = "";
            for (CredentialOption option : request.getCredentialOptions()) {
                audience = GetSignInWithGoogleOption.createFrom(option.getCredentialRetrievalData()).getServerClientId();
            }
            long now = System.currentTimeMillis() / 1000;
            JSONObject payload = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                    .put("sub", picked[0]).put("name", picked[1]).put("email", picked[2]).put("picture", picked[3])
                    .put("iat", now).put("exp", now + 3600);
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String token = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8))
                    + "." + base64.encodeToString("unsigned".getBytes(StandardCharsets.UTF_8));
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder().setId(picked[2]).setIdToken(token)
                    .setDisplayName(picked[1]).setProfilePictureUri(Uri.parse(picked[3])).build();
            Credential credential = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.getData());
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal signal,
                                        Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
