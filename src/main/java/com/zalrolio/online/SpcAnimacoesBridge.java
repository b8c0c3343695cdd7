/*
 * Loads a list of animation rules from an encrypted asset and hosts a hidden, transparent WebView
 * panel built from an encrypted bundled page. It passes the page's play, stop and close messages
 * to a Host, which actually runs the animations. The page posts JSON through the SPCAnimacoes
 * interface, and receive checks each message on the UI thread, looks up the rule by id and hands
 * it to Host.play with the page's token. Only one token is held in running at a time. finish
 * clears it, cancels the expiry timer, tells the page through encerrada and may call Host.stop.
 * While an animation runs and the panel is closed, a floating stop button follows
 * nativeHudVisible, and after destroy every entry point returns early.
 */
package com.zalrolio.online;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpcAnimacoesBridge {
    /**
     * The host is under the reserved .invalid domain and is never fetched from the network,
     * because shouldInterceptRequest answers it from assets. onPageFinished compares URLs against
     * this exact string, query included.
     */
    private static final String PAGE = "https://spc-anim.invalid/index.html?game=1";
    private static final String ASSETS = "spc_animacoes/";

    /**
     * Callbacks into the animation player. play returns false when it can't start, and the token
     * is then dropped. stop is called for tokens ended from this side. modal brackets panel
     * visibility. release follows the bridge's own teardown after a renderer crash or a failed
     * page check.
     */
    public interface Host {
        boolean play(JSONObject rule, int token);
        void stop(int token);
        void modal(boolean modal);
        void release();
    }

    private final Activity activity;
    private final Host host;
    private final WebView web;
    private final Button stop;
    /**
     * Maps rule id to the rule's JSON text. Each play parses a fresh JSONObject from the string,
     * so changes the host makes to that object never reach the map.
     */
    private final HashMap<String, String> rules = new HashMap<>();

    /**
     * open records that the caller wants the panel and can be true before loaded. When that
     * happens, onPageFinished shows the panel once the page is confirmed. favorites is the last
     * flag given to open and is passed on to abrir.
     */
    private boolean loaded, disposed, open, favorites;
    /**
     * Token of the animation now playing, or 0 for none. Tokens accepted from the page are always
     * positive.
     */
    private int running;
    /**
     * The view that had focus when the panel first opened. hide restores focus to it if it is
     * still attached and shown.
     */
    private View lastFocus;
    /**
     * Pending auto-finish for a non-looping animation, kept so finish and destroy can cancel it.
     */
    private Runnable expiry;
    // Shows the stop button only while the native HUD is visible, polling every 100 ms.
    private final Runnable updateHud = new Runnable() {
        @Override
        public void run() {
            if (disposed) {
                return;
            }
            // The chain reschedules itself only while something runs and the panel is closed. Once
            // either changes, polling stops, and syncStop restarts it when needed.
            if (running != 0 && !open) {
                boolean visible = nativeHudVisible();
                boolean shown = stop.getVisibility() == View.VISIBLE;
                // The view is touched only when the wanted state differs, so bringToFront isn't
                // repeated every 100 ms.
                if (visible != shown) {
                    stop.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (visible) {
                        stop.bringToFront();
                    }
                }
                stop.postDelayed(this, 100L);
            }
        }
    };

    /**
     * Throws JSONException when emotes.json has bad slots or ids or can't be read, because the
     * text() fallback is HTML and fails to parse as an array. Both views are attached before the
     * page starts loading.
     */
    public SpcAnimacoesBridge(Activity activity, Host host) throws JSONException {
        this.activity = activity;
        this.host = host;
        JSONArray entries = new JSONArray(SpcAssets.text(activity, ASSETS + "emotes.json"));
        int previous = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject rule = entries.getJSONObject(index);
            int slot = rule.getInt("slot");
            // Slots must strictly increase and stay at or below 372. For example, the slot
            // sequence 1, 5, 5 fails on the second 5, because 5 <= previous.
            if (slot <= previous || slot > 372) {
                throw new JSONException("C\u00f3digo de anima\u00e7\u00e3o inv\u00e1lido");
            }
            String id = rule.getString("id");
            // put returns the earlier value, so a repeated id is caught in the same step that
            // stores it. An empty id is rejected too.
            if (id.isEmpty() || rules.put(id, rule.toString()) != null) {
                throw new JSONException("ID inv\u00e1lido");
            }
            previous = slot;
        }
        web = new WebView(activity);
        web.setVisibility(View.GONE);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setTextZoom(100);
        // The panel gets no file or content-provider access, so all its content comes through
        // shouldInterceptRequest.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setGeolocationEnabled(false);
        web.getSettings().setAllowContentAccess(false);
        web.addJavascriptInterface(new Messages(), "SPCAnimacoes");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only the top-level load of PAGE gets the decrypted index.html. Every other
                // request, including subresources, gets an empty text/plain body, so the page must
                // carry everything inline.
                if (request.isForMainFrame() && PAGE.equals(request.getUrl().toString())) {
                    return SpcAssets.page(activity, ASSETS + "index.html");
                }
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels every navigation, which keeps the WebView on PAGE.
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A dead renderer leaves the WebView unusable, so the bridge tears itself down and
                // asks the host to release it. Returning true tells WebView the crash was handled,
                // so the app process is not killed.
                if (!disposed) {
                    destroy();
                    host.release();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (disposed || !PAGE.equals(url)) {
                    return;
                }
                // The page is accepted only if it defines window.painelAnimacoes as an object.
                // evaluateJavascript yields a JSON-encoded result, so success is the string
                // "true".
                view.evaluateJavascript("typeof window.painelAnimacoes==='object'", result -> {
                    if (disposed) return;
                    if (!"true".equals(result)) {
                        hide();
                        toast("Não foi possível abrir as animações.");
                        destroy();
                        host.release();
                        return;
                    }
                    loaded = true;
                    // Honors a call to open that was made before loading finished.
                    if (open) {
                        showPanel();
                    }
                });
            }
        });
        activity.addContentView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        stop = new Button(activity);
        stop.setText("■  Parar animação");
        stop.setTextSize(13f);
        stop.setAllCaps(false);
        stop.setTypeface(Typeface.DEFAULT_BOLD);
        stop.setTextColor(Color.rgb(22, 32, 18));
        stop.setGravity(Gravity.CENTER);
        stop.setPadding(dp(18), 0, dp(18), 0);
        stop.setElevation(dp(4));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(24));
        background.setColor(Color.rgb(192, 255, 67));
        stop.setBackground(background);
        stop.setVisibility(View.GONE);
        // Ends whatever is running at click time and notifies the host.
        stop.setOnClickListener(view -> finish(running, true));
        FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(46), Gravity.CENTER | Gravity.BOTTOM);
        buttonLayout.bottomMargin = dp(24);
        activity.addContentView(stop, buttonLayout);
        web.loadUrl(PAGE);
    }

    /**
     * Converts dp to pixels, rounded. For example, 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Calls are dropped, not queued, before the page is confirmed or after destroy.
     */
    private void js(String call) {
        if (!loaded || disposed) return;
        web.evaluateJavascript("window.painelAnimacoes." + call, null);
    }

    /**
     * Hides the button and cancels any pending poll, then starts polling again only if an
     * animation runs with the panel closed. Every state change goes through here, so repeated
     * calls don't stack poll chains.
     */
    private void syncStop() {
        stop.removeCallbacks(updateHud);
        stop.setVisibility(View.GONE);
        if (!disposed && !open && running != 0) {
            updateHud.run();
        }
    }

    public boolean active() {
        return open;
    }

    /**
     * Focus is recorded only on the first open, so reopening while already open keeps the original
     * focus target. If the page isn't loaded yet, showing is left to onPageFinished.
     */
    public void open(boolean favorites) {
        if (disposed) return;
        this.favorites = favorites;
        if (!open) {
            lastFocus = activity.getCurrentFocus();
            open = true;
        }
        if (!loaded) return;
        showPanel();
    }

    /**
     * open is already true, so syncStop hides the stop button. The host then goes modal, and the
     * WebView is raised above other content before abrir receives the favorites flag.
     */
    private void showPanel() {
        syncStop();
        host.modal(true);
        web.setVisibility(View.VISIBLE);
        web.bringToFront();
        js("abrir(" + favorites + ")");
    }

    public boolean close() {
        if (!open) return false;
        hide();
        return true;
    }

    /**
     * Clears open even if the WebView was never shown, as when it was opened before load. In that
     * case modal(false) is skipped, because modal(true) was never sent.
     */
    private void hide() {
        if (!open) return;
        open = false;
        if (web.getVisibility() == View.VISIBLE) {
            InputMethodManager input = activity.getSystemService(InputMethodManager.class);
            if (input != null) {
                input.hideSoftInputFromWindow(web.getWindowToken(), 0);
            }
            web.clearFocus();
            web.setVisibility(View.GONE);
            host.modal(false);
            if (lastFocus != null && lastFocus.isAttachedToWindow() && lastFocus.isShown()) {
                lastFocus.requestFocus();
            }
        }
        lastFocus = null;
        syncStop();
    }

    /**
     * The host reports a natural end, so it is not notified back.
     */
    public void finished(int token) {
        finish(token, false);
    }

    public void cancel() {
        finish(running, true);
    }

    /**
     * Stale or zero tokens are ignored, so a late timer or stop for an older animation can't end
     * the current one. For example, with running=7, finish(5, true) does nothing.
     */
    private void finish(int token, boolean notify) {
        if (disposed || token <= 0 || token != running) return;
        running = 0;
        if (expiry != null) {
            stop.removeCallbacks(expiry);
            expiry = null;
        }
        syncStop();
        // The page hears about every end, whether the page itself, the host, the button or the
        // timer caused it.
        js("encerrada(" + token + ")");
        if (notify) {
            host.stop(token);
        }
    }

    /**
     * Runs on the UI thread. The action is stop, close or play, and anything else is ignored.
     * Malformed JSON or missing fields land in the catch, which closes the panel and shows a
     * toast.
     */
    private void receive(String body) {
        if (disposed || !loaded) return;
        try {
            JSONObject message = new JSONObject(body);
            String action = message.getString("action");
            int token = message.optInt("token");
            if ("stop".equals(action)) {
                finish(token, true);
                return;
            }
            if ("close".equals(action)) {
                // A close that carries reason "play" is ignored here, and the play path calls hide
                // itself.
                if (!"play".equals(message.optString("reason"))) {
                    hide();
                }
                return;
            }
            // A play is accepted only while the panel is open, with a token from 1 to 999999999.
            if (!open || !"play".equals(action) || token <= 0 || token > 999999999) {
                return;
            }
            String stored = rules.get(message.getString("id"));
            JSONObject animation = stored == null ? null : new JSONObject(stored);
            // An unknown id ends the token on the page side at once, closes the panel and shows a
            // toast.
            if (animation == null) {
                js("encerrada(" + token + ")");
                hide();
                toast("Animação indisponível.");
                return;
            }
            // A rule without a usable loop field throws here, before anything is claimed.
            boolean loop = animation.getBoolean("loop");
            // Ends any previous animation, notifying the host, before claiming running for the new
            // token.
            finish(running, true);
            running = token;
            hide();
            // When Host.play returns false, the claim is dropped without calling Host.stop.
            if (!host.play(animation, token)) {
                finish(token, false);
                toast("Não foi possível executar esta animação.");
                return;
            }
            // Non-looping animations end on their own after a fixed time.
            if (running == token && !loop) {
                // The timer is armed only if the token is still running after play, which won't be
                // the case if the host called finished inside play. After 4134 ms it ends the
                // token and notifies the host.
                expiry = () -> finish(token, true);
                stop.postDelayed(expiry, 4134L);
            }
        } catch (JSONException ignored) {
            hide();
            toast("Dados de animação inválidos.");
        }
    }

    /**
     * Does nothing after the first call. The host hears stop for a running token, timers are
     * cancelled, the panel is hidden and both views leave the hierarchy. Setting disposed first
     * makes every later call return early.
     */
    public void destroy() {
        if (disposed) return;
        disposed = true;
        if (running != 0) {
            host.stop(running);
        }
        if (expiry != null) {
            stop.removeCallbacks(expiry);
        }
        stop.removeCallbacks(updateHud);
        running = 0;
        hide();
        web.removeJavascriptInterface("SPCAnimacoes");
        for (View view : new View[] { web, stop }) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        web.destroy();
    }

    /**
     * Implemented in native code. Only its boolean result is used here, to show or hide the stop
     * button.
     */
    private static native boolean nativeHudVisible();

    /**
     * Exposed to the page as SPCAnimacoes.postMessage. WebView calls it on a background thread, so
     * bodies that are null or longer than 4096 chars are dropped and the rest move to the UI
     * thread.
     */
    private final class Messages {
        @JavascriptInterface
        public void postMessage(String body) {
            if (body != null && body.length() <= 4096) {
                activity.runOnUiThread(() -> receive(body));
            }
        }
    }
}
