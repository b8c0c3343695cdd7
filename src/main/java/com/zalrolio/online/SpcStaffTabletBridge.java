/*
 * Runs a WebView staff panel that is fed by JSON messages and sends the panel's actions back out
 * as command lines. receive handles messages in order: a "begin" with a newer seq starts a
 * snapshot (me, players, tickets), rows with the same seq are added to it, and "end" promotes it
 * to pending. display shows pending once the page has loaded. The page calls emit through the
 * SpcStaffNative interface; emit switches to the UI thread, throttles, checks level and rank
 * against pending, and sends the lines from SpcStaffCommands.packets through command. close, reset
 * and destroy clear state in increasing depth, and visibility is told whenever the panel appears
 * or hides.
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpcStaffTabletBridge {
    private final SAMP activity;
    private final SpcHospitalTabletBridge.Command command;
    private final SpcHospitalTabletBridge.Visibility visibility;
    private WebView web;
    /**
     * The snapshot being built between begin and end. It is null at other times and after a failed
     * message.
     */
    private JSONObject assembling;
    /**
     * The last completed snapshot. display shows it, and emit reads its "me" entry for level and
     * rank checks.
     */
    private JSONObject pending;
    /**
     * Comes from the latest accepted begin and prefixes every outgoing command; 0 means no
     * session.
     */
    private int token;
    private int sequence;
    /**
     * The highest seq accepted so far, so an old or repeated begin is ignored. sequence is the seq
     * that incoming rows must match.
     */
    private int lastSequence;
    private int request;
    private long lastAction;
    private boolean loaded;
    private boolean visible;
    private boolean destroyed;

    SpcStaffTabletBridge(SAMP activity, SpcHospitalTabletBridge.Command command,
                         SpcHospitalTabletBridge.Visibility visibility) {
        this.activity = activity;
        this.command = command;
        this.visibility = visibility;
    }

    /**
     * Messages after destroy are ignored. A close from this side sends nothing back, because
     * close(false) skips the notify.
     */
    void receive(JSONObject message) {
        if (destroyed) {
            return;
        }
        try {
            String operation = message.optString("op");
            if ("close".equals(operation)) {
                close(false);
                return;
            }
            if ("ban_info".equals(operation)) {
                // Ignored unless the panel is showing and the page is loaded, since the script
                // function is only called on a loaded page.
                if (!visible || web == null || !loaded) {
                    return;
                }
                JSONObject row = message.getJSONObject("row");
                // The hex fields are decoded into plain strings first. JSONObject.toString yields
                // a valid JavaScript object literal for the call.
                row.put("reason", decode(row.optString("reasonHex")));
                row.put("ip", decode(row.optString("ipHex")));
                web.evaluateJavascript("window.staffBanInfo(" + row.toString() + ");", null);
                return;
            }
            if ("ticket_result".equals(operation)) {
                if (!visible || web == null || !loaded) {
                    return;
                }
                web.evaluateJavascript("window.staffTicketResult(" + message.toString() + ");", null);
                return;
            }
            if ("begin".equals(operation)) {
                int newSequence = message.optInt("seq");
                int newToken = message.optInt("token");
                // optInt returns 0 for a missing field. While hidden, only a begin with show = 1
                // opens the panel; while visible, any newer begin refreshes it.
                if (newSequence <= lastSequence || newToken <= 0
                        || (!visible && message.optInt("show") != 1)) {
                    return;
                }
                token = newToken;
                sequence = newSequence;
                lastSequence = newSequence;
                // A new begin drops any partial snapshot, while the pending one stays on screen
                // until the next end.
                assembling = new JSONObject();
                assembling.put("me", person(message.getJSONObject("me")));
                assembling.put("players", new JSONArray());
                assembling.put("tickets", new JSONArray());
                visible = true;
                ensureWeb();
                return;
            }
            // Rows whose seq differs from the current one are dropped, so rows left over from a
            // superseded begin never mix in.
            if (!visible || assembling == null || message.optInt("seq") != sequence) {
                return;
            }
            if ("player".equals(operation)) {
                assembling.getJSONArray("players").put(person(message.getJSONObject("row")));
            } else if ("ticket".equals(operation)) {
                JSONObject row = person(message.getJSONObject("row"));
                byte[] bytes = unhex(row.optString("textHex"));
                String utf8 = new String(bytes, StandardCharsets.UTF_8);
                // Fall back to windows-1252 when the bytes are not valid UTF-8.
                row.put("text", utf8.indexOf('\uFFFD') >= 0 ? new String(bytes, Charset.forName("windows-1252")) : utf8);
                assembling.getJSONArray("tickets").put(row);
            } else if ("end".equals(operation)) {
                // If the page has not finished loading, display returns early and onPageFinished
                // shows the snapshot later.
                pending = assembling;
                assembling = null;
                display();
            }
        } catch (Exception exception) {
            // Any malformed message drops the partial snapshot. pending is kept and only a toast
            // is shown.
            assembling = null;
            Toast.makeText(activity, "Não foi possível atualizar o tablet staff. Abra novamente.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void emit(String input) {
        if (input == null || input.length() > 900) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (destroyed || !visible || token <= 0) return;
            try {
                JSONObject payload = new JSONObject(input);
                String action = payload.optString("action");
                // close is exempt from the throttle and tells the server.
                if ("close".equals(action)) { close(true); return; }
                long now = SystemClock.uptimeMillis();
                // A click 200 ms after the last accepted action is dropped without updating
                // lastAction, so the 350 ms window still counts from the earlier action.
                if (now - lastAction < 350) return;
                lastAction = now;
                if ("sync".equals(action)) {
                    command.send("/spcc " + token + " staff sync");
                    return;
                }
                if (!"apply".equals(action)) return;
                String kind = payload.optString("kind");
                // Uses the level in the last completed snapshot. An unknown kind maps to 99 and
                // stops here.
                if (pending == null || pending.getJSONObject("me").optInt("level") < SpcStaffCommands.minimum(kind)) return;
                if (payload.has("text") && !(payload.get("text") instanceof String)) return;
                // A missing field becomes 0. The page's "extra" field supplies value2.
                long target = whole(payload, "target"), value = whole(payload, "value"), value2 = whole(payload, "extra");
                if ("revive_self".equals(kind) && target != pending.getJSONObject("me").optLong("id")) return;
                boolean rcon = pending.getJSONObject("me").optInt("rcon") == 1;
                // set_slots, and set_leader with value 2, also need rcon == 1 in the snapshot.
                if (("set_slots".equals(kind) || "set_leader".equals(kind) && value == 2) && !rcon) return;
                // Gives each apply its own positive number, wrapping back to 1 after overflow.
                if (++request <= 0) request = 1;
                for (String line : SpcStaffCommands.packets(token, request, kind, target, value, value2,
                        payload.optString("text", ""))) {
                    // Stops at the first failed send; lines already sent are not recalled.
                    if (!command.send(line)) {
                        Toast.makeText(activity, "Não foi possível enviar a ação. Tente novamente.",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            } catch (Exception exception) {
                // Both validation errors from packets and JSON parse errors end up here.
                Toast.makeText(activity, "Confira os campos ou reduza o texto informado.",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true to consume the back press while visible. A loaded page handles back itself;
     * otherwise the panel closes and notifies.
     */
    boolean onBack() {
        if (!visible) return false;
        if (web != null && loaded) web.evaluateJavascript("window.staffBack();", null);
        else close(true);
        return true;
    }

    void pause() {
        if (visible) close(true);
    }

    /**
     * Closes without notifying, then clears the counters so the next begin with any seq of 1 or
     * more is accepted.
     */
    void reset() {
        close(false);
        request = 0;
        lastSequence = sequence = token = 0;
        lastAction = 0;
    }

    void destroy() {
        reset();
        // Set after reset, so close still runs; from here on, receive and emit do nothing.
        destroyed = true;
        if (web != null) {
            web.removeJavascriptInterface("SpcStaffNative");
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
    }

    /**
     * Created once, on the first accepted begin, and added hidden over the activity. Network loads
     * are blocked, every resource request gets an empty text/plain reply, and every navigation is
     * cancelled, so only the inline page from SpcStaffPage.html runs.
     */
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
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setSafeBrowsingEnabled(true);
        web.addJavascriptInterface(this, "SpcStaffNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageFinished(WebView view, String url) {
                // A snapshot that finished before the page did is shown here.
                loaded = true;
                display();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) { return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        activity.addContentView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        web.setVisibility(View.GONE);
        web.loadDataWithBaseURL("https://spc-staff.local/", SpcStaffPage.html(), "text/html", "UTF-8", null);
    }

    private void display() {
        // Runs only when visible, loaded and holding a snapshot. It is reached from end or from
        // onPageFinished, whichever happens second.
        if (destroyed || !visible || !loaded || pending == null || web == null) return;
        web.evaluateJavascript("window.staffSetState(" + pending.toString() + ");", null);
        web.setVisibility(View.VISIBLE);
        web.bringToFront();
        visibility.set(true);
    }

    private void close(boolean notify) {
        // notify sends a close command only while a token exists.
        if (notify && token > 0) command.send("/spcc " + token + " staff close");
        boolean wasVisible = visible;
        visible = false;
        assembling = null;
        pending = null;
        if (web != null) {
            // The guard skips the call when the page does not define staffReset.
            if (loaded) web.evaluateJavascript("if(window.staffReset)window.staffReset();", null);
            web.clearFocus();
            web.setVisibility(View.GONE);
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
        }
        // visibility hears false only on a real change from shown to hidden.
        if (wasVisible) visibility.set(false);
    }

    private JSONObject person(JSONObject row) throws Exception {
        // The round trip through a string builds a new object, so adding name leaves the incoming
        // row unchanged. A nameHex over 528 hex digits (264 bytes) is rejected.
        JSONObject copy = new JSONObject(row.toString());
        String hex = copy.optString("nameHex");
        if (hex.length() > 528) throw new IllegalArgumentException("Invalid name");
        copy.put("name", decode(hex));
        return copy;
    }

    private byte[] unhex(String hex) {
        // Needs an even length of at most 1024 digits. "4a6f" gives two bytes, 0x4a and 0x6f. A
        // non-hex pair throws NumberFormatException from parseInt.
        if (hex.length() > 1024 || (hex.length() & 1) != 0) throw new IllegalArgumentException();
        byte[] output = new byte[hex.length() / 2];
        for (int i = 0; i < output.length; i++)
            output[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return output;
    }

    private String decode(String hex) {
        // Invalid UTF-8 turns into replacement characters, with no windows-1252 fallback as
        // tickets have.
        return new String(unhex(hex), StandardCharsets.UTF_8);
    }

    /**
     * A missing field gives 0. Otherwise the value must be a Number, a whole number, and within
     * 0..2147483647: 3.0 gives 3, while 3.5, -1 or the string "3" throw.
     */
    private static long whole(JSONObject object, String name) throws Exception {
        if (!object.has(name)) return 0;
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new IllegalArgumentException();
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number) || number < 0 || number > Integer.MAX_VALUE)
            throw new IllegalArgumentException();
        return (long) number;
    }
}
