/*
 * Shows the ban screen that a "[SPC_BAN]" message opens: a full-screen view that takes every
 * touch, with the reason and the staff member (hex-encoded UTF-8, as the staff tablet's ban
 * rows), the end date (epoch seconds, 0 for a permanent ban) and a way back to the launcher.
 */
package com.zalrolio.online;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * screen is non-null exactly while a ban view is attached, and active() reports that state.
 */
final class SpcBanBridge {
    private final SAMP activity;
    private FrameLayout screen;

    SpcBanBridge(SAMP activity) {
        this.activity = activity;
    }

    boolean active() {
        return screen != null;
    }

    void receive(JSONObject payload) {
        // Any earlier ban view is removed first, so a second message replaces it instead of
        // stacking another.
        reset();
        // A missing key gives "" through optString, which decodes to "", leaving the reason blank.
        StringBuilder text = new StringBuilder("Motivo: ").append(decode(payload.optString("reasonHex")));
        String admin = decode(payload.optString("adminHex"));
        // The staff line is left out when the field is missing or does not decode.
        if (!admin.isEmpty()) text.append("\nAplicado por: ").append(admin);
        long until = payload.optLong("until");
        // Epoch seconds are multiplied by 1000 for Date. A value of 0, a missing field or a
        // negative value all show as permanent.
        text.append("\nDuração: ").append(until > 0
                ? "até " + DateFormat.getDateTimeInstance().format(new Date(until * 1000L)) : "permanente");

        screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.BLACK);
        // Being clickable makes the frame consume every touch, so nothing underneath receives
        // input.
        screen.setClickable(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(label("VOCÊ ESTÁ BANIDO", 22, 0xFFFF555B));
        content.addView(label(text.toString(), 15, Color.WHITE));
        TextView back = label("VOLTAR AO INÍCIO", 15, 0xFFBB77FF);
        back.setOnClickListener(v -> activity.goToLauncher());
        content.addView(back);
        screen.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        activity.addContentView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the ban view above content views added earlier.
        screen.bringToFront();
    }

    void reset() {
        if (screen == null) return;
        if (screen.getParent() instanceof ViewGroup) ((ViewGroup) screen.getParent()).removeView(screen);
        screen = null;
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // 16 dp of padding, converted to pixels with the screen density.
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** Hex of UTF-8 bytes to text; anything malformed gives an empty text. */
    private static String decode(String hex) {
        // The 528-character cap allows at most 264 bytes. An odd length is rejected because each
        // byte takes two hex digits; for example, "abc" gives "".
        if (hex.length() > 528 || (hex.length() & 1) != 0) return "";
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
