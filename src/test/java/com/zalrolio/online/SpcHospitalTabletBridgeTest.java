/*
 * Replays one hospital snapshot as [SPC_CHAR] rows that share a sequence number, finishes the page
 * load and checks the state script the bridge injects. It then calls the page's JavaScript
 * interface. An action becomes an /spcc command carrying the snapshot's token 5 only when the
 * bridge accepts it, and the back button ends the run with a close command and a modal flag of
 * false.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The hospital tablet: its snapshot from [SPC_CHAR] hospital rows, and the page's actions as commands. */
@RunWith(RobolectricTestRunner.class)
public class SpcHospitalTabletBridgeTest extends GameRun {

    /**
     * Runs the queued main-thread work and moves the clock 200 ms on, so whatever the bridge posts
     * for an action has happened before the next step.
     */
    private void emit(SpcHospitalTabletBridge tablet, String json) {
        tablet.emit(json);
        idle();
        later(200);
    }

    @Test
    public void snapshotThenCheckedActionsUntilBack() {
        spawn();
        String row = "\"seq\":1,\"type\":\"hospital\",\"op\":";
        message("[SPC_CHAR]", "{" + row + "\"begin\",\"show\":1,\"token\":5,\"me\":{\"id\":1001,\"nameHex\":\"416e61\",\"rank\":3,\"role\":1}}");
        message("[SPC_CHAR]", "{" + row + "\"member\",\"row\":{\"id\":1002,\"nameHex\":\"426961\",\"rank\":1,\"role\":2,\"busy\":1}}");
        message("[SPC_CHAR]", "{" + row + "\"call\",\"row\":{\"id\":1003,\"nameHex\":\"43696461\",\"assigned\":0}}");
        // This row carries sequence 2, not the snapshot's 1, and 1004 never shows in the state, so
        // rows from another sequence are left out.
        message("[SPC_CHAR]", "{\"seq\":2,\"type\":\"hospital\",\"op\":\"call\",\"row\":{\"id\":1004,\"assigned\":0}}");
        message("[SPC_CHAR]", "{" + row + "\"end\"}");
        WebView web = topView();
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "https://spc-hospital.local/");
        String state = page.getLastEvaluatedJavascript();
        // The rows carry ranks 3 and 1, yet the state holds a rank of 2, so ranks are renumbered
        // rather than copied; the busy member yields the duty text and the unassigned call the
        // queue status.
        assertTrue(state, state.startsWith("window.hospitalSetState({\"me\":{\"id\":1001,") && state.contains("\"rank\":2,")
                && state.contains("\"canManage\":true") && state.contains("\"duty\":\"SAMU ocupado\"")
                && state.contains("\"status\":\"Na fila\"") && !state.contains("1004"));
        // The last modal entry is true once the page has loaded.
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));
        SpcHospitalTabletBridge tablet = (SpcHospitalTabletBridge) page.getJavascriptInterface("SpcHospitalNative");
        Engine.commands.clear();

        // The unknown patient 999, the sync, the manage to rank 3 and the switch back to SAMU
        // ocupado add no command; the duty text goes out as its number, 2.
        emit(tablet, "{\"action\":\"accept\",\"patient\":1003,\"id\":1001}");
        emit(tablet, "{\"action\":\"accept\",\"patient\":999,\"id\":1001}");
        emit(tablet, "{\"action\":\"setduty\",\"value\":\"SAMU disponível\"}");
        // This emit does not wait, but the next helper call idles before anything is checked, so
        // its command still lands in order.
        tablet.emit("{\"action\":\"gps\",\"id\":1003}");
        emit(tablet, "{\"action\":\"sync\"}");
        emit(tablet, "{\"action\":\"manage\",\"id\":1002,\"tab\":0,\"rank\":3}");
        emit(tablet, "{\"action\":\"manage\",\"id\":1002,\"tab\":0,\"rank\":4}");
        emit(tablet, "{\"action\":\"setduty\",\"value\":\"SAMU ocupado\"}");
        game.onBackPressed();
        assertEquals(List.of("/spcc 5 hospital accept 1003 1001", "/spcc 5 hospital duty 2", "/spcc 5 hospital gps 1003",
                "/spcc 5 hospital manage 0 1002 4", "/spcc 5 hospital close"), Engine.commands);
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
