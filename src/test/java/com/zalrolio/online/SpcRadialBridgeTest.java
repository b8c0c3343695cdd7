/*
 * Opens the radial menu through the character bridge and drives its RadialNative interface. Most
 * options close the menu and send a command. The help page reports staff status and sends a
 * cleaned help request. The report page sends numbered reports and waits for a result or a
 * timeout. open() reassigns the web and menu fields each time, so every check reads the latest
 * menu.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The radial menu the engine opens, its options, the help request and the report. */
@RunWith(RobolectricTestRunner.class)
public class SpcRadialBridgeTest extends GameRun {
    private WebView web;
    private SpcRadialBridge menu;

    private void open() {
        SpcCharacterBridge characters = ReflectionHelpers.getField(game, "mCharacters");
        characters.openRadial();
        // Opening posts its work, so the looper is idled before the top view is read.
        idle();
        web = topView();
        menu = (SpcRadialBridge) shadowOf(web).getJavascriptInterface("RadialNative");
    }

    private String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test
    public void eachOptionClosesTheMenuAndSendsItsCommand() {
        spawn();
        open();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("RadialNative.select('inventario')"));
        menu.select("voar");
        // An option with no command shows a toast and leaves the menu open.
        assertEquals("Opção ainda indisponível", ShadowToast.getTextOfLatestToast());
        assertTrue(web.getParent() != null);
        Engine.commands.clear();
        Engine.modal.clear();
        for (String option : new String[]{"inventario", "celular", "identidade", "tablet", "missoes"}) {
            open();
            menu.select(option);
            idle();
            assertNull(web.getParent());
        }
        assertEquals(List.of("/inventario", "/spcphoneopen", "/rg", "/tablet", "/spcmissions"), Engine.commands);
        // Nine entries for five passes: the first pass reopens the menu still showing from the
        // voar step and records only its close, and each of the others adds true, then false.
        assertEquals(List.of(false, true, false, true, false, true, false, true, false), Engine.modal);
    }

    @Test
    public void helpShowsTheStaffStatusAndSendsTheCleanedRequest() {
        spawn();
        open();
        menu.select("ajuda");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://spc-radial.local/ajuda/", page.baseUrl);
        menu.requestHelpStatus();
        message("[SPC_CHAR]", "{\"type\":\"radial_help\",\"id\":2,\"online\":5,\"pending\":1}");
        // A pending count of 1 is rendered as true.
        assertEquals("window.renderHelpStatus(2,5,true)", script());
        Engine.commands.clear();

        menu.help("x".repeat(101));
        // A 101-character request is refused and the page is asked to retry, with no command sent.
        assertEquals("window.retryHelp()", script());
        menu.help("Preso na parede, ação!");
        // Accents are stripped, so ação becomes acao, and the menu closes after sending.
        assertEquals(List.of("/ajudaadm Preso na parede, acao!"), Engine.commands);
        assertNull(web.getParent());
    }

    @Test
    public void aReportWaitsForItsResultOrTimesOut() {
        spawn();
        open();
        menu.select("reportar");
        Engine.commands.clear();
        menu.report("999", "Atropelou todos");
        // An unknown ID is answered on the page and no command is sent.
        assertTrue(script(), script().startsWith("window.reportResult(false,\"Confira o ID fixo"));
        menu.report("1234", "Atropelou todos");
        // While report 1 waits for its result, a second report sends nothing.
        menu.report("1234", "De novo");
        message("[SPC_CHAR]", "{\"type\":\"radial_report\",\"request\":1,\"ok\":1,\"message\":\"Den\\u00fancia enviada\"}");
        assertEquals("window.reportResult(true,\"Denúncia enviada\")", script());

        menu.report("1234", "De novo");
        // After 8.1 s without an answer the page gets the timeout message, and the late result for
        // request 2 does not turn it into success.
        later(8100);
        assertTrue(script(), script().startsWith("window.reportResult(false,\"O servidor ainda"));
        message("[SPC_CHAR]", "{\"type\":\"radial_report\",\"request\":2,\"ok\":1,\"message\":\"tarde\"}");
        assertTrue(script().startsWith("window.reportResult(false"));
        // Reports are numbered 1 and 2 in send order.
        assertEquals(List.of("/spcreport 1 1234 Atropelou todos", "/spcreport 2 1234 De novo"), Engine.commands);
    }
}
