/*
 * Tests GoogleLoginActivity and the home screen's account handling, with the credential picker and
 * Firebase Auth replaced by shadows that each test primes before clicking. Home opens the login
 * screen for a result; the helpers build that screen from the intent home started and hand its
 * result back to home as Android would. Covers picker sign-in, a restored session verified without
 * the picker, cancel, error texts and the account dialog.
 */
package com.zalrolio.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.zalrolio.host.ShadowCredentialManager;
import com.zalrolio.host.ShadowFirebaseAuth;
import com.zalrolio.launcher.LauncherTestCase;
import com.zalrolio.launcher.auth.GoogleSession;
import com.zalrolio.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GoogleLoginTest extends LauncherTestCase {
    /**
     * Passed to the picker so the home's avatar load can be checked for the same URL.
     */
    private static final String PICTURE = "https://lh3.example/ana.png";

    /** The launcher up to its login screen, which it opened for a result. */
    private GoogleLoginActivity login(MainActivity home) {
        // nextStarted pops home's next started activity; the class check proves home opened the
        // login screen.
        Intent intent = nextStarted(home);
        assertEquals(GoogleLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GoogleLoginActivity.class, intent).setup().get();
    }

    private static String status(Activity login) {
        return ((TextView) login.findViewById(R.id.google_sign_in_status)).getText().toString();
    }

    private static void returnResult(MainActivity home, Activity login) {
        // Using the login's own intent as the request lets home match it to its pending request;
        // idling then runs home's handling.
        shadowOf(home).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInFromTheButtonVerifiesAndTheHomeShowsTheAccount() throws Exception {
        MainActivity home = launchToHome();
        GoogleLoginActivity login = login(home);
        // Primes the next credential request to return this account; the click below starts that
        // request.
        ShadowCredentialManager.pick("104857600000000000001", "ana Souza", "ana@example.com", PICTURE);
        login.findViewById(R.id.google_sign_in_button).performClick();
        await("the login to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(GoogleSession.isAuthenticated());
        assertEquals("104857600000000000001", GoogleSession.getLegacyGoogleId());

        returnResult(home, login);
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_play).getVisibility());
        assertEquals("ana Souza", ((TextView) home.findViewById(R.id.google_account_name)).getText().toString());
        // The initial is the first letter in upper case, even when the name starts in lower case.
        assertEquals("A", ((TextView) home.findViewById(R.id.google_account_initial)).getText().toString());
        // Glide keeps its request on the view under this tag, and the request's text names the
        // model it loads.
        assertTrue(String.valueOf(home.findViewById(R.id.google_account_avatar)
                .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).contains("model=" + PICTURE));
    }

    @Test
    public void restoredSessionIsVerifiedWithoutThePicker() throws Exception {
        signIn("104857600000000000002", "Bruno");
        // Drops the verified account while Firebase keeps its signed-in user, so the login screen
        // must verify again; zero picker requests shows it did so from the stored user.
        GoogleSession.clearVerifiedAccount();
        MainActivity home = launchToHome();
        GoogleLoginActivity login = login(home);
        await("the login to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(0, ShadowCredentialManager.requests());
        returnResult(home, login);
        assertEquals("Bruno", ((TextView) home.findViewById(R.id.google_account_name)).getText().toString());
    }

    @Test
    public void cancelledLoginShowsItsTextAndClosesTheLauncher() throws Exception {
        MainActivity home = launchToHome();
        GoogleLoginActivity login = login(home);
        // Makes the next credential request end as cancelled; the button is enabled again
        // afterwards so the user can retry.
        ShadowCredentialManager.cancel();
        login.findViewById(R.id.google_sign_in_button).performClick();
        await("the cancel", () -> status(login).equals(app.getString(R.string.google_login_cancelled)));
        assertTrue(login.findViewById(R.id.google_sign_in_button).isEnabled());
        login.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        returnResult(home, login);
        // A cancelled login makes home close the launcher.
        assertTrue(home.isFinishing());
    }

    @Test
    public void providerNetworkAndDisabledAccountErrorsShowTheirTexts() throws Exception {
        // Built directly with no account primed, so the first click ends in the provider error.
        GoogleLoginActivity login = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        login.findViewById(R.id.google_sign_in_button).performClick();
        await("the provider error", () -> status(login).equals(app.getString(R.string.google_login_provider_error)));

        ShadowCredentialManager.pick("104857600000000000003", "Carla", "carla@example.com", PICTURE);
        Object[][] failures = {
                {new FirebaseNetworkException("sem rede"), R.string.google_login_network_error},
                {new FirebaseAuthException("ERROR_USER_DISABLED", "desativada"), R.string.google_login_disabled}};
        for (Object[] failure : failures) {
            // The picker now succeeds and Firebase sign-in fails with this exception; each case
            // must leave the screen open and nothing authenticated.
            ShadowFirebaseAuth.failure = (Exception) failure[0];
            login.findViewById(R.id.google_sign_in_button).performClick();
            await("the error text", () -> status(login).equals(app.getString((Integer) failure[1])));
            assertFalse(login.isFinishing());
            assertFalse(GoogleSession.isAuthenticated());
        }
    }

    @Test
    public void accountDialogKeepsTheAccountOrSwitchesIt() throws Exception {
        signIn("104857600000000000004", "Davi");
        MainActivity home = launchToHome();
        home.findViewById(R.id.button_google_account).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Davi", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the account and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GoogleSession.isAuthenticated());
        assertNull(nextStarted(home));

        home.findViewById(R.id.button_google_account).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the login screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, home.findViewById(R.id.button_play).getVisibility());
        login(home);
    }
}
