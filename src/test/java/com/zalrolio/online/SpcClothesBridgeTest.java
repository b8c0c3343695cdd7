/*
 * Checks the clothes panel. An open blocked by the loading cover is answered with the session's
 * close command. An open after spawn shows a modal page whose actions go to the server one request
 * at a time, each ended by a result or a timeout. Back closes the panel and sends the close
 * command.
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SpcClothesBridgeTest extends GameRun {

    private WebView panel() {
        return topView();
    }

    /**
     * Calls the interface's action method by reflection with kind, id and request number, then
     * lets posted work run.
     */
    private void action(Object controls, int kind, int id, int request) {
        ReflectionHelpers.callInstanceMethod(controls, "action", ClassParameter.from(int.class, kind),
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, request));
        idle();
    }

    @Test
    public void anOpenBlockedByTheLoadingCoverIsAnsweredWithTheSessionsClose() {
        message("[SPC_CLOTHES]", "{\"op\":\"open\",\"token\":9}");
        // The close form is the token followed by three zeros.
        assertEquals(List.of("/spcclothes 9 0 0 0"), Engine.commands);
    }

    @Test
    public void oneRequestAtATimeUntilItsResultOrItsTimeout() {
        spawn();
        message("[SPC_CLOTHES]", "{\"op\":\"open\",\"token\":9}");
        WebView web = panel();
        ShadowWebView page = shadowOf(web);
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));
        page.getWebViewClient().onPageFinished(web, "https://clothes.spc.invalid/index?modo=jogo");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("Boolean(window.SPCRoupas && window.SPCRoupas.abrir({"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Object controls = page.getJavascriptInterface("SpcClothesNative");
        Engine.commands.clear();

        // Kind 1 with id 312 sends nothing, while kind 2 with id 120 is sent as request 3. Request
        // 4 is refused because request 3 is still pending.
        action(controls, 1, 312, 2);
        action(controls, 2, 120, 3);
        action(controls, 1, 121, 4);
        // The result for request 3 reaches the page through SPCRoupas.confirmar and frees the
        // panel for a new request.
        message("[SPC_CLOTHES]", "{\"op\":\"result\",\"token\":9,\"pedidoId\":3,\"ok\":true}");
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window.SPCRoupas.confirmar({"));
        action(controls, 1, 121, 5);
        // With no reply within 6100 ms, request 5 is confirmed to the page with ok false.
        later(6100);
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().contains("\"pedidoId\":5,\"ok\":false"));
        assertEquals(List.of("/spcclothes 9 2 120 3", "/spcclothes 9 1 121 5"), Engine.commands);

        // Back closes the panel, sends the close command as the third command and clears the modal
        // state.
        game.onBackPressed();
        assertEquals("/spcclothes 9 0 0 0", Engine.commands.get(2));
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
