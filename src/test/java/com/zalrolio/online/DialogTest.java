/*
 * Opens server dialogs through SAMP.showDialog in each style, then checks both what is shown and
 * the answer reported to the engine. Each answer is recorded in Engine.dialogs as: id, button (1
 * positive, 0 negative), list index (-1 when there is no list), and text, in the order answered.
 * Pausing hides an unanswered dialog and resuming shows it again. {RRGGBB} codes become colour
 * spans and are removed from the visible text.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogTest extends GameRun {

    private View view(int id) { return game.findViewById(id); }

    /**
     * The looper is idled after the click, so posted work such as hiding the dialog has run before
     * the next check.
     */
    private void press(int button) {
        view(button).performClick();
        idle();
    }

    /**
     * Rows are the list layout's direct children, in order. Picking a row sends nothing until a
     * button is pressed.
     */
    private void pick(int row) {
        ((LinearLayout) view(R.id.dialog_list)).getChildAt(row).performClick();
    }

    @Test
    public void eachStyleShowsAndItsAnswerReachesTheEngine() {
        dialog(1, 0, "Aviso", "Bem-vindo", "OK", "");
        assertEquals(View.VISIBLE, view(R.id.dialog).getVisibility());
        // An empty second button label hides the negative button.
        assertEquals(View.GONE, view(R.id.button_negative).getVisibility());
        press(R.id.button_positive);
        assertEquals(View.GONE, view(R.id.dialog).getVisibility());

        dialog(2, 1, "Nome", "Digite seu nome", "Enviar", "Sair");
        ((EditText) view(R.id.dialog_input)).setText("Ana Souza");
        press(R.id.button_positive);

        dialog(3, 3, "Senha", "Digite a senha", "Entrar", "Sair");
        // Style 3 makes the input a password field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) view(R.id.dialog_input)).getInputType());
        press(R.id.button_positive);

        // Each line of the info text becomes a row. Picking row 1 answers with index 1 and that
        // row's text, "Moto".
        dialog(4, 2, "Lista", "Carro\nMoto\nBarco", "Escolher", "Voltar");
        pick(1);
        press(R.id.button_positive);

        dialog(5, 4, "Loja", "Pão\t$2\nLeite\t$5", "Comprar", "Voltar");
        // The negative button still reports the selected row. The first row starts selected,
        // giving index 0 and "Pão", the text before the tab.
        press(R.id.button_negative);

        // In style 5 the first line is a header that fills the header fields, so only the two
        // lines below become rows.
        dialog(6, 5, "Tabela", "Item\tPreço\nPão\t$2\nLeite\t$5", "Comprar", "Voltar");
        assertEquals("Preço", ((TextView) view(R.id.dialog_field2)).getText().toString());
        assertEquals(2, ((LinearLayout) view(R.id.dialog_list)).getChildCount());
        pick(1);
        press(R.id.button_positive);

        assertEquals(List.of("1 1 -1 ", "2 1 -1 Ana Souza", "3 1 -1 ", "4 1 1 Moto", "5 0 0 Pão", "6 1 1 Leite"), Engine.dialogs);
    }

    @Test
    public void pauseHidesTheDialogAndResumeShowsItAgainUntilAnswered() {
        dialog(7, 1, "Nome", "Digite", "OK", "");
        ((EditText) view(R.id.dialog_input)).setText("abc");
        // The text typed before the pause survives the pause and resume, and it is sent once the
        // dialog is answered.
        game.setPauseState(true);
        idle();
        assertEquals(View.GONE, view(R.id.dialog).getVisibility());
        game.setPauseState(false);
        idle();
        assertEquals(View.VISIBLE, view(R.id.dialog).getVisibility());
        press(R.id.button_positive);
        // Once answered, the dialog no longer comes back after a pause and resume.
        game.setPauseState(true);
        game.setPauseState(false);
        idle();
        assertEquals(View.GONE, view(R.id.dialog).getVisibility());
        assertEquals(List.of("7 1 -1 abc"), Engine.dialogs);
    }

    @Test
    public void colourCodesColourTheTextAfterThemAndLeaveNoTrace() {
        dialog(8, 4, "{FFFF00}Loja", "{00FF00}Pão\t{FF0000}$2", "{FFFFFF}OK", "");
        TextView caption = (TextView) view(R.id.dialog_caption);
        assertEquals("Loja", caption.getText().toString());
        assertEquals("OK", ((TextView) view(R.id.button_positive)).getText().toString());
        LinearLayout row = (LinearLayout) ((LinearLayout) view(R.id.dialog_list)).getChildAt(0);
        // The first row of a new list starts selected.
        assertTrue(row.isSelected());
        Spanned price = (Spanned) ((TextView) row.findViewById(R.id.item_field2)).getText();
        assertEquals("$2", price.toString());
        // A code colours the text after it. The red code before "$2" covers both characters and is
        // stripped from the text.
        assertEquals(0xFFFF0000, price.getSpans(0, 2, ForegroundColorSpan.class)[0].getForegroundColor());
        dialog(9, 0, "Info", "branco {00FF00}verde", "OK", "");
        Spanned text = (Spanned) ((TextView) view(R.id.dialog_text)).getText();
        assertEquals("branco verde", text.toString());
        // Text before the first code gets a white span. Index 8, inside "verde", carries the green
        // one.
        assertEquals(0xFFFFFFFF, text.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFF00FF00, text.getSpans(8, 9, ForegroundColorSpan.class)[0].getForegroundColor());
        press(R.id.button_positive);
        assertEquals(List.of("9 1 -1 "), Engine.dialogs);
    }
}
