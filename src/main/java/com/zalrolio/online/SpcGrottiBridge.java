/*
 * Hosts a full-screen WebView page for one session, loaded from bundled text with network loads
 * blocked, and connects it to native scene functions. receive opens or closes the view and
 * forwards other messages to the page's receive function, queuing them until the first page load
 * finishes. The page calls back through the Grotti interface to send "/spcgrotti" commands or to
 * drive the native preview directly. Each call checks that the session it was created with is
 * still current.
 */
package com.zalrolio.online;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

final class SpcGrottiBridge {
    private final SAMP owner;
    private final Function<String, Boolean> send;
    private final Consumer<Boolean> capture;
    /**
     * Messages held while ready is false; flushed in order when the page finishes and cleared on
     * reset.
     */
    private final ArrayList<JSONObject> pending = new ArrayList<>();
    private WebView web;
    /**
     * Volatile because rotate, door, specs and points read it on the interface's calling thread
     * rather than the UI thread.
     */
    private volatile int token;
    private boolean ready;

    SpcGrottiBridge(SAMP owner, Function<String, Boolean> send,
            Consumer<Boolean> capture) {
        this.owner = owner;
        this.send = send;
        this.capture = capture;
    }

    boolean active() { return token != 0; }

    private void open(int session) {
        // The token is set after reset, so reset cannot clear the new session.
        reset();
        token = session;
        web = new WebView(owner);
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setTextZoom(100);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Ignores a late callback from a view that reset already replaced.
                if (view != web) return;
                ready = true;
                // Deliver messages that arrived before the page was loaded.
                for (JSONObject message : pending) dispatch(message);
                pending.clear();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                return true;
            }
        });
        web.addJavascriptInterface(new Controls(session), "Grotti");
        owner.addContentView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        capture.accept(true);
        // The page is loaded from a string under a fixed https base URL instead of being fetched.
        web.loadDataWithBaseURL("https://grotti.local/", SpcAssets.text(owner, "grotti"),
                "text/html", "UTF-8", null);
    }

    void receive(JSONObject message) {
        String operation = message.optString("op");
        // close needs no token and always tears down.
        if (operation.equals("close")) {
            reset();
            return;
        }
        // There is no return here: the open message falls through and is queued for the page,
        // because ready is still false.
        if (operation.equals("open")) {
            int session = message.optInt("token");
            if (session > 0) open(session);
        }
        if (web == null) return;
        if (operation.equals("preview")) {
            // A preview for another token is dropped. A matching one updates the native scene and
            // is then also passed to the page.
            if (message.optInt("token") != token) return;
            scene(message.optInt("vehicle"), message.optInt("model"),
                    message.optInt("first"), message.optInt("second"));
        }
        // Before the first page finish, messages wait in pending; once no view exists, they are
        // dropped above.
        if (ready) dispatch(message);
        else pending.add(message);
    }

    private void dispatch(JSONObject message) {
        web.evaluateJavascript("receive(" + message.toString() + ")", null);
    }

    void reset() {
        if (web == null) return;
        token = 0;
        ready = false;
        pending.clear();
        // Clears the native scene before the view is removed.
        scene(0, 0, 0, 0);
        capture.accept(false);
        web.removeJavascriptInterface("Grotti");
        if (web.getParent() instanceof ViewGroup)
            ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
        web = null;
    }

    boolean leave() {
        if (!active()) return false;
        // Tears down only if the leave command went out, yet returns true whenever a session is
        // active.
        if (send.apply("/spcgrotti " + token + " 0 0 0")) reset();
        return true;
    }

    /**
     * Native preview functions; the interface methods below call them directly, without posting to
     * the UI thread.
     */
    private static native void scene(int vehicle, int model, int first, int second);
    private static native void move(int control, float speed);
    private static native void toggle(int control, int state);
    private static native String handling();
    private static native String anchors();

    final class Controls {
        private final int session;
        Controls(int session) { this.session = session; }

        @JavascriptInterface
        public void action(int type, int value, int first, int second) {
            // Range checks run before posting: type 0 to 5, value 0 to 611, first and second 0 to
            // 255.
            if (type < 0 || type > 5 || value < 0 || value > 611
                    || first < 0 || first > 255 || second < 0 || second > 255) return;
            owner.runOnUiThread(() -> {
                if (token != session) return;
                // Type 0 leaves; other types become a command carrying all four values.
                if (type == 0) { leave(); return; }
                send.apply("/spcgrotti " + session + " " + type + " " + value
                        + " " + first + " " + second);
            });
        }

        @JavascriptInterface
        public void rotate(int position, float speed) {
            if (token == session) move(position, speed);
        }

        @JavascriptInterface
        public void door(int position, int stage) {
            if (token == session) toggle(position, stage);
        }

        @JavascriptInterface
        public String specs() {
            // A stale interface gets an empty string here and an empty JSON array from points,
            // instead of native data.
            return token == session ? handling() : "";
        }

        @JavascriptInterface
        public String points() {
            return token == session ? anchors() : "[]";
        }
    }
}
