/*
 * Drives the RG card through bridge messages and checks the resulting commands and page calls.
 * Viewing asks for the photo by offset until the announced size is reached, ignores chunks with
 * another nonce, and cancels on a gap or on close. Capture takes a photo and checks the signature.
 * It then sends the photo in parts, one per ack, commits when the last ack arrives, and cancels if
 * no answer follows.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The RG card: viewing with the photo in chunks, and capture, signature and upload in chunks. */
@RunWith(RobolectricTestRunner.class)
public class SpcRgBridgeTest extends GameRun {
    /**
     * Shared card fields: token 3 becomes the request number in every command, name and city are
     * hex strings, birth is year-month-day and gender is a code.
     */
    private static final String CARD = "\"token\":3,\"name\":\"416e6120536f757a61\",\"id\":1001,\"passport\":\"AB123\","
            + "\"city\":\"53616e746f73\",\"birth\":\"1990-05-01\",\"gender\":2";

    /**
     * Depth-first search that returns the first view of that class, matching its text too when
     * text is non-null. The cast to TextView assumes a text is only given for TextView kinds.
     */
    private <T extends View> T find(View view, Class<T> kind, String text) {
        if (kind.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) return kind.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, text);
                if (found != null) return found;
            }
        return null;
    }

    private <T extends View> T find(Class<T> kind, String text) {
        return find(game.findViewById(android.R.id.content), kind, text);
    }

    @Test
    public void viewGetsThePhotoInChunksThenShowsTheCard() {
        // The view request announces a 150-character photo, so the bridge asks for offset 0 first.
        message("[SPC_RG]", "{\"type\":\"view\",\"nonce\":44,\"size\":150," + CARD + "}");
        // Nonce 43 is not the open request, so this chunk adds nothing and no get follows.
        message("[SPC_RG]", "{\"type\":\"photo\",\"nonce\":43,\"offset\":0,\"data\":\"" + "A".repeat(100) + "\"}");
        message("[SPC_RG]", "{\"type\":\"photo\",\"nonce\":44,\"offset\":0,\"data\":\"" + "A".repeat(100) + "\"}");
        // 100 + 50 reaches the size of 150, so no further get goes out and the card is ready.
        message("[SPC_RG]", "{\"type\":\"photo\",\"nonce\":44,\"offset\":100,\"data\":\"" + "B".repeat(50) + "\"}");
        WebView web = find(WebView.class, null);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "https://spc-rg.local/");
        String card = page.getLastEvaluatedJavascript();
        // The date comes out day/month/year and gender 2 as its label. The photo is both chunks
        // joined in order behind a JPEG data URI, with slashes escaped by the JSON encoding.
        assertTrue(card, card.contains("window.atualizarRG({\"nome\":\"Ana Souza\",\"assinatura\":\"Ana Souza\"")
                && card.contains("\"nascimento\":\"01\\/05\\/1990\"") && card.contains("\"sexo\":\"FEMININO \\/ F\"")
                && card.contains("\"foto\":\"data:image\\/jpeg;base64," + "A".repeat(100) + "B".repeat(50) + "\""));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Closing the card cancels request 44.
        find(Button.class, "Fechar").performClick();

        message("[SPC_RG]", "{\"type\":\"view\",\"nonce\":45,\"size\":150," + CARD + "}");
        // Offset 10 is not the 0 the bridge asked for, so the request is cancelled.
        message("[SPC_RG]", "{\"type\":\"photo\",\"nonce\":45,\"offset\":10,\"data\":\"AAAA\"}");
        assertEquals(List.of("/spcc 3 rg 44 get 0", "/spcc 3 rg 44 get 100", "/spcc 3 rg 44 cancel",
                "/spcc 3 rg 45 get 0", "/spcc 3 rg 45 cancel"), Engine.commands);
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }

    @Test
    public void captureIsSignedThenUploadedInChunksAndTimesOut() {
        // Capture carries the card but no size, since the photo is taken on the device.
        message("[SPC_RG]", "{\"type\":\"capture\",\"nonce\":46," + CARD + "}");
        // Lets the capture screen's delayed set-up run before its button is looked up.
        later(700);
        find(Button.class, "Tirar foto").performClick();
        idle();
        Button emit = find(Button.class, "Emitir RG");
        // The signature field is searched only under the emit button's grandparent, so another
        // EditText on screen is not picked.
        EditText signature = find((View) emit.getParent().getParent(), EditText.class, null);
        signature.setText("Ana");
        emit.performClick();
        // Part of the name is refused without any command.
        assertEquals(List.of(), Engine.commands);
        // The full name with different case and surrounding spaces is accepted.
        signature.setText(" ana souza ");
        emit.performClick();
        String begin = Engine.commands.get(0);
        assertTrue(begin, begin.startsWith("/spcc 3 rg 46 begin "));
        // 20 is the length of the "/spcc 3 rg 46 begin " prefix, so the rest is the photo's size.
        int size = Integer.parseInt(begin.substring(20));
        StringBuilder photo = new StringBuilder();
        // Each ack at the current offset makes the bridge send the part starting there. Commands
        // index i runs from 1 because 0 is begin, and the offset advances by the characters
        // received.
        for (int offset = 0, i = 1; offset < size; offset = photo.length(), i++) {
            message("[SPC_RG]", "{\"type\":\"ack\",\"nonce\":46,\"offset\":" + offset + "}");
            String part = Engine.commands.get(i);
            assertTrue(part, part.startsWith("/spcc 3 rg 46 part " + offset + " "));
            photo.append(part.substring(part.lastIndexOf(' ') + 1));
        }
        // The joined parts must be base64 text only.
        assertTrue(photo.toString().matches("[A-Za-z0-9+/=]+"));
        // An ack at the full size has no part left to send, so the bridge commits.
        message("[SPC_RG]", "{\"type\":\"ack\",\"nonce\":46,\"offset\":" + size + "}");
        assertEquals("/spcc 3 rg 46 commit", Engine.commands.get(Engine.commands.size() - 1));
        // No answer comes within 25 s of the commit, so the request is cancelled and the modal
        // closed.
        later(25000);
        assertEquals("/spcc 3 rg 46 cancel", Engine.commands.get(Engine.commands.size() - 1));
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
