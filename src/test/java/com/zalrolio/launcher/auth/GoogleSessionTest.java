/*
 * Checks what counts as a Google session and what follows from it. GoogleSession accepts only a
 * verified account, and its legacy id also requires a subject of 8 to 63 letters, digits,
 * underscores, dots or hyphens. GoogleNetworkIdentity turns a valid id into an SPC_ nickname with
 * 16 hex digits. It writes that nickname into the [client] name line of settings.ini and leaves
 * other sections alone.
 */
package com.zalrolio.launcher.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zalrolio.launcher.LauncherTestCase;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GoogleSessionTest extends LauncherTestCase {

    @Test
    public void sessionHoldsOnlyForTheVerifiedUserWithAValidGoogleId() throws Exception {
        signIn("104857600000000000005", "Eva");
        // This is the positive case: a verified user passes without an exception, which the checks
        // below contrast with.
        GoogleSession.requireAuthenticatedForDownload();

        // Another account signed in underneath: not verified, so no session and no id.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                googleIdToken("104857600000000000006", "Fabio", ""), null));
        assertFalse(GoogleSession.isAuthenticated());
        assertNull(GoogleSession.getLegacyGoogleId());
        assertThrows(IOException.class, GoogleSession::requireAuthenticatedForDownload);

        // A Google subject outside [A-Za-z0-9_.-]{8,63} gives no id even when verified.
        signIn("short", "Gil");
        // Verification alone makes isAuthenticated true. The id rule is checked separately, so
        // "short", at five characters, fails only the length rule.
        assertTrue(GoogleSession.isAuthenticated());
        assertNull(GoogleSession.getLegacyGoogleId());
    }

    @Test
    public void networkNicknameReplacesOnlyTheClientName() throws Exception {
        File settings = new File(app.getFilesDir(), "settings.ini");
        Files.write(settings.toPath(), "[gui]\nname = x\n[client]\nname =\nserver = ТЕСТ\n".getBytes(StandardCharsets.UTF_8));
        // The nickname depends only on the id. Calling again with the same id returns the same
        // name and rewrites the line unchanged.
        String nickname = GoogleNetworkIdentity.applyToSettings(settings, "104857600000000000005");
        assertTrue(nickname.matches("SPC_[0-9a-f]{16}"));
        assertEquals(nickname, GoogleNetworkIdentity.applyToSettings(settings, "104857600000000000005"));
        assertEquals("[gui]\nname = x\n[client]\nname = " + nickname + "\nserver = ТЕСТ\n",
                new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));

        // An id with a space and "!" throws before the file is written, so the earlier nickname
        // stays in place.
        assertThrows(IllegalArgumentException.class, () -> GoogleNetworkIdentity.applyToSettings(settings, "bad id!"));
        assertTrue(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8).contains(nickname));
    }
}
