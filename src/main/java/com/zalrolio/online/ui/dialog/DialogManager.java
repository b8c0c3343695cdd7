/*
 * Shows the server's dialogs over the game and sends the player's answer back to the engine. The
 * styles are the server's: 0 message, 1 input, 2 list, 3 password, 4 tab list and 5 tab list with
 * a header row; list lines are split on new lines and columns on tabs. {RRGGBB} codes in the text
 * colour what follows them. The answer carries the dialog id, the button (1 first, 0 second), the
 * list item (-1 when the dialog has no list) and the text: what was typed, or the chosen row's
 * first column. An empty input is sent as it is, for the server to judge.
 */
package com.zalrolio.online.ui.dialog;

import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolio.online.R;
import com.zalrolio.online.SAMP;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds one dialog view once, adds it hidden over the activity's content, and reuses it for every
 * server dialog. show resets the state and fills either the text or the list rows; answer turns
 * the typed text or chosen row into the engine call. hideWithoutReset and showWithOldContent only
 * toggle visibility, so a dialog hidden by a pause comes back unchanged. rows and rowTexts are
 * parallel lists by list position, and selected indexes both.
 */
public class DialogManager {
    /**
     * Captures the six hex digits inside braces. It is used to colour text and also to strip the
     * codes from button labels and reply text.
     */
    private static final Pattern COLOUR = Pattern.compile("\\{([0-9A-Fa-f]{6})\\}");
    /**
     * A row shows at most four columns, so text after a fourth tab is not displayed.
     */
    private static final int[] FIELDS = {R.id.item_field1, R.id.item_field2, R.id.item_field3, R.id.item_field4};
    private static final int[] HEADERS = {R.id.dialog_field1, R.id.dialog_field2, R.id.dialog_field3, R.id.dialog_field4};

    private final SAMP activity;
    private final View root;
    private final TextView caption, text;
    private final EditText input;
    private final View listLayout, header;
    private final LinearLayout list;
    private final Button positive, negative;
    private final List<View> rows = new ArrayList<>();
    private final List<String> rowTexts = new ArrayList<>();
    /**
     * selected counts data rows only. For style 5 the header line is not counted, so the first
     * line under the header is item 0.
     */
    private int dialogId, style, selected;
    /** True from show until the player answers, kept while a pause hides the dialog. */
    public boolean isShow;

    public DialogManager(SAMP activity) {
        this.activity = activity;
        root = LayoutInflater.from(activity).inflate(R.layout.dialog, null);
        caption = root.findViewById(R.id.dialog_caption);
        text = root.findViewById(R.id.dialog_text);
        input = root.findViewById(R.id.dialog_input);
        listLayout = root.findViewById(R.id.dialog_list_layout);
        header = root.findViewById(R.id.dialog_tablist_row);
        list = root.findViewById(R.id.dialog_list);
        positive = root.findViewById(R.id.button_positive);
        negative = root.findViewById(R.id.button_negative);
        positive.setOnClickListener(v -> answer(1));
        negative.setOnClickListener(v -> answer(0));
        root.setVisibility(View.GONE);
        // Added once, in the constructor, so each DialogManager owns a single overlay that fills
        // the content area.
        activity.addContentView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void show(int id, int style, String caption, String info, String button1, String button2) {
        dialogId = id;
        this.style = style;
        // Reset so a new dialog starts on its first row, whatever the previous dialog had
        // selected.
        selected = 0;
        this.caption.setText(colour(caption));
        positive.setText(COLOUR.matcher(button1).replaceAll(""));
        String second = COLOUR.matcher(button2).replaceAll("");
        negative.setText(second);
        // A second button text that is empty, or made only of colour codes, hides that button and
        // leaves a one-button dialog.
        negative.setVisibility(second.isEmpty() ? View.GONE : View.VISIBLE);
        boolean listed = style == 2 || style == 4 || style == 5;
        text.setVisibility(listed ? View.GONE : View.VISIBLE);
        input.setVisibility(style == 1 || style == 3 ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(listed ? View.VISIBLE : View.GONE);
        // Cleared so a previous answer or password does not reappear in the next dialog.
        input.setText("");
        input.setInputType(style == 3 ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        list.removeAllViews();
        rows.clear();
        rowTexts.clear();
        header.setVisibility(View.GONE);
        if (listed) {
            // For example, style 5 with info "Name\tLevel\nAlpha\t3\nBeta\t5" gives a Name|Level
            // header and two rows, items 0 and 1, replying Alpha and Beta.
            String[] lines = info.split("\n");
            int first = 0;
            if (style == 5 && lines.length > 0) {
                fill(header, HEADERS, lines[0]);
                header.setVisibility(View.VISIBLE);
                first = 1;
            }
            for (int i = first; i < lines.length; i++) addRow(lines[i]);
            // Pre-selects the first row. With no rows, select returns at once and selected stays
            // 0.
            select(0);
        } else {
            text.setText(colour(info));
        }
        isShow = true;
        showWithOldContent();
    }

    private void addRow(String line) {
        View row = LayoutInflater.from(activity).inflate(R.layout.dialog_item, list, false);
        // Style 2 is a plain list, so its tabs become spaces and the whole line lands in the first
        // field.
        fill(row, FIELDS, style == 2 ? line.replace('\t', ' ') : line);
        int index = rows.size();
        // index is captured per row, so a click selects the position the row had when it was
        // added.
        row.setOnClickListener(v -> select(index));
        rows.add(row);
        // Taken from the raw line, so a style 2 row still replies with only the text before its
        // first tab.
        rowTexts.add(COLOUR.matcher(line.split("\t", -1)[0]).replaceAll(""));
        list.addView(row);
    }

    private void fill(View row, int[] ids, String line) {
        // The -1 limit keeps trailing empty columns, so "a\t" shows two fields, the second blank.
        String[] columns = line.split("\t", -1);
        for (int i = 0; i < ids.length; i++) {
            TextView field = row.findViewById(ids[i]);
            field.setVisibility(i < columns.length ? View.VISIBLE : View.GONE);
            field.setText(i < columns.length ? colour(columns[i]) : "");
        }
    }

    private void select(int index) {
        // Ignores positions past the last row, which covers select(0) on an empty list.
        if (index >= rows.size()) return;
        selected = index;
        for (int i = 0; i < rows.size(); i++) rows.get(i).setSelected(i == index);
    }

    private void answer(int button) {
        if (!isShow) return;
        // A list dialog whose info had no data lines counts as unlisted here, so it replies with
        // item -1 and empty text.
        boolean listed = !rows.isEmpty();
        // Input and password styles reply with the typed text; list styles reply with the selected
        // row's text; a message dialog replies with an empty string.
        String reply = style == 1 || style == 3 ? input.getText().toString() : listed ? rowTexts.get(selected) : "";
        // Cleared before hiding and sending, so a second tap that arrives before the view is gone
        // is stopped by the guard above.
        isShow = false;
        hideWithoutReset();
        // getBytes without a charset encodes the reply in the platform's default charset.
        activity.sendDialogResponse(dialogId, button, listed ? selected : -1, reply.getBytes());
    }

    public void hideWithoutReset() {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard first, so it does not stay over the game once the dialog is
        // gone.
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        root.setVisibility(View.GONE);
    }

    public void showWithOldContent() {
        root.setVisibility(View.VISIBLE);
        // Keeps the dialog above views added to the content after it.
        root.bringToFront();
    }

    /** Colours the text after each {RRGGBB} code and drops the codes; text before any code is white. */
    static CharSequence colour(String value) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Matcher matcher = COLOUR.matcher(value);
        // For example, "Hi {FF0000}red" gives "Hi " in white and "red" in 0xFFFF0000. The alpha
        // byte is forced to opaque because the code holds only RGB.
        int colour = Color.WHITE, from = 0;
        while (matcher.find()) {
            append(out, value.substring(from, matcher.start()), colour);
            colour = 0xFF000000 | Integer.parseInt(matcher.group(1), 16);
            from = matcher.end();
        }
        append(out, value.substring(from), colour);
        return out;
    }

    private static void append(SpannableStringBuilder out, String part, int colour) {
        int start = out.length();
        out.append(part);
        // Each part gets its own span over exactly the characters just appended; an empty part
        // gives a zero-length span.
        out.setSpan(new ForegroundColorSpan(colour), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
