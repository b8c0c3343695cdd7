/*
 * Checks the garage panel. An open refused before spawn, or a page that does not render, closes
 * the session; in the second case /garagem lista is then sent. A rendered page sends actions and
 * is given their results until a result with fechar closes it.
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SpcGarageBridgeTest extends GameRun {
    /**
     * The page address passed to the page-finished callback; nothing is loaded from it.
     */
    private static final String PAGE = "https://garage.spc.invalid/index?modo=jogo";

    private ShadowWebView open() {
        message("[SPC_GARAGE]", "{\"op\":\"open\",\"token\":5}");
        WebView web = topView();
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        return shadowOf(web);
    }

    private void action(ShadowWebView page, int kind, int id, int request) {
        ReflectionHelpers.callInstanceMethod(page.getJavascriptInterface("SpcGarageNative"), "action",
                ClassParameter.from(int.class, kind), ClassParameter.from(int.class, id), ClassParameter.from(int.class, request));
        idle();
    }

    @Test
    public void aBlockedOpenOrAPageThatDoesNotRenderClosesTheSessionForTheList() {
        message("[SPC_GARAGE]", "{\"op\":\"open\",\"token\":9}");
        // Before spawn the open is refused with token 9's close command alone, and no list request
        // follows.
        assertEquals(List.of("/spcgarage 9 0 0 0"), Engine.commands);
        spawn();
        Engine.commands.clear();
        // Answering false to the render check closes session 5 and then sends /garagem lista.
        open().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(List.of("/spcgarage 5 0 0 0", "/garagem lista"), Engine.commands);
    }

    @Test
    public void anActionIsSentAndItsResultReachesThePageUntilTheServerCloses() {
        spawn();
        ShadowWebView page = open();
        assertEquals("Boolean(window.SPCGaragem && window.SPCGaragem.abrir({\"op\":\"open\",\"token\":5}))",
                page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Engine.commands.clear();

        // Both actions use request 2. Kind 1 with id 399 sends nothing, while kind 2 with id 411
        // is sent.
        action(page, 1, 399, 2);
        action(page, 2, 411, 2);
        // The result reaches the page unchanged through SPCGaragem.confirmar.
        message("[SPC_GARAGE]", "{\"op\":\"result\",\"token\":5,\"pedidoId\":2,\"ok\":true}");
        assertEquals("window.SPCGaragem.confirmar({\"op\":\"result\",\"token\":5,\"pedidoId\":2,\"ok\":true})",
                page.getLastEvaluatedJavascript());
        // A result with fechar true closes the panel and clears the modal state without sending a
        // close command.
        message("[SPC_GARAGE]", "{\"op\":\"result\",\"token\":5,\"pedidoId\":0,\"ok\":true,\"fechar\":true}");
        assertEquals(List.of("/spcgarage 5 2 411 2"), Engine.commands);
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
