/*
 * Shows the full-screen clothes shop WebView for one server session at a time, built like the
 * garage panel: an "open" message loads the page and hands the message to window.SPCRoupas.abrir,
 * page actions become "/spcclothes" commands with one request in flight, and the matching
 * "result" goes to window.SPCRoupas.confirmar. A page that errors or has not rendered within four
 * seconds closes the session with a toast.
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

/**
 * All state (web, token, pendingRequest, rendered) is cleared together in reset and changed only
 * on the UI thread, since Controls posts its work with runOnUiThread.
 */
final class SpcClothesBridge {
    /**
     * This URL is never fetched from the network: shouldInterceptRequest serves it from
     * SpcAssets.page.
     */
    private static final String PAGE = "https://clothes.spc.invalid/index?modo=jogo";
    private static final long OPEN_TIMEOUT_MS = 4000L;
    private final SAMP owner;
    private final Function<String, Boolean> send;
    /**
     * capture gets true when the panel is added and false when it is removed.
     */
    private final Consumer<Boolean> capture;
    private WebView web;
    /** Session number of the open panel, or 0 when none. */
    private int token;
    /** Request id awaiting a server result, or 0. */
    private int pendingRequest;
    /**
     * This becomes true only when window.SPCRoupas.abrir returned true. Until then, a load error
     * or the timeout gives up.
     */
    private boolean rendered;

    SpcClothesBridge(SAMP owner, Function<String, Boolean> send, Consumer<Boolean> capture) {
        this.owner = owner;
        this.send = send;
        this.capture = capture;
    }

    boolean active() { return web != null; }

    void receive(JSONObject message) {
        String operation = message.optString("op");
        int session = message.optInt("token");
        // Messages without a positive token are ignored. "open" replaces any open panel whatever
        // its session; every other operation needs the current session.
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
        // A successful result that asks to close removes the panel, whatever request it answers.
        if (message.optBoolean("ok") && message.optBoolean("fechar")) {
            reset();
            return;
        }
        int requestId = message.optInt("pedidoId");
        // A result whose pedidoId is not the single outstanding request is dropped. Clearing
        // pendingRequest before dispatching lets the page send its next action.
        if (requestId > 0 && requestId == pendingRequest) {
            pendingRequest = 0;
            dispatch("confirmar", message);
        }
    }

    private void open(int session, JSONObject data) {
        reset();
        WebView view;
        // If the WebView cannot be created, the server is told the session is over and the player
        // sees a toast.
        try { view = new WebView(owner); } catch (RuntimeException ignored) { closeSession(session); failed(); return; }
        // token and web are set before the client callbacks are installed, so every target == web
        // check matches this view.
        token = session;
        web = view;
        view.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(false);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView target, WebResourceRequest request) {
                // data: URLs pass through to the WebView. Every other URL except the page gets an
                // empty text body.
                if ("data".equals(request.getUrl().getScheme())) return null;
                if (PAGE.equals(request.getUrl().toString()))
                    return SpcAssets.page(owner, "spc_clothes/index.html");
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public void onReceivedError(WebView target, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors that arrive before rendering close the panel.
                if (target == web && !rendered && request.isForMainFrame()) giveUp();
            }

            @Override
            public void onPageFinished(WebView target, String url) {
                // onPageFinished can fire more than once; a call after rendering, for another view
                // or for another URL is ignored.
                if (target != web || rendered || !PAGE.equals(url)) return;
                // The message's JSON text is inlined as the argument to abrir. Boolean(...) makes
                // the reply exactly "true" or "false".
                target.evaluateJavascript(
                    "Boolean(window.SPCRoupas && window.SPCRoupas.abrir(" + data + "))",
                    value -> {
                        // The reply can arrive after the panel was replaced or closed; in that
                        // case it is ignored.
                        if (target != web) return;
                        if ("true".equals(value)) rendered = true;
                        else if (!rendered) giveUp();
                    });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView target, WebResourceRequest request) {
                // Returning true blocks every navigation away from the page.
                return true;
            }
        });
        // Controls keeps its session number, so calls from a page that belongs to an older session
        // are ignored.
        view.addJavascriptInterface(new Controls(session), "SpcClothesNative");
        owner.addContentView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.bringToFront();
        capture.accept(true);
        // The web == view check stops an older panel's timer from closing a newer panel.
        view.postDelayed(() -> { if (web == view && !rendered) giveUp(); }, OPEN_TIMEOUT_MS);
        view.loadUrl(PAGE);
    }

    private void giveUp() {
        // leave returns false when no panel is open, so a load error and the timeout together show
        // only one toast.
        if (leave()) failed();
    }

    private void failed() {
        Toast.makeText(owner, "Não foi possível abrir a loja de roupas. Tente novamente.", Toast.LENGTH_SHORT).show();
    }

    private void dispatch(String function, JSONObject payload) {
        // Does nothing once the panel is gone.
        if (web != null) web.evaluateJavascript("window.SPCRoupas." + function + "(" + payload + ")", null);
    }

    /**
     * Builds a local failure shaped like a server result, so the page handles both through
     * confirmar.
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

    /** Tells the server the session ended; the trailing "0 0 0" marks leaving. */
    void closeSession(int session) {
        // For session 12 this sends "/spcclothes 12 0 0 0".
        if (session > 0) send.apply("/spcclothes " + session + " 0 0 0");
    }

    boolean leave() {
        if (web == null) return false;
        // closeSession must run before reset, because reset sets token to 0.
        closeSession(token);
        reset();
        return true;
    }

    void reset() {
        WebView current = web;
        if (current == null) return;
        // web is cleared first so pending callbacks and timers see that the panel is gone.
        web = null;
        token = 0;
        pendingRequest = 0;
        rendered = false;
        capture.accept(false);
        current.removeJavascriptInterface("SpcClothesNative");
        if (current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
        current.destroy();
    }

    private final class Controls {
        private final int session;
        Controls(int session) { this.session = session; }

        /** kind 0 leaves; kinds 1 and 2 send a skin id (0 to 311) with a positive request id. */
        @JavascriptInterface
        public void action(int kind, int identifier, int requestId) {
            // JavaScript interface calls arrive on a WebView thread, so the work is moved to the
            // UI thread where all the bridge's state lives.
            owner.runOnUiThread(() -> {
                if (web == null || token != session) return;
                if (kind == 0) { leave(); return; }
                // With one request already in flight, further actions are dropped, not queued.
                if ((kind != 1 && kind != 2) || identifier < 0 || identifier > 311
                    || requestId <= 0 || pendingRequest != 0) return;
                // For example, session 12, kind 1, skin 45 and request 3 send "/spcclothes 12 1 45
                // 3". If the send fails, fail clears the pending request again.
                pendingRequest = requestId;
                if (!send.apply("/spcclothes " + session + " " + kind + " " + identifier + " " + requestId)) {
                    fail(requestId, "Não foi possível enviar o pedido.");
                    return;
                }
                WebView target = web;
                // After six seconds without a matching result the page gets a failure. The check
                // on web and on the request id stops an answered request, or a newer panel, from
                // being affected.
                target.postDelayed(() -> {
                    if (web == target && pendingRequest == requestId)
                        fail(requestId, "A loja não respondeu. Feche e abra o painel para atualizar.");
                }, 6000L);
            });
        }
    }
}
