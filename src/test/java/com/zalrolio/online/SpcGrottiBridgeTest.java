/*
 * Checks the Grotti panel session with token 3. Preview messages for its token set the engine's
 * scene and are replayed to the page once it loads. The page's rotate and action calls reach the
 * engine until action kind 0 closes the panel.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SpcGrottiBridgeTest extends GameRun {

    @Test
    public void thePreviewDrivesTheSceneAndThePageSendsActionsUntilItLeaves() {
        spawn();
        Engine.commands.clear();
        message("[SPC_GROTTI]", "{\"op\":\"open\",\"token\":3}");
        WebView web = topView();
        ShadowWebView page = shadowOf(web);
        Engine.events.clear();
        // A preview with another token is ignored, so only token 3's preview sets the scene.
        message("[SPC_GROTTI]", "{\"op\":\"preview\",\"token\":4,\"vehicle\":1,\"model\":415}");
        message("[SPC_GROTTI]", "{\"op\":\"preview\",\"token\":3,\"vehicle\":1,\"model\":411,\"first\":6,\"second\":1}");
        assertEquals(List.of("scene 1 411 6 1"), Engine.events);
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));

        page.getWebViewClient().onPageFinished(web, "https://grotti.local/");
        // Once loaded, the page is given the last preview through receive.
        assertEquals("receive({\"op\":\"preview\",\"token\":3,\"vehicle\":1,\"model\":411,\"first\":6,\"second\":1})",
                page.getLastEvaluatedJavascript());
        SpcGrottiBridge.Controls grotti = (SpcGrottiBridge.Controls) page.getJavascriptInterface("Grotti");
        grotti.rotate(1, 0.5f);
        // Of these two actions only the one ending in 1 is sent; the one with 256 as its fourth
        // argument sends nothing.
        grotti.action(2, 411, 6, 256);
        grotti.action(2, 411, 6, 1);
        idle();
        // Action kind 0 sends the close command, resets the scene to zeros and clears the modal
        // state.
        grotti.action(0, 0, 0, 0);
        idle();
        assertEquals(List.of("/spcgrotti 3 2 411 6 1", "/spcgrotti 3 0 0 0"), Engine.commands);
        assertEquals(List.of("scene 1 411 6 1", "rotate 1 0.5", "scene 0 0 0 0"), Engine.events);
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
