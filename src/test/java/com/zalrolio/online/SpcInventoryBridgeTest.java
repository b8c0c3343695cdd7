/*
 * Feeds the inventory bridge the server's space-separated state lines and checks that a complete
 * one opens a modal WebView whose state call lists slots as JSON objects or null. It then
 * exercises the page's interface. Item pictures come back as PNG data URLs, and plain commands
 * gain a leading slash. A command with more text after a semicolon is dropped. Giving an item goes
 * through an amount dialog whose confirm sends the give command, and back removes the page and
 * clears the modal flag.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The backpack: the server's state line, item pictures, the page's commands and the give dialog. */
@RunWith(RobolectricTestRunner.class)
public class SpcInventoryBridgeTest extends GameRun {

    @Test
    public void stateOpensThePanelAndThePageMovesUsesAndGivesItems() {
        spawn();
        ViewGroup content = game.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // A line this short opens nothing: the child count stays as it was.
        message("[SPC_INV]", "state 1 5 3");
        assertEquals(views, content.getChildCount());

        StringBuilder line = new StringBuilder("state 1 5 15 13 1");
        // Slots 2 to 29 are empty pairs, so with the two written out the line holds thirty slot
        // pairs before its trailing section.
        for (int slot = 2; slot < 30; slot++) line.append(" 0 0");
        line.append(" 1 3 2 weapons 2 124 1 3 216 500 -1 24 7");
        message("[SPC_INV]", line.toString());
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Boolean.TRUE, Engine.modal.get(Engine.modal.size() - 1));
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://spc-inventory.local/");
        String state = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(state, state.startsWith("window.state([{\"id\":5,\"q\":15,\"g\":0},null,{\"id\":124,\"q\":1,\"g\":0},"
                + "{\"id\":216,\"q\":500,\"g\":0},null,"));
        // The line's final two numbers, 24 and 7, come out as the two arguments after the slot
        // array.
        assertTrue(state, state.contains(",{\"id\":3,\"q\":2,\"g\":1},null,") && state.endsWith("],24,7);"));

        SpcInventoryBridge inventory = (SpcInventoryBridge) shadowOf(web).getJavascriptInterface("InvNative");
        String picture = inventory.image(124);
        assertTrue(picture.startsWith("data:image/png;base64,"));
        // Pictures differ per item id, so 124 and 101 give different data URLs.
        assertNotEquals(picture, inventory.image(101));
        // An ordinary item's picture is the engine's RGBA pixels, repacked as they came.
        String item = inventory.image(119);
        byte[] png = Base64.decode(item.substring(item.indexOf(',') + 1), Base64.DEFAULT);
        byte[] rgba = Engine.Inventory.nativePixels(119);
        // Byte offset of pixel (64, 64) in a 128-pixel-wide RGBA buffer: (64 × 128 + 64) × 4 =
        // 33024.
        int center = (64 * 128 + 64) * 4;
        // Color.argb takes alpha first, so the fourth byte leads, and each byte is masked with 255
        // because Java bytes are signed.
        assertEquals(Color.argb(rgba[center + 3] & 255, rgba[center] & 255, rgba[center + 1] & 255, rgba[center + 2] & 255),
                BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(64, 64));

        Engine.commands.clear();
        inventory.command("spcinvmover 0 4");
        inventory.command("spcinvusar 4");
        // Text chained after a semicolon makes the whole command be refused, so it is missing from
        // the expected list.
        inventory.command("spcinvdrop 4 1; /kick 1000");
        // Giving with 11 opens no dialog and sends nothing; giving with 3 asks for an amount, and
        // 1234 becomes the last number of the command.
        inventory.give(0, 11);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        inventory.give(0, 3);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("/spcinvmover 0 4", "/spcinvusar 4", "/spcinvdar 0 3 1234"), Engine.commands);

        game.onBackPressed();
        assertNull(web.getParent());
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));
    }
}
