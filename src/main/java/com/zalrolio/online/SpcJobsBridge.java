/*
 * Drives a jobs panel in a WebView that is created once, kept hidden and shown when server JSON
 * messages arrive. receive stores each message as snapshot and pending, and display renders it
 * once the page has loaded; onPageFinished catches up if loading finishes later. Page buttons call
 * action, which validates through SpcJobsCommands.suffix and sends /spcc with the current token. A
 * frame counter discards stale render callbacks, confirmingStop keeps the stop confirmation across
 * updates, and paused holds back display until resume shows an active duty again.
 */
package com.zalrolio.online;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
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

import org.json.JSONObject;

/**
 * PT-BR: Encapsula o painel HTML isolado de trabalho.
 * EN: Encapsulates the isolated HTML jobs panel.
 */
final class SpcJobsBridge {
    private final SAMP activity;
    private final Function<String, Boolean> send;
    /**
     * Called with true whenever the panel is shown and with false whenever it is hidden.
     */
    private final Consumer<Boolean> capture;
    private WebView web;
    private boolean loaded;
    private boolean destroyed;
    private boolean paused;
    /**
     * Last positive token from the server; reset sets it to zero, which blocks every action.
     */
    private int token;
    private JSONObject snapshot;
    private JSONObject pending;
    private boolean confirmingStop;
    /**
     * Incremented by each render and each hide; a render callback whose frame is no longer current
     * does nothing.
     */
    private long frame;
    private boolean panelOpen;

    SpcJobsBridge(SAMP activity, Function<String, Boolean> send, Consumer<Boolean> capture) {
        this.activity = activity;
        this.send = send;
        this.capture = capture;
    }

    boolean isPanelOpen() {
        return panelOpen;
    }

    private void ensure() {
        if (web != null) return;
        web = new WebView(activity);
        web.setBackgroundColor(Color.TRANSPARENT);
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
        web.addJavascriptInterface(this, "SpcJobsNative");
        web.setWebViewClient(new WebViewClient() {
            // Every resource request the page makes is answered with an empty body.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageFinished(WebView v, String u) {
                loaded = true;
                // Renders a message that arrived before loading finished.
                if (pending != null) display(pending);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) { return true; }
        });
        activity.addContentView(web, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stays GONE until display shows it.
        web.setVisibility(android.view.View.GONE);
        web.loadDataWithBaseURL("https://spc-jobs.local/", SpcAssets.text(activity, "jobs"),
            "text/html", "UTF-8", null);
    }

    void receive(JSONObject message) {
        if (destroyed) return;
        String op = message.optString("op");
        if ("clear".equals(op)) { reset(); return; }
        if ("close".equals(op)) { close(); return; }
        // clear also drops the token, while close keeps it. Other ops and any token of zero or
        // less are ignored.
        if (!op.matches("agency|duty|burger")) return;
        int nextToken = message.optInt("token");
        if (nextToken <= 0) return;
        token = nextToken;
        snapshot = message;
        pending = message;
        // While a stop confirmation is open, an update with duty 0 ends it. Any other update
        // renders a copy relabelled confirm_stop, so the dialog stays up while snapshot keeps the
        // server's op.
        if (confirmingStop) {
            if (message.optInt("duty") == 0) confirmingStop = false;
            else try {
                pending = new JSONObject(message.toString());
                pending.put("op", "confirm_stop");
            } catch (Exception ignored) {}
        }
        // While paused the message is only stored; resume shows it later.
        if (!paused) {
            ensure();
            display(pending);
        }
    }

    private void display(JSONObject next) {
        if (destroyed || paused || web == null) return;
        // The panel counts as open, and input is captured, even before loading finishes.
        panelOpen = true;
        capture.accept(true);
        web.setVisibility(android.view.View.VISIBLE);
        web.bringToFront();
        if (!loaded) return;
        long renderFrame = ++frame;
        web.evaluateJavascript("(function(){if(!window.SpcJobs)return false;"
            + "window.SpcJobs.render(" + next + ");return true;})();", result -> {
            // evaluateJavascript hands back the result as JSON text, so success reads as true.
            // false or an error means window.SpcJobs was missing, and the panel closes with a
            // message.
            if (renderFrame != frame || destroyed || web == null) return;
            if (!"true".equals(result)) {
                Toast.makeText(activity,
                    "Nao foi possivel abrir o painel de trabalho. Tente novamente.",
                    Toast.LENGTH_LONG).show();
                close();
            }
        });
    }

    private void hide() {
        confirmingStop = false;
        frame++;
        panelOpen = false;
        pending = null;
        capture.accept(false);
        if (web != null) {
            if (loaded) web.evaluateJavascript("window.SpcJobs&&window.SpcJobs.reset();", null);
            web.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * close forgets snapshot, and reset also forgets the token; pause keeps both so that resume
     * can show the panel again.
     */
    private void close() { hide(); snapshot = null; }
    void reset() { close(); token = 0; }
    void pause() { paused = true; hide(); }
    void resume() {
        if (!paused || destroyed) return;
        paused = false;
        // Only a snapshot whose duty field is nonzero is shown again after resume.
        if (snapshot == null || snapshot.optInt("duty") == 0) return;
        pending = snapshot;
        ensure();
        display(snapshot);
    }
    boolean onBack() {
        if (!panelOpen) return false;
        if (web == null || !loaded) close();
        else web.evaluateJavascript("window.SpcJobs.back();", null);
        return true;
    }

    void destroy() {
        reset();
        // Set after reset, so reset still hides the view and releases input capture.
        destroyed = true;
        if (web != null) {
            web.removeJavascriptInterface("SpcJobsNative");
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
    }

    @JavascriptInterface
    public void action(String action, String value) {
        // Values over 40 characters are dropped on the bridge thread; suffix later limits the
        // value to 12.
        if (action == null || value == null || value.length() > 40) return;
        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread, because the panel may have changed after the page call.
            if (destroyed || paused || !panelOpen || token <= 0) return;
            if ("close".equals(action)) {
                close();
                return;
            }
            if ("confirm_stop".equals(action)) {
                if (snapshot == null || snapshot.optInt("duty") == 0 || confirmingStop) return;
                confirmingStop = true;
                try {
                    JSONObject confirm = new JSONObject(snapshot.toString());
                    confirm.put("op", "confirm_stop");
                    display(confirm);
                } catch (Exception ignored) {}
                return;
            }
            if ("cancel_stop".equals(action)) {
                confirmingStop = false;
                if (snapshot != null) display(snapshot);
                return;
            }
            // Stopping is only sent after the confirmation step.
            if ("stop".equals(action) && !confirmingStop) return;
            // Example: with token 7, action choose and value 2 send /spcc 7 jobs choose 2.
            String subcommand = SpcJobsCommands.suffix(action, value);
            if (subcommand == null) return;
            // A false result from send only shows a retry toast; the command is not kept.
            if (!send.apply("/spcc " + token + " jobs " + subcommand)) {
                Toast.makeText(activity,
                    "Aguarde a conexao e tente novamente.",
                    Toast.LENGTH_LONG).show();
            }
        });
    }
}
