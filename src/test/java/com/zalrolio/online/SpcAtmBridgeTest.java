/*
 * Checks the ATM panel. An open that arrives while the character screen holds the game is refused
 * at once. After spawn, the page's deposits and withdrawals go to the server one request at a
 * time. Each request ends with a server result, or with an error once 7100 ms pass without one.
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
public class SpcAtmBridgeTest extends GameRun {

    private WebView panel() {
        // The panel is taken as the topmost view.
        return topView();
    }

    @Test
    public void anOpenWhileTheCharacterScreenHoldsTheGameIsRejected() {
        message("[SPC_ATM]", "{\"op\":\"open\",\"token\":12,\"bank\":100,\"cash\":5}");
        // A refused open is answered with the close command: the session's token followed by three
        // zeros.
        assertEquals(List.of("/spccaixa 12 0 0 0"), Engine.commands);
    }

    @Test
    public void depositAndWithdrawOneAtATimeUntilTheResultOrTheTimeout() {
        spawn();
        message("[SPC_ATM]", "{\"op\":\"open\",\"token\":12,\"bank\":100,\"cash\":50,\"rows\":[[3,20,0]]}");
        WebView web = panel();
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "https://atm.spc.invalid/index?game=1");
        // Each row becomes an entry. Kind 3 is labelled Saque, and a time of 0 adds no date.
        assertEquals("Boolean(window.SPCATM && window.SPCATM.open({\"bank\":100,\"cash\":50,"
                + "\"entries\":[{\"label\":\"Saque\",\"amount\":20}]}))", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        SpcAtmBridge.Controls atm = (SpcAtmBridge.Controls) page.getJavascriptInterface("SpcAtmNative");
        Engine.commands.clear();

        // Of these four calls only the deposit of 50 is sent. The zero amount and the pix kind are
        // dropped, and request 4 is refused while request 3 is still pending.
        atm.operation(3, "deposit", 0);
        atm.operation(3, "pix", 50);
        atm.operation(3, "deposit", 50);
        atm.operation(4, "withdraw", 10);
        idle();
        // Kind 2 is labelled Depósito, and a row time of 86400 seconds from the epoch becomes the
        // date 1970-01-02T00:00:00Z.
        message("[SPC_ATM]", "{\"op\":\"result\",\"token\":12,\"request\":3,\"bank\":150,\"cash\":0,\"rows\":[[2,50,86400]]}");
        assertEquals("window.SPCATM.complete(3,{\"bank\":150,\"cash\":0,\"entries\":[{\"label\":\"Depósito\","
                + "\"amount\":50,\"date\":\"1970-01-02T00:00:00Z\"}]})", page.getLastEvaluatedJavascript());
        atm.operation(4, "withdraw", 10);
        idle();
        later(7100);
        // With no result within 7100 ms, request 4 is completed with an error.
        assertTrue(page.getLastEvaluatedJavascript().startsWith("window.SPCATM.complete(4,{error:\"Sem resposta."));
        // Each command carries the token, the kind code, the request and the amount; deposit is
        // kind 2 and withdraw is kind 3.
        assertEquals(List.of("/spccaixa 12 2 3 50", "/spccaixa 12 3 4 10"), Engine.commands);

        atm.close();
        idle();
        // Closing sends the zero close command and clears the modal state.
        assertEquals("/spccaixa 12 0 0 0", Engine.commands.get(2));
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
