/*
 * Opens the job agency from an [SPC_AGENCY] message, completes the page load and answers the
 * render script's callback, then sends page actions through the bridge. Choices are forwarded as
 * /spcc commands with the agency's token 7. Stop goes out only after the page has asked for
 * confirmation, and a close message ends the modal state.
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

@RunWith(RobolectricTestRunner.class)
public class SpcJobsBridgeTest extends GameRun {

    private void act(SpcJobsBridge jobs, String action, String value) {
        jobs.action(action, value);
        idle();
    }

    @Test
    public void theAgencyRendersAndSendsChoicesAndStopsOnlyAfterConfirming() {
        spawn();
        Engine.commands.clear();
        message("[SPC_AGENCY]", "{\"op\":\"agency\",\"token\":7,\"duty\":0}");
        WebView web = topView();
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "https://spc-jobs.local/");
        // The render call is wrapped so that the script yields false while window.SpcJobs is
        // undefined; the test answers true, as a loaded page would.
        assertEquals("(function(){if(!window.SpcJobs)return false;window.SpcJobs.render({\"op\":\"agency\",\"token\":7,"
                + "\"duty\":0});return true;})();", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));
        SpcJobsBridge jobs = (SpcJobsBridge) page.getJavascriptInterface("SpcJobsNative");
        act(jobs, "choose", "2");
        message("[SPC_AGENCY]", "{\"op\":\"duty\",\"token\":7,\"duty\":2}");
        act(jobs, "gps", "1");
        act(jobs, "tray", "3");
        // This first stop adds no command, since the expected list holds only the three earlier
        // ones.
        act(jobs, "stop", "");
        assertEquals(List.of("/spcc 7 jobs choose 2", "/spcc 7 jobs gps 1", "/spcc 7 jobs tray 3"), Engine.commands);
        act(jobs, "confirm_stop", "");
        // The confirmation render carries duty 2 from the duty message, not the opening 0.
        assertTrue(page.getLastEvaluatedJavascript().contains("render({\"op\":\"confirm_stop\",\"token\":7,\"duty\":2})"));
        message("[SPC_AGENCY]", "{\"op\":\"duty\",\"token\":7,\"duty\":2,\"left\":1}");
        // A duty update with left set still leaves the confirmation as the last view rendered.
        assertTrue(page.getLastEvaluatedJavascript().contains("render({\"op\":\"confirm_stop\""));
        act(jobs, "stop", "");
        // Once confirmed, stop is sent as the fourth command.
        assertEquals("/spcc 7 jobs stop", Engine.commands.get(3));

        message("[SPC_AGENCY]", "{\"op\":\"close\",\"token\":7}");
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
