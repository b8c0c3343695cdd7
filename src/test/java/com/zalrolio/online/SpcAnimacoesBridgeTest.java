/*
 * Opens the animations panel through the radial menu and checks how an animation starts and ends.
 * An animation can end by its own timer, by the stop button, by a server move message or by the
 * page. The panel helper finds the page WebView and the stop button on the first opening and
 * confirms the page; later openings reuse them. Each play and stop shows up as an /spcmove
 * command, and encerrada with the token tells the page when an animation ended.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The animations panel opened from the radial menu, with the rules of the sealed emotes.json. */
@RunWith(RobolectricTestRunner.class)
public class SpcAnimacoesBridgeTest extends GameRun {
    /**
     * Found on the first call of panel and kept for the rest of the test.
     */
    private WebView web;
    private Button stop;

    /** The radial menu's "animacoes"; the first time, the page loads and is confirmed. */
    private void panel() {
        // Reads the activity's private character bridge by reflection in order to open the radial
        // menu.
        SpcCharacterBridge characters = ReflectionHelpers.getField(game, "mCharacters");
        characters.openRadial();
        idle();
        // The radial menu is the topmost WebView. Selecting animacoes through its RadialNative
        // interface opens the panel.
        ViewGroup content = game.findViewById(android.R.id.content);
        ((SpcRadialBridge) shadowOf((WebView) content.getChildAt(content.getChildCount() - 1))
                .getJavascriptInterface("RadialNative")).select("animacoes");
        idle();
        // Later calls only reopen the panel; finding and confirming the page happens once.
        if (web != null) return;
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // The page is the WebView that exposes SPCAnimacoes, and any Button child is taken as
            // the stop button.
            if (child instanceof WebView && shadowOf((WebView) child).getJavascriptInterface("SPCAnimacoes") != null) web = (WebView) child;
            if (child instanceof Button) stop = (Button) child;
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://spc-anim.invalid/index.html?game=1");
        // On page load the bridge checks that the page's panel object exists, and answering true
        // confirms it.
        assertEquals("typeof window.painelAnimacoes==='object'", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }

    /**
     * Posts a JSON message to the SPCAnimacoes interface as the page would, with the id placed
     * into the JSON unescaped.
     */
    private void post(String action, String id, int token) {
        ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("SPCAnimacoes"), "postMessage",
                ClassParameter.from(String.class, "{\"action\":\"" + action + "\",\"id\":\"" + id + "\",\"token\":" + token + "}"));
        idle();
    }

    private String script() { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test
    public void playsUntilItsTimerTheStopButtonThePageOrTheEngineEndsIt() {
        spawn();
        Engine.commands.clear();
        panel();
        // After confirmation, opening shows the panel with abrir(true) and sets the modal state.
        assertEquals("window.painelAnimacoes.abrir(true)", script());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));
        // voar is refused. Token 3 is ended at once, a toast is shown, the panel hides, and no
        // command is sent.
        post("play", "voar", 3);
        assertEquals("window.painelAnimacoes.encerrada(3)", script());
        assertEquals("Animação indisponível.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, web.getVisibility());

        panel();
        post("play", "acenar", 5);
        // Starting a play clears the modal state.
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
        // acenar ends by itself within 4200 ms, and its stop /spcmove 0 5 is sent.
        later(4200);
        assertEquals("window.painelAnimacoes.encerrada(5)", script());

        panel();
        post("play", "sentar", 6);
        // sentar is still playing after 5000 ms, so the stop button shows. The button follows
        // Engine.hudVisible, and each change is checked after 200 ms.
        later(5000);
        assertEquals(View.VISIBLE, stop.getVisibility());
        Engine.hudVisible = false;
        later(200);
        assertEquals(View.GONE, stop.getVisibility());
        Engine.hudVisible = true;
        later(200);
        stop.performClick();

        panel();
        post("play", "dancar", 7);
        // A move message carrying the playing token 7 ends the animation, and no /spcmove 0 7 is
        // sent for it.
        message("[SPC_MOVE]", "7");
        assertEquals("window.painelAnimacoes.encerrada(7)", script());
        assertEquals(View.GONE, stop.getVisibility());
        panel();
        post("play", "deitar", 8);
        // A stop posted by the page ends token 8 and sends /spcmove 0 8.
        post("stop", "", 8);
        assertEquals("window.painelAnimacoes.encerrada(8)", script());
        // The first number in each command is the animation's code, with 0 for a stop; the second
        // is its token.
        assertEquals(List.of("/spcmove 1 5", "/spcmove 0 5", "/spcmove 5 6", "/spcmove 0 6", "/spcmove 7 7",
                "/spcmove 6 8", "/spcmove 0 8"), Engine.commands);
    }
}
