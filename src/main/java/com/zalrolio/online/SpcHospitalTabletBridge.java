/*
 * Builds a hospital tablet state from a sequence of server messages and shows it in a WebView
 * whose requests are all answered empty. "begin" starts a snapshot with the player's own row.
 * "member", "call" and "history" messages with the same seq add rows, and "end" moves the snapshot
 * into pending, which display passes to window.hospitalSetState once the page has loaded. The page
 * reports user actions through emit, which validates them, rate-limits them and turns them into
 * "/spcc <token> hospital ..." commands. close hides the view but keeps it; only destroy removes
 * it, after which receive ignores everything.
 */
package com.zalrolio.online;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpcHospitalTabletBridge {
    interface Command { boolean send(String text); }

    interface Visibility { void set(boolean visible); }

    private final SAMP activity;
    private final Command command;
    private final Visibility visibility;
    private WebView web;
    /**
     * Snapshot being filled between begin and end; null when none is in progress or after a
     * failure.
     */
    private JSONObject assembling;
    /**
     * Last completed snapshot waiting to be shown; cleared on close.
     */
    private JSONObject pending;
    private int token;
    /**
     * seq of the snapshot being built; rows with another seq are ignored.
     */
    private int sequence;
    /**
     * Highest accepted begin seq. A begin with an equal or lower seq is dropped until reset sets
     * this back to 0.
     */
    private int lastSequence;
    /**
     * Uptime of the last accepted page action, used for the 180 ms throttle in emit.
     */
    private long lastAction;
    private boolean destroyed;
    private boolean visible;
    /**
     * Set by the first page load and never cleared, because the view is kept across close.
     */
    private boolean loaded;

    SpcHospitalTabletBridge(SAMP activity, Command command,
            Visibility visibility) {
        this.activity = activity;
        this.command = command;
        this.visibility = visibility;
    }

    // Decodes a hex-encoded UTF-8 string; returns "" for invalid input.
    private String name(String hex) {
        // Rejects null, odd-length input and more than 528 hex digits, so at most 264 bytes are
        // decoded; an 8-digit input yields 4 bytes. Malformed UTF-8 is replaced by the String
        // constructor rather than throwing.
        if (hex == null || hex.length() > 528 || (hex.length() & 1) != 0) return "";
        try {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(
                        hex.substring(i * 2, i * 2 + 2), 16);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * Works on a copy made by reparsing, so the source row is unchanged. The incoming rank is
     * shifted down by one and clamped to 0 to 3: 1 or a missing rank gives 0, and 6 gives 3. The
     * permission flags use the unshifted rank: canMedical needs 2 or more, and canManage also
     * accepts admin, which optBoolean reads after it was replaced by a boolean.
     */
    private JSONObject person(JSONObject source) throws Exception {
        JSONObject output = new JSONObject(source.toString());
        int rank = output.optInt("rank", 1);
        output.put("rank", Math.max(0, Math.min(3, rank - 1)));
        output.put("name", name(output.optString("nameHex")));
        int role = output.optInt("role");
        // The non-busy labels produced here are exactly the values emit accepts for setduty.
        output.put("duty", role == 2 ? output.optInt("busy") == 1
                ? "SAMU ocupado" : "SAMU disponível"
                : role == 1 ? "Médico" : "Fora de serviço");
        output.put("admin", output.optInt("admin") == 1);
        output.put("canManage", rank >= 2 || output.optBoolean("admin"));
        output.put("canMedical", rank >= 2);
        return output;
    }

    void receive(JSONObject message) {
        if (destroyed) return;
        try {
            String action = message.optString("op");
            // A close from the server hides the tablet without sending a close command back.
            if ("close".equals(action)) { close(false); return; }
            if ("begin".equals(action)) {
                int nextSequence = message.optInt("seq");
                if (nextSequence <= lastSequence) return;
                // While hidden, only a begin with show set to 1 opens the tablet; while visible,
                // any newer begin refreshes it.
                if (!visible && message.optInt("show") != 1) return;
                // The token is stored before it is checked; a non-positive one ends handling
                // without starting a snapshot.
                token = message.optInt("token");
                if (token <= 0) return;
                lastSequence = sequence = nextSequence;
                assembling = new JSONObject();
                assembling.put("me", person(message.getJSONObject("me")));
                assembling.put("members", new JSONArray());
                assembling.put("calls", new JSONArray());
                assembling.put("history", new JSONArray());
                visible = true;
                // Creates the WebView on first use; state is shown only after end.
                ensureWeb();
                return;
            }
            // Rows count only during an open snapshot with the current seq, so rows from an older
            // snapshot are discarded.
            if (!visible || assembling == null
                    || message.optInt("seq") != sequence) return;
            if ("member".equals(action)) {
                assembling.getJSONArray("members").put(
                        person(message.getJSONObject("row")));
            } else if ("call".equals(action)) {
                JSONObject row = message.getJSONObject("row");
                row.put("name", name(row.optString("nameHex")));
                // The location is a fixed text, not taken from the row.
                row.put("location", "Local do paciente");
                int driver = row.optInt("assigned");
                // An assigned value of 0 or less becomes JSON null, and the call is shown as
                // queued.
                row.put("assigned", driver > 0 ? driver : JSONObject.NULL);
                row.put("status", driver > 0 ? "Em atendimento" : "Na fila");
                assembling.getJSONArray("calls").put(row);
            } else if ("history".equals(action)) {
                JSONObject row = message.getJSONObject("row");
                row.put("name", name(row.optString("nameHex")));
                row.put("responsible", name(row.optString("responsibleHex")));
                assembling.getJSONArray("history").put(row);
            } else if ("end".equals(action)) {
                // The completed snapshot replaces any earlier one. It is shown now if the page has
                // loaded, otherwise by onPageFinished.
                pending = assembling;
                assembling = null;
                display();
            }
        } catch (Exception failure) {
            assembling = null;
            Toast.makeText(activity, "Não foi possível atualizar o tablet. "
                    + "Tente abrir novamente.", Toast.LENGTH_SHORT).show();
        }
    }

    private void ensureWeb() {
        if (web != null) return;
        web = new WebView(activity);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        settings.setDomStorageEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(
                WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        // The bridge itself is exposed, so emit, its only @JavascriptInterface method, is what the
        // page can call.
        web.addJavascriptInterface(this, "SpcHospitalNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Every subresource request gets an empty response, so the page works only from
                // the HTML given by SpcHospitalPage.
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return true;
            }

            // Both shouldOverrideUrlLoading variants cancel navigation, for old and new WebView
            // callers alike.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows any snapshot that completed while the page was still loading.
                loaded = true;
                display();
            }
        });
        activity.addContentView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        web.setVisibility(View.GONE);
        web.loadDataWithBaseURL("https://spc-hospital.local/",
                SpcHospitalPage.html(), "text/html", "UTF-8", null);
    }

    private void display() {
        // Called from both end and page load; whichever happens second finds every condition met
        // and shows the state.
        if (destroyed || !visible || !loaded || pending == null
                || web == null) return;
        web.evaluateJavascript("window.hospitalSetState("
                + pending.toString() + ");", null);
        web.setVisibility(View.VISIBLE);
        web.bringToFront();
        // Reports true on every display, but false only from close when the tablet was visible.
        visibility.set(true);
    }

    // Returns the value as a positive int, or -1 if missing or out of range.
    private static int positive(JSONObject source, String key) {
        // Read as a long, so values above Integer.MAX_VALUE give -1 instead of wrapping; zero,
        // negatives and missing or non-numeric values also give -1.
        long value = source.optLong(key, -1);
        return value > 0 && value <= Integer.MAX_VALUE ? (int) value : -1;
    }

    @JavascriptInterface
    public void emit(String text) {
        // The length is checked on the calling thread, before anything is posted.
        if (text == null || text.length() > 400) return;
        activity.runOnUiThread(() -> {
            if (destroyed || !visible || token <= 0) return;
            try {
                JSONObject message = new JSONObject(text);
                String action = message.optString("action");
                // close skips the throttle and notifies the server.
                if ("close".equals(action)) { close(true); return; }
                long now = SystemClock.uptimeMillis();
                // Actions within 180 ms of the last accepted one are dropped silently: after one
                // at 1000, one at 1100 is dropped and one at 1180 passes.
                if (now - lastAction < 180) return;
                lastAction = now;
                String payload;
                if ("sync".equals(action)) payload = "sync";
                else if ("ambulance".equals(action)) payload = "ambulance";
                else if ("setduty".equals(action)) {
                    int duty;
                    String value = message.optString("value");
                    // Only the three duty labels from person are accepted; anything else drops the
                    // action.
                    if ("Médico".equals(value)) duty = 1;
                    else if ("SAMU disponível".equals(value)) duty = 2;
                    else if ("Fora de serviço".equals(value)) duty = 0;
                    else return;
                    payload = "duty " + duty;
                } else if ("accept".equals(action)) {
                    int call = positive(message, "patient");
                    int driver = positive(message, "id");
                    // Call ids below 1000 are rejected, while driver ids need only be positive.
                    if (call < 1000 || driver < 1) return;
                    payload = "accept " + call + " " + driver;
                } else if ("gps".equals(action) || "finish".equals(action)
                        || "release".equals(action)) {
                    int call = positive(message, "id");
                    if (call < 1) return;
                    payload = action + " " + call;
                } else if ("manage".equals(action)) {
                    int identifier = positive(message, "id");
                    int category = message.optInt("tab", -1);
                    // A missing or null rank gives 0, and a page rank r gives r + 1, undoing
                    // person's shift; for example, 3 becomes 4.
                    int rank = message.isNull("rank") ? 0
                            : message.optInt("rank", -1) + 1;
                    if (identifier < 1000 || category < 0 || category > 3
                            || rank < 0 || rank > 4) return;
                    payload = "manage " + category + " "
                            + identifier + " " + rank;
                } else return;
                // A failed send only shows a wait message; the throttle time is already recorded.
                if (!command.send("/spcc " + token + " hospital " + payload))
                    Toast.makeText(activity,
                            "Aguarde um instante e tente novamente.",
                            Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
        });
    }

    /**
     * The close command goes out only with notify and a positive token. The view stays attached
     * but is hidden and unfocused, and the keyboard is dismissed.
     */
    private void close(boolean notify) {
        if (notify && token > 0) command.send("/spcc " + token + " hospital close");
        boolean wasVisible = visible;
        visible = false;
        assembling = null;
        pending = null;
        if (web != null) {
            web.clearFocus();
            web.setVisibility(View.GONE);
            InputMethodManager input = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null)
                input.hideSoftInputFromWindow(web.getWindowToken(), 0);
        }
        if (wasVisible) visibility.set(false);
    }

    /**
     * Consumes the back press only while the tablet is shown.
     */
    boolean onBack() {
        if (!visible) return false;
        close(true);
        return true;
    }

    void pause() { if (visible) close(true); }

    void reset() {
        close(false);
        // Clearing lastSequence lets the next begin use any positive seq.
        token = 0;
        sequence = 0;
        lastSequence = 0;
    }

    void destroy() {
        reset();
        // Set after reset, so receive and emit ignore everything from now on.
        destroyed = true;
        if (web != null) {
            web.removeJavascriptInterface("SpcHospitalNative");
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
    }
}
