/*
 * Exercises the in-game chat bar that SAMP shows when the engine asks for the keyboard. The tests
 * cover its length limits, sending a line, history and keeping an unsent draft. The bar is found
 * by its hint text, engine callbacks are made through reflection with engineCalls, and Engine
 * records what reached the native side.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatBarTest extends GameRun {

    private EditText bar() {
        return find(game.findViewById(android.R.id.content));
    }

    /**
     * Searches depth-first from the content root. The first EditText with that hint wins, and null
     * means no such bar exists.
     */
    private static EditText find(View view) {
        if (view instanceof EditText && "Digite...".equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void theBarShowsLimitsAndSubmitsALineToTheEngineWithHistory() {
        EditText input = bar();
        // Visibility is checked on the bar's parent, the container that shows and hides, not on
        // the field itself.
        assertEquals(View.GONE, ((View) input.getParent()).getVisibility());
        engineCalls("showKeyboard");
        assertEquals(View.VISIBLE, ((View) input.getParent()).getVisibility());
        // The keyboard's action key is Send, which submits, not an Enter that adds a line.
        EditorInfo editor = new EditorInfo();
        input.onCreateInputConnection(editor);
        assertEquals(EditorInfo.IME_ACTION_SEND, editor.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));

        // Setting 144 characters and then appending one more leaves 144, so the extra character is
        // dropped.
        input.setText("a".repeat(144));
        input.append("b");
        assertEquals(144, input.length());
        input.setText("ola");
        // Each edit is forwarded to the engine as it happens, before anything is sent.
        assertTrue(Engine.events.contains("keyboardInput ola"));
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The second Send finds the field already cleared, so chat and history each hold the line
        // only once.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(List.of("ola"), Engine.chat);
        assertEquals("", input.getText().toString());
        List<String> history = ReflectionHelpers.getField(ReflectionHelpers.getField(game, "mKeyboard"), "mInputHistory");
        assertEquals(List.of("ola"), history);

        engineCalls("hideKeyboard");
        assertEquals(View.GONE, ((View) input.getParent()).getVisibility());
        assertTrue(Engine.events.contains("keyboardOffset 0"));
    }

    @Test
    public void aCommandSkipsTheByteLimitAndAnUnsentDraftComesBack() {
        engineCalls("showKeyboard");
        EditText input = bar();
        // "ã" takes two bytes in UTF-8. A command starting with "/" keeps all 100 of them even
        // though plain text is byte-limited.
        String command = "/me " + "ã".repeat(100);
        input.setText(command);
        assertEquals(command, input.getText().toString());
        // Seventy-three of these are 146 bytes. This plain text is refused whole, leaving the
        // field empty rather than trimmed.
        input.setText("ã".repeat(73));
        assertEquals("", input.getText().toString());
        input.setText("rascunho");
        engineCalls("hideKeyboard");
        // Hiding without sending keeps the draft, and it comes back when the bar is shown again.
        engineCalls("showKeyboard");
        assertEquals("rascunho", input.getText().toString());
        // A line of spaces only is not sent.
        input.setText("   ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(Engine.chat.isEmpty());
    }
}
