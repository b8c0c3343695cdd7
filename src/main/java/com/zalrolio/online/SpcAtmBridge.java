/*
 * Shows a full-screen ATM WebView for one server session and passes deposits and withdrawals
 * between the page and the server. Server packets come in through receive. Op open builds a fresh
 * WebView and passes the initial state to SPCATM.open, op result completes the single pending
 * request, and op close tears the view down. The page calls Controls, which sends /spccaixa
 * commands through send and tracks one pending request at a time. reset clears token, pending and
 * ready together, and capture receives true when a view opens and false on teardown.
 */
package com.zalrolio.online;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpcAtmBridge {

    /**
     * The reserved .invalid host is answered from assets by shouldInterceptRequest and never
     * reaches the network.
     */
    private static final String PAGE = "https://atm.spc.invalid/index?game=1";

    private final SAMP owner;
    /**
     * send takes the command text and returns whether it was queued. capture receives true while
     * the ATM view is up.
     */
    private final Function<String, Boolean> send;
    private final Consumer<Boolean> capture;
    private WebView web;
    /**
     * Session of the shown page, or 0 when nothing is open.
     */
    private int token;
    /**
     * Request id awaiting a result, or 0 when there is none. Only one operation is allowed at a
     * time.
     */
    private int pending;
    /**
     * True once SPCATM.open has returned true for the current page.
     */
    private boolean ready;

    SpcAtmBridge(
        SAMP owner,
        Function<String, Boolean> send,
        Consumer<Boolean> capture
    ) {
        this.owner = owner;
        this.send = send;
        this.capture = capture;
    }

    boolean active() {
        return web != null;
    }

    /**
     * Sends the session with operation, request and amount all 0. Sessions of 0 or less are never
     * sent.
     */
    void reject(int session) {
        if (session > 0) {
            send.apply("/spccaixa " + session + " 0 0 0");
        }
    }

    /**
     * Close started on this side. It tells the server the session is rejected, then tears the view
     * down, and returns false if nothing was open.
     */
    boolean leave() {
        if (!active()) return false;
        reject(token);
        reset();
        return true;
    }

    /**
     * Fields are cleared before the view is destroyed, so callbacks still pending on the old
     * WebView see web != view and stop.
     */
    void reset() {
        if (!active()) return;
        WebView closing = web;
        web = null;
        token = 0;
        pending = 0;
        ready = false;
        if (closing.getParent() instanceof ViewGroup) {
            ((ViewGroup) closing.getParent()).removeView(closing);
        }
        closing.removeJavascriptInterface("SpcAtmNative");
        closing.destroy();
        capture.accept(false);
    }

    /**
     * Turns a server state packet into the page's shape, which is either {error: message} or
     * {bank, cash, entries}. Codes 2, 3, 5 and 6 have their own messages, and any other non-zero
     * code gets the generic one.
     */
    private JSONObject snapshot(JSONObject state) {
        JSONObject result = new JSONObject();
        try {
            int error = state.optInt("error");
            if (error != 0) {
                String message;
                switch (error) {
                    case 2: message = "Informe um valor inteiro válido.";
                            break;
                    case 3: message = "Saldo insuficiente."; break;
                    case 5: message = "Crie sua conta no atendimento do S Bank."; break;
                    case 6: message = "O valor ultrapassa o limite da operação."; break;
                    default: message = "Caixa indisponível. Confira seu saldo antes de repetir."; break;
                }
                return result.put("error", message);
            }
            result.put("bank", state.getInt("bank"));
            result.put("cash", state.getInt("cash"));
            JSONArray mapped = new JSONArray();
            JSONArray rows = state.optJSONArray("rows");
            if (rows != null) {
                for (int index = 0; index < rows.length(); index++) {
                    JSONArray row = rows.optJSONArray(index);
                    // Rows must be [type, amount, time], and anything else is skipped.
                    if (row == null || row.length() != 3) continue;
                    String label;
                    switch (row.optInt(0)) {
                        case 2: label = "Depósito"; break;
                        case 3: label = "Saque"; break;
                        case 4: label = "Pix enviado"; break;
                        case 5: label = "Pix recebido"; break;
                        default: label = "Movimentação"; break;
                    }
                    JSONObject item = new JSONObject()
                        .put("label", label)
                        .put("amount", row.getInt(1));
                    // Epoch seconds, rendered as an ISO-8601 UTC instant. A zero or missing time
                    // leaves out date.
                    long time = row.optLong(2);
                    if (time > 0) {
                        item.put("date", Instant.ofEpochSecond(time).toString());
                    }
                    mapped.put(item);
                }
            }
            result.put("entries", mapped);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Packets without a positive token are dropped. open is accepted at any time and replaces the
     * current session, while other ops must match the shown session.
     */
    void receive(JSONObject packet) {
        int session = packet.optInt("token");
        if (session <= 0) return;
        String operation = packet.optString("op");
        if ("open".equals(operation)) {
            open(session, snapshot(packet));
            return;
        }
        if (web == null || token != session) {
            return;
        }
        if ("close".equals(operation)) {
            reset();
            return;
        }
        int request = packet.optInt("request");
        // A result counts only when the page is ready and its request id equals pending. Late or
        // duplicate results are dropped.
        if (!"result".equals(operation) || !ready ||
            request <= 0 || request != pending) {
            return;
        }
        // Clearing pending first lets the timeout see the request as answered.
        pending = 0;
        web.evaluateJavascript(
            "window.SPCATM.complete(" + request + "," +
                snapshot(packet) + ")", null);
    }

    private void open(int session, JSONObject state) {
        // reset destroys an older session's view without sending a reject for it.
        reset();
        WebView next;
        try {
            next = new WebView(owner);
        } catch (RuntimeException exception) {
            // If a WebView can't be created, the server is told the session is rejected.
            reject(session);
            android.widget.Toast.makeText(
                owner, "Não foi possível abrir o caixa.",
                android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        web = next;
        token = session;
        next.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        WebSettings settings = next.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(
            WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        next.addJavascriptInterface(new Controls(session), "SpcAtmNative");
        next.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request
            ) {
                // Unlike the animation panel, this matches PAGE on any request, not only the main
                // frame.
                if (PAGE.equals(request.getUrl().toString())) {
                    return SpcAssets.page(
                        owner, "spc_atm/index.html");
                }
                return new WebResourceResponse(
                    "text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view, WebResourceRequest request
            ) {
                // Every navigation is cancelled.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Handles the load once: it is ignored for a replaced view, after ready, or for
                // other URLs.
                if (web != view || ready || !PAGE.equals(url)) {
                    return;
                }
                // The initial state is inlined as a JSON literal. ready becomes true only if
                // SPCATM exists and open returns true.
                view.evaluateJavascript(
                    "Boolean(window.SPCATM && window.SPCATM.open(" +
                    state + "))",
                    value -> {
                        if (web != view) return;
                        ready = "true".equals(value);
                    });
            }
        });
        owner.addContentView(next, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
        next.bringToFront();
        capture.accept(true);
        next.loadUrl(PAGE);
        // Give up if the page has not reported ready in time.
        next.postDelayed(() -> {
            // After 4000 ms, a page that is still not ready is left, which also sends a reject for
            // the session.
            if (web != next || ready) return;
            leave();
            android.widget.Toast.makeText(
                owner, "Não foi possível abrir o caixa.",
                android.widget.Toast.LENGTH_SHORT).show();
        }, 4000);
    }

    /**
     * Bound to one session, so calls from an old page after a new open fail the token check.
     */
    final class Controls {
        private final int session;

        Controls(int session) {
            this.session = session;
        }

        @JavascriptInterface
        public void close() {
            owner.runOnUiThread(() -> {
                if (token == session) leave();
            });
        }

        @JavascriptInterface
        public void operation(int request, String kind, int amount) {
            owner.runOnUiThread(() -> {
                // Only one operation may be pending, and the amount must be from 1 to 1000000000.
                if (web == null || token != session || !ready ||
                    pending != 0 || request <= 0 ||
                    amount <= 0 || amount > 1000000000) {
                    return;
                }
                // deposit maps to code 2 and withdraw to code 3, the same codes snapshot labels
                // Depósito and Saque. Any other kind is ignored.
                int code = "deposit".equals(kind) ? 2 :
                    "withdraw".equals(kind) ? 3 : 0;
                if (code == 0) {
                    return;
                }
                WebView target = web;
                // For example, session 12 with deposit request 3 of 50 sends "/spccaixa 12 2 3
                // 50".
                pending = request;
                boolean queued = send.apply(
                    "/spccaixa " + session + " " + code + " " +
                    request + " " + amount);
                // Report a failure if no result arrives for this request.
                target.postDelayed(() -> {
                    // A false send is reported at once with delay 0. Otherwise the error appears
                    // after 7000 ms without a result. A different WebView or a cleared pending
                    // means the request was answered or the page was closed.
                    if (web != target || pending != request) return;
                    pending = 0;
                    target.evaluateJavascript(
                        "window.SPCATM.complete(" + request +
                        ",{error:" + JSONObject.quote(queued ?
                        "Sem resposta. Feche e reabra o caixa para " +
                        "conferir o saldo." :
                        "Não foi possível enviar a operação.") + "})", null);
                }, queued ? 7000 : 0);
            });
        }
    }
}
