/*
 * Sends typed server messages to the game activity and checks what each one does. A feed message
 * shows a timed card, and a ban message shows a screen that takes over input. Identity, uniform
 * and look messages reach the engine only when they are well formed. One helper hex-encodes UTF-8
 * text the way the messages carry it; the other flattens all text of a view tree so a single
 * contains check can be made.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typed server messages that show a card, the ban screen, or go on to the engine. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends GameRun {

    private ViewGroup content() { return game.findViewById(android.R.id.content); }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        // Writes two lowercase hex digits per UTF-8 byte. b & 0xff maps negative bytes into 0 to
        // 255, so byte -61 becomes 195 and is written c3.
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static String texts(View view) {
        // Each TextView's text ends with a newline, so texts from sibling views can be matched as
        // consecutive lines.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        if (!(view instanceof ViewGroup)) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test
    public void feedShowsItsCardUntilItsTimeRunsOut() {
        int before = content().getChildCount();
        send("[SPC_FEED]", "Veículo salvo com sucesso");
        // The card is added as one more child of the content view.
        assertEquals(before + 1, content().getChildCount());
        send("[SPC_FEED]", "Saldo insuficiente");
        // A second feed replaces the first card instead of stacking on top of it.
        assertEquals("a new card replaces the old one", before + 1, content().getChildCount());
        // After 3600 ms the card is gone. The dialog view was never used to show it.
        later(3600);
        assertEquals(before, content().getChildCount());
        assertEquals(View.GONE, game.findViewById(R.id.dialog).getVisibility());
    }

    @Test
    public void banShowsTheBanScreenAndHoldsInput() {
        // An until value of 0 is shown as a permanent ban.
        message("[SPC_BAN]", "{\"reasonHex\":\"" + hex("Uso de programa ilegal") + "\",\"adminHex\":\"" + hex("João") + "\",\"until\":0}");
        // The ban screen is the topmost child of the content view.
        View screen = content().getChildAt(content().getChildCount() - 1);
        String shown = texts(screen);
        assertTrue(shown, shown.contains("Motivo: Uso de programa ilegal\nAplicado por: João\nDuração: permanente"));
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));
        assertEquals(View.INVISIBLE, ((View) game.findViewById(R.id.loadingBackground).getParent()).getVisibility());

        // While the ban screen is up, back, identity and feed do nothing, and the ban screen stays
        // on top.
        game.onBackPressed();
        message("[SPC_ID]", "12 3 " + hex("Santos"));
        message("[SPC_FEED]", "Olá");
        assertFalse(Engine.events.contains("back"));
        assertFalse(Engine.events.stream().anyMatch(e -> e.startsWith("identity")));
        assertEquals(screen, content().getChildAt(content().getChildCount() - 1));
    }

    @Test
    public void identityUniformAndLookReachTheEngineAndMalformedOnesDoNot() {
        message("[SPC_ID]", "12 3 " + hex("São Paulo"));
        message("[SPC_UNIFORM]", "1 2 280 0");
        message("[SPC_LOOK]", "5 1 3 Bone azul");
        // The malformed cases follow: hex with an odd digit count, a non-numeric field, non-hex
        // digits, a 131-byte name, too few fields, and non-numeric numbers.
        message("[SPC_ID]", "12 3 " + hex("São Paulo").substring(1));
        message("[SPC_ID]", "12 x " + hex("Rio"));
        message("[SPC_ID]", "12 3 zz");
        message("[SPC_ID]", "12 3 " + "41".repeat(131));
        message("[SPC_UNIFORM]", "1 2 280");
        message("[SPC_UNIFORM]", "1 2 ab 0");
        message("[SPC_LOOK]", "5 1 três Boné");
        message("[SPC_LOOK]", "5 1");
        List<String> sent = Engine.events.stream()
                .filter(e -> e.startsWith("identity") || e.startsWith("uniform") || e.startsWith("look"))
                .collect(Collectors.toList());
        // Only the three well-formed messages reach the engine, and the identity arrives with its
        // name decoded from hex.
        assertEquals(List.of("identity 12 3 São Paulo", "uniform 1 2 280 0", "look 5 1 3 Bone azul"), sent);
        assertEquals(View.GONE, game.findViewById(R.id.dialog).getVisibility());
    }
}
