/*
 * Opens the staff tablet through staff_access and a row snapshot, then sends actions through the
 * page's native interface. The snapshot rows share one sequence and arrive between begin and end.
 * After the page loads, the whole state is pushed to it with hex names and text decoded. An action
 * that passes the level and rcon checks goes out as numbered form and apply lines under the
 * snapshot's token. Withdrawing access hides the page.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The staff tablet: access, its snapshot, and actions checked against the staff level and rcon. */
@RunWith(RobolectricTestRunner.class)
public class SpcStaffTabletBridgeTest extends GameRun {

    /**
     * Runs the main looper and then 400 ms of delayed work, so whatever the action queues has gone
     * out before the next one.
     */
    private void emit(SpcStaffTabletBridge tablet, String json) {
        tablet.emit(json);
        idle();
        later(400);
    }

    @Test
    public void actionsWithinTheLevelGoOutUntilAccessIsWithdrawn() {
        spawn();
        message("[SPC_CHAR]", "{\"type\":\"staff_access\",\"level\":4}");
        assertTrue(Engine.events.contains("staffAccess true"));
        String row = "\"seq\":3,\"type\":\"staff\",\"op\":";
        // begin carries token 6, used as the request number in every staff command, and this staff
        // member's level 4 with rcon 0.
        message("[SPC_CHAR]", "{" + row + "\"begin\",\"show\":1,\"token\":6,\"me\":{\"id\":1000,\"nameHex\":\"416e61\",\"level\":4,\"rcon\":0}}");
        message("[SPC_CHAR]", "{" + row + "\"player\",\"row\":{\"id\":1001,\"nameHex\":\"426961\"}}");
        message("[SPC_CHAR]", "{" + row + "\"ticket\",\"row\":{\"id\":1002,\"nameHex\":\"43696461\",\"textHex\":\"61e7e36f\"}}");
        message("[SPC_CHAR]", "{" + row + "\"end\"}");
        WebView web = topView();
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "https://spc-staff.local/");
        String state = page.getLastEvaluatedJavascript();
        assertTrue(state, state.startsWith("window.staffSetState({\"me\":{\"id\":1000,") && state.contains("\"name\":\"Bia\"")
                && state.contains("\"text\":\"ação\""));
        SpcStaffTabletBridge tablet = (SpcStaffTabletBridge) page.getJavascriptInterface("SpcStaffNative");
        // Cleared so only commands from the actions below are compared.
        Engine.commands.clear();

        emit(tablet, "{\"action\":\"apply\",\"kind\":\"goto\",\"target\":1001,\"text\":\"\"}");
        // give_money sends nothing at level 4 with rcon 0.
        emit(tablet, "{\"action\":\"apply\",\"kind\":\"give_money\",\"target\":1001,\"value\":500,\"text\":\"\"}");
        // set_leader value 2 is dropped; value 1 goes out as form 2, since form ids count only the
        // actions that were sent.
        emit(tablet, "{\"action\":\"apply\",\"kind\":\"set_leader\",\"target\":1001,\"value\":2,\"text\":\"\"}");
        emit(tablet, "{\"action\":\"apply\",\"kind\":\"set_leader\",\"target\":1001,\"value\":1,\"text\":\"\"}");
        // Level 0 withdraws access: the event reports false and the tablet's page is hidden.
        message("[SPC_CHAR]", "{\"type\":\"staff_access\",\"level\":0}");
        assertEquals(List.of("/spcc 6 staff form 1 goto 1001 0 0 0", "/spcc 6 staff apply 1",
                "/spcc 6 staff form 2 set_leader 1001 1 0 0", "/spcc 6 staff apply 2"), Engine.commands);
        assertTrue(Engine.events.contains("staffAccess false"));
        assertEquals(View.GONE, web.getVisibility());
    }
}
