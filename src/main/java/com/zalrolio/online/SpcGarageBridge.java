/*
 * Shows a full-screen WebView garage panel for one server session at a time, driven by JSON
 * messages passed to receive and by calls the page makes through the SpcGarageNative interface. An
 * "open" message builds the view, loads the page and hands the message to window.SPCGaragem.abrir.
 * If the page errors, refuses, or has not rendered within four seconds, the session is closed on
 * the server and the "/garagem lista" command is sent instead. Page actions become "/spcgarage"
 * commands with at most one in flight, and the matching "result" message is forwarded to
 * window.SPCGaragem.confirmar.
 */
package com.zalrolio.online;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

final class SpcGarageBridge {
    private static final String PAGE = "https://garage.spc.invalid/index?modo=jogo";
    private static final long OPEN_TIMEOUT_MS = 4000L;
    private final SAMP owner;
    /**
     * Sends a chat command and reports whether it went out; a false return leads to the toast or
     * failure paths below.
     */
    private final Function<String, Boolean> send;
    /**
     * Receives true when the panel is attached and false from reset.
     */
    private final Consumer<Boolean> capture;
    private WebView web;
    /**
     * Session number of the open panel, or 0 when none; messages and page calls carrying another
     * number are ignored.
     */
    private int token;
    /**
     * Request id awaiting a server result, or 0. A non-zero value blocks further page actions
     * until a result, a failure or the timeout clears it.
     */
    private int pendingRequest;
    /**
     * Set once abrir returns true; stops the timeout, error and page-finished paths from replacing
     * a working panel with the list.
     */
    private boolean rendered;

    SpcGarageBridge(SAMP owner, Function<String, Boolean> send, Consumer<Boolean> capture) {
        this.owner = owner;
        this.send = send;
        this.capture = capture;
    }

    boolean active() { return web != null; }

    /**
     * Non-positive tokens are dropped first. "open" is accepted for any positive token and
     * replaces the current panel; every other op needs a live panel with the same token. A
     * successful result with fechar closes without telling the server. Other results are forwarded
     * only if pedidoId matches: with pending 7, pedidoId 7 clears the slot and calls confirmar,
     * while pedidoId 8 is dropped.
     */
    void receive(JSONObject message) {
        String operation = message.optString("op");
        int session = message.optInt("token");
        if (session <= 0) return;
        if ("open".equals(operation)) {
            open(session, message);
            return;
        }
        if (web == null || token != session) return;
        if ("close".equals(operation)) {
            reset();
            return;
        }
        if (!"result".equals(operation)) return;
        int requestId = message.optInt("pedidoId");
        if (message.optBoolean("ok") && message.optBoolean("fechar")) {
            reset();
            return;
        }
        if (requestId > 0 && requestId == pendingRequest) {
            pendingRequest = 0;
            dispatch("confirmar", message);
        }
    }

    /**
     * Tears down any previous panel first, so only one WebView exists.
     */
    private void open(int session, JSONObject data) {
        reset();
        WebView view;
        // If the WebView cannot be created, the server session is closed and the list command is
        // used instead; token and web stay cleared.
        try { view = new WebView(owner); } catch (RuntimeException ignored) { closeSession(session); openList(); return; }
        token = session;
        web = view;
        view.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView target, WebResourceRequest request) {
                // data: URLs use the normal loader, the main page comes from assets, and any other
                // request receives an empty text body.
                if ("data".equals(request.getUrl().getScheme())) return null;
                // The garage page is served from the bundled assets; everything else is blocked.
                if (PAGE.equals(request.getUrl().toString()))
                    return SpcAssets.page(owner, "spc_garage/index.html");
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onReceivedError(WebView target, WebResourceRequest request, WebResourceError error) {
                // Only a main-frame failure before rendering falls back; sub-resource failures, or
                // failures after abrir succeeded, are ignored.
                if (target == web && !rendered && request.isForMainFrame()) useListFallback();
            }

            @Override
            public void onPageFinished(WebView target, String url) {
                // Ignores callbacks from a replaced view, a repeat load after rendering, or
                // another URL.
                if (target != web || rendered || !PAGE.equals(url)) return;
                // The open message is inserted as a JSON literal; the expression yields true only
                // when SPCGaragem exists and abrir returns a truthy value, and the callback
                // receives that as the string "true".
                target.evaluateJavascript(
                    "Boolean(window.SPCGaragem && window.SPCGaragem.abrir(" + data + "))",
                    value -> {
                        // The panel may have been reset while the script ran.
                        if (target != web) return;
                        if ("true".equals(value)) rendered = true;
                        else if (!rendered) useListFallback();
                    });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView target, WebResourceRequest request) {
                // Returning true cancels every navigation, so the page cannot leave PAGE.
                return true;
            }
        });
        // The interface carries this session, so calls from a stale page are rejected after a
        // reopen.
        web.addJavascriptInterface(new Controls(session), "SpcGarageNative");
        owner.addContentView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.bringToFront();
        capture.accept(true);
        // Falls back to the text list if the page has not rendered in time.
        web.postDelayed(() -> {
            // Compares with the local view, so a timer from an earlier panel cannot close a newer
            // one.
            if (web == view && !rendered) useListFallback();
        }, OPEN_TIMEOUT_MS);
        view.loadUrl(PAGE);
    }

    private void useListFallback() {
        // leave returns false once the panel is gone, so an error followed by the timeout sends
        // the list command only once.
        if (leave()) openList();
    }

    private void openList() {
        if (!send.apply("/garagem lista"))
            Toast.makeText(owner, "Não foi possível abrir a garagem. Tente novamente.", Toast.LENGTH_SHORT).show();
    }

    private void dispatch(String function, JSONObject payload) {
        // Does nothing after reset; the payload is written as a JSON literal into the call.
        if (web != null) web.evaluateJavascript("window.SPCGaragem." + function + "(" + payload + ")", null);
    }

    /**
     * Builds a failed result shaped like the server's so the page stops waiting, and frees the
     * pending slot for new actions.
     */
    private void fail(int requestId, String message) {
        pendingRequest = 0;
        try {
            JSONObject result = new JSONObject();
            result.put("pedidoId", requestId);
            result.put("ok", false);
            result.put("mensagem", message);
            dispatch("confirmar", result);
        } catch (JSONException ignored) {}
    }

    void closeSession(int session) {
        // The trailing "0 0 0" marks leaving; non-positive sessions send nothing.
        if (session > 0) send.apply("/spcgarage " + session + " 0 0 0");
    }

    boolean leave() {
        if (web == null) return false;
        closeSession(token);
        reset();
        return true;
    }

    void reset() {
        WebView current = web;
        if (current == null) return;
        // Fields are cleared before destroy, so posted timers and callbacks see web as null or a
        // different view and return.
        web = null;
        token = 0;
        pendingRequest = 0;
        rendered = false;
        capture.accept(false);
        current.removeJavascriptInterface("SpcGarageNative");
        if (current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
        current.destroy();
    }

    /**
     * Its methods are called off the UI thread, so the work is posted there before shared state is
     * read.
     */
    private final class Controls {
        private final int session;
        Controls(int session) { this.session = session; }

        @JavascriptInterface
        public void action(int kind, int identifier, int requestId) {
            owner.runOnUiThread(() -> {
                if (web == null || token != session) return;
                if (kind == 0) { leave(); return; }
                // Only kinds 1 and 2, identifiers 400 to 611 and a positive request id are sent,
                // and only while no other request is in flight.
                if ((kind != 1 && kind != 2) || identifier < 400 || identifier > 611
                    || requestId <= 0 || pendingRequest != 0) return;
                pendingRequest = requestId;
                if (!send.apply("/spcgarage " + session + " " + kind + " " + identifier + " " + requestId)) {
                    fail(requestId, "Não foi possível enviar o pedido.");
                    return;
                }
                WebView target = web;
                // After 6000 ms without a matching result the page receives a failure; the checks
                // skip it if the panel was replaced or the result already arrived.
                target.postDelayed(() -> {
                    if (web == target && pendingRequest == requestId)
                        fail(requestId, "A garagem não respondeu. Feche e abra o painel para atualizar.");
                }, 6000L);
            });
        }
    }
}
