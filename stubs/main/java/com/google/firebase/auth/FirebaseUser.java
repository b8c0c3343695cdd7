/*
 * Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served). The user is made from a
 * Google ID token's payload (sub, email, name, picture); its uid is derived from the Google subject. Its ID token
 * is a real string that the data server stand-in checks:
 * base64url(JSON {"sub","email","name","exp"}) + "." + base64url(HMAC-SHA256(first part, "spc-stand-in-token-key")),
 * both without padding, valid for an hour.
 */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseUser implements UserInfo {
    private static final byte[] TOKEN_KEY = "spc-stand-in-token-key".getBytes(StandardCharsets.UTF_8);
    private final String uid;
    private final String email;
    private final String name;
    private final Uri photo;
    private final UserInfo google;
    private String idToken;
    private long idTokenExpiry;

    private FirebaseUser(String uid, String email, String name, Uri photo, UserInfo google) {
        this.uid = uid;
        this.email = email;
        this.name = name;
        this.photo = photo;
        this.google = google;
    }

    static FirebaseUser fromGoogleIdToken(String googleIdToken) throws FirebaseAuthException {
        JSONObject claims;
        try {
            String[] parts = googleIdToken.split("\\.");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        String sub = claims.optString("sub", "");
        long exp = claims.optLong("exp", Long.MAX_VALUE);
        if (sub.isEmpty() || exp <= System.currentTimeMillis() / 1000) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential has expired or has no subject.");
        }
        String email = claims.optString("email", null);
        String name = claims.optString("name", null);
        String picture = claims.optString("picture", "");
        Uri photo = picture.isEmpty() ? null : Uri.parse(picture);
        String uid;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("google.com:" + sub).getBytes(StandardCharsets.UTF_8));
            uid = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 28);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new FirebaseUser(uid, email, name, photo, new Profile(sub, name, photo));
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public Uri getPhotoUrl() {
        return photo;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(google);
    }

    /** The cached ID token, or a new one when asked to refresh or when it has less than five minutes left. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || idToken == null || idTokenExpiry - now < 300) {
            try {
                JSONObject payload = new JSONObject().put("sub", uid).put("email", email == null ? "" : email)
                        .put("name", name == null ? "" : name).put("exp", now + 3600);
                Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
                String body = base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(TOKEN_KEY, "HmacSHA256"));
                idToken = body + "." + base64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
                idTokenExpiry = now + 3600;
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(new GetTokenResult(idToken, GoogleAuthProvider.PROVIDER_ID));
    }

    /** The Google provider's profile: its uid is the Google account's subject. */
    private static final class Profile implements UserInfo {
        private final String sub;
        private final String name;
        private final Uri photo;

        Profile(String sub, String name, Uri photo) {
            this.sub = sub;
            this.name = name;
            this.photo = photo;
        }

        @Override
        public String getUid() {
            return sub;
        }

        @Override
        public String getProviderId() {
            return GoogleAuthProvider.PROVIDER_ID;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public Uri getPhotoUrl() {
            return photo;
        }
    }
}
