/*
 * Tests the character screen. Sign-in must leave a verified Google session before the auth message
 * sends /gauth. The page's actions become /spcc commands carrying the session's token, and arrived
 * is sent once the engine reports the arrival. The slots message creates the page WebView, and
 * confirming its render lets the test drive the SpcCharacterNative interface directly.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zalrolio.launcher.auth.GoogleSession;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The character screen: auth, the page's actions as /spcc commands, and the arrival. */
@RunWith(RobolectricTestRunner.class)
public class SpcCharacterBridgeTest extends GameRun {

    /**
     * Signs in to Firebase with a token of three dot-separated parts whose middle part is the
     * claims, base64url-encoded without padding. It then verifies the account so the session
     * counts as verified; a verification failure fails the test.
     */
    private void signIn(String sub) {
        String claims = "{\"sub\":\"" + sub + "\",\"name\":\"Ana\"}";
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".c2ln", null));
        GoogleSession.verifyCurrentAccount(false, new GoogleSession.Callback() {
            @Override public void onVerified(FirebaseUser user) {}
            @Override public void onFailure(Exception error) { throw new AssertionError(error); }
        });
        idle();
    }

    private void action(Object bridge, String type, String json) {
        ((SpcCharacterBridge) bridge).action(type, json);
        idle();
    }

    @Test
    public void withoutAVerifiedGoogleSessionAuthFailsTheLoadingAndSendsNothing() {
        // With no signed-in user and no verified account, auth fails the loading with
        // preparation_failed and sends no /gauth.
        FirebaseAuth.getInstance().signOut();
        GoogleSession.clearVerifiedAccount();
        message("[SPC_CHAR]", "{\"type\":\"auth\"}");
        assertFalse(Engine.commands.toString(), Engine.commands.stream().anyMatch(c -> c.startsWith("/gauth")));
        assertTrue(Engine.events.contains("report preparation_failed"));
    }

    @Test
    public void authThenPageActionsBecomeSpccCommandsUntilTheArrival() throws Exception {
        signIn("104857600000000000001");
        message("[SPC_CHAR]", "{\"type\":\"auth\"}");
        // /gauth carries the sub claim and the device identity.
        assertTrue(Engine.commands.contains("/gauth 104857600000000000001 " + SpcDeviceIdentity.get(game)));

        message("[SPC_CHAR]", "{\"type\":\"slots\",\"token\":7}");
        ViewGroup content = game.findViewById(android.R.id.content);
        WebView web = null;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof WebView) web = (WebView) content.getChildAt(i);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "https://spc-character.local/");
        // The page is given the slots message exactly as the server sent it.
        assertTrue(page.getLastEvaluatedJavascript().contains("window.SpcCharacter.render({\"type\":\"slots\",\"token\":7})"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Object bridge = page.getJavascriptInterface("SpcCharacterNative");
        Engine.commands.clear();

        // Among these actions, delete slot 4 and camera 3 send nothing, and rotate 250 goes out as
        // 180.
        action(bridge, "select", "{\"slot\":1}");
        action(bridge, "delete", "{\"slot\":4}");
        action(bridge, "camera", "{\"camera\":3}");
        action(bridge, "camera", "{\"camera\":2}");
        action(bridge, "rotate", "{\"angle\":250}");
        action(bridge, "gender", "{\"gender\":2}");
        String look = "[1,2,3,4,5,6,7,8,9,10,11,12,3,4]";
        action(bridge, "look", "{\"look\":" + look + "}");
        // Create is not sent as one command. begin announces the slot and the form length, the
        // form goes out in parts of at most 80 characters, and commit ends it.
        action(bridge, "create", "{\"slot\":2,\"first\":\"Ana \",\"last\":\"Souza\",\"city\":\"Santos\",\"birth\":\"1990-05-01\","
                + "\"gender\":2,\"height\":170,\"history\":\"Nasceu em Santos\",\"look\":" + look + "}");
        // The expected form joins its fields with bars, writes the text fields in hex, and gives
        // the look as comma-separated numbers.
        String form = "416e61|536f757a61|53616e746f73|1990-05-01|2|170|4e617363657520656d2053616e746f73|1,2,3,4,5,6,7,8,9,10,11,12,3,4";
        assertEquals(List.of("/spcc 7 select 1", "/spcc 7 camera 2", "/spcc 7 rotate 180", "/spcc 7 gender 2",
                "/spcc 7 look 1,2,3,4,5,6,7,8,9,10,11,12,3,4", "/spcc 7 begin 2 " + form.length(),
                "/spcc 7 part 0 " + form.substring(0, 80), "/spcc 7 part 1 " + form.substring(80), "/spcc 7 commit"), Engine.commands);

        // The arrival message reaches the engine as arrival 1.
        message("[SPC_CHAR]", "{\"type\":\"arrival\",\"token\":7}");
        assertTrue(Engine.events.contains("arrival 1"));
        Engine.commands.clear();
        // During the arrival a select action sends nothing, so the only command afterwards is
        // arrived.
        action(bridge, "select", "{\"slot\":0}");
        Object characters = ReflectionHelpers.getField(game, "mCharacters");
        ((SpcCharacterBridge) characters).arrivalStatus(1, 1);
        idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("\"stage\":\"flight\""));
        ((SpcCharacterBridge) characters).arrivalStatus(0, 2);
        ((SpcCharacterBridge) characters).arrivalStatus(1, 2);
        idle();
        assertEquals(List.of("/spcc 7 arrived"), Engine.commands);
    }
}
