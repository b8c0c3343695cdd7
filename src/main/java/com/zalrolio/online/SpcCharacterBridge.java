/*
 * Connects native game code to the Android UI. `handle` takes typed messages from native code,
 * switches on the type tag and routes each payload to one of several panel bridges or to the
 * character-selection WebView, mostly by posting the work to the UI thread. The WebView page calls
 * back through `action`, which checks the input and turns it into "/spcc" commands tagged with the
 * session token. Fields such as `active`, `arriving`, `banned` and the panels' own `active()`
 * states decide which screen may open. Generation counters make stale asynchronous callbacks do
 * nothing after the state they belong to has moved on.
 */
package com.zalrolio.online;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalrolio.launcher.util.CityUpdateLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance of each panel bridge, and most panels share `nativeSendCommand` and
 * `nativeSetOpen` as their only ways back to native code.
 */
public final class SpcCharacterBridge {
    /**
     * Base URL for the inline page. Network loads are blocked and every resource request gets an
     * empty reply, so this URL only gives the page an origin.
     */
    private static final String ORIGIN = "https://spc-character.local/";
    private native void nativeBind();
    private static native void nativeSetIdentity(int player, int flags, String city);
    private static native void nativeSetStaffAccess(boolean allowed);
    private static native void nativeSetUniform(int team, int rank, int skinId, int freeSkins);
    private static native void nativeSetOpen(boolean open);
    private static native void nativeArrival(int generation);
    /**
     * Returns whether the command was sent. Callers treat false as a failure: `action` throws, and
     * the ready flags stay unset so the command is tried again.
     */
    private static native boolean nativeSendCommand(String command);
    private static native void nativeSetAppearance(int player, int flags, int item, String name);

    private final SAMP activity;
    /**
     * Shows the HTML that arrives in `[SPC_FEED]` messages, and is cleared on ban, disconnect and
     * destroy.
     */
    private final SpcFeedOverlay feed = new SpcFeedOverlay();
    final SpcPhoneBridge phone;
    private final SpcGrottiBridge grotti;
    private final SpcGarageBridge garage;
    private final SpcClothesBridge clothes;
    private final SpcAtmBridge atm;
    private final SpcJobsBridge jobs;
    private final SpcBanBridge ban;
    private final SpcRadialBridge radial;
    private final SpcInventoryBridge inventory;
    private final SpcHospitalTabletBridge hospital;
    private final SpcStaffTabletBridge staff;
    private final SpcRgBridge rg;
    private final SpcFlyBridge fly;
    private final SpcTransitionCover cover;
    /**
     * Created lazily by `ensureWeb` and set back to null when its render process dies or on
     * `destroy`, so every use must check it for null.
     */
    private WebView web;
    /**
     * Created lazily on first open; the host's `release` callback and `releaseAnimations` set it
     * back to null.
     */
    private SpcAnimacoesBridge animations;
    /**
     * Does nothing while banned, during the character screen or arrival, while the phone is open,
     * or while the cover blocks. The host sends "/spcmove <slot> <version>" to play and slot 0 to
     * stop. Any failure clears the native modal flag and shows a toast.
     */
    private void showAnimations(boolean open){if(destroyed||banned||active||arriving||phone.active()||cover.isBlocking())return;try{if(animations==null)animations=new SpcAnimacoesBridge(activity,new SpcAnimacoesBridge.Host(){public void modal(boolean value){nativeSetOpen(value);}public boolean play(JSONObject item,int version){return nativeSendCommand("/spcmove "+item.optInt("slot")+" "+version);}public void stop(int version){nativeSendCommand("/spcmove 0 "+version);}public void release(){animations=null;}});animations.open(open);}catch(Exception error){nativeSetOpen(false);Toast.makeText(activity,"Não foi possível abrir as animações.",Toast.LENGTH_SHORT).show();}}
    /**
     * Closes and cancels the current animation but keeps the instance for reuse, unlike
     * `releaseAnimations`.
     */
    private void stopAnimation(){if(animations!=null){animations.close();animations.cancel();}}
    private void releaseAnimations(){if(animations!=null){animations.destroy();animations=null;}}
    /**
     * `active` means the character or ban screen owns input. `loaded` means the page has finished
     * loading. `sceneShown` becomes true only after the cover reports that a finished frame is
     * visible.
     */
    private boolean active, loaded, destroyed, arriving, sceneShown;
    /**
     * Volatile because `handle` sets and reads it on whatever thread calls it, while UI-thread
     * code also reads it.
     */
    private volatile boolean banned;
    /**
     * Each ready command is sent once per connection. A false send leaves the flag unset so the
     * next `[SPC_CHAR]` tries again, and `disconnected` clears all four flags. Volatile, as
     * `handle` reads and sets them on its own thread and `disconnected` clears them on the UI thread.
     */
    private volatile boolean motionAnnounced, mediaAnnounced, phoneAnnounced, garageAnnounced;
    /**
     * Session token from server payloads. A value of 0 or less means there is no session, and both
     * `command` and `action` then do nothing.
     */
    private int token;
    /**
     * Makes an "auth" payload trigger `authenticate` at most once per session; `closeForSpawn` and
     * `disconnected` clear it.
     */
    private boolean authRetried;
    /**
     * Set by the first rendered payload and used only to choose the disconnect message in
     * `disconnected`.
     */
    private boolean everProtocol;
    /**
     * Increases each time an arrival starts or stops, so `arrivalStatus` calls that carry an older
     * generation are dropped.
     */
    private int arrivalGeneration;
    /**
     * Uptime in milliseconds when native code reported the flight stage, or 0 when no flight is
     * running; `render` uses it to shorten later flight durations.
     */
    private long arrivalFlightAt;
    /**
     * Increases whenever earlier render or visual-state callbacks must become stale: on each
     * render, on hide, on gender change and on render-process loss.
     */
    private long visualGeneration;
    /**
     * Last non-error payload. `onPageFinished` replays it when the page finishes loading after the
     * payload arrived.
     */
    private JSONObject pending;
    /**
     * Uptime of the last "look" preview sent, used to throttle previews in `action`.
     */
    private long lastPreview;

    /**
     * All panel bridges are built before `nativeBind`. The constructor ends with
     * `nativeSetOpen(true)`, so input starts out held by the UI until a spawn or a disconnect
     * releases it.
     */
    SpcCharacterBridge(SAMP host) {
        activity = host;
        phone = new SpcPhoneBridge(activity, SpcCharacterBridge::nativeSendCommand);
        grotti = new SpcGrottiBridge(activity, SpcCharacterBridge::nativeSendCommand, SpcCharacterBridge::nativeSetOpen);
        garage = new SpcGarageBridge(activity, SpcCharacterBridge::nativeSendCommand, SpcCharacterBridge::nativeSetOpen);
        clothes = new SpcClothesBridge(activity, SpcCharacterBridge::nativeSendCommand, SpcCharacterBridge::nativeSetOpen);
        atm = new SpcAtmBridge(activity, SpcCharacterBridge::nativeSendCommand, SpcCharacterBridge::nativeSetOpen);
        jobs = new SpcJobsBridge(activity, SpcCharacterBridge::nativeSendCommand, SpcCharacterBridge::nativeSetOpen);
        ban = new SpcBanBridge(activity);
        radial = new SpcRadialBridge(activity, SpcCharacterBridge::nativeSendCommand,
                SpcCharacterBridge::nativeSetOpen,this::showAnimations);
        inventory = new SpcInventoryBridge(activity,
                SpcCharacterBridge::nativeSendCommand,
                SpcCharacterBridge::nativeSetOpen);
        hospital = new SpcHospitalTabletBridge(activity,
                SpcCharacterBridge::nativeSendCommand,
                SpcCharacterBridge::nativeSetOpen);
        staff = new SpcStaffTabletBridge(activity,
                SpcCharacterBridge::nativeSendCommand,
                SpcCharacterBridge::nativeSetOpen);
        rg = new SpcRgBridge(activity,
                SpcCharacterBridge::nativeSendCommand,
                SpcCharacterBridge::nativeSetOpen);
        nativeBind();
        nativeSetStaffAccess(false);
        fly = new SpcFlyBridge(activity);
        cover = new SpcTransitionCover(activity);
        nativeSetOpen(true);
    }

    /** Closes the phone on the UI thread. */
    public void dismissPhone() {
        // The check runs when the posted task runs, so a `destroy` that happens in between turns
        // the call into a no-op.
        activity.runOnUiThread(() -> {
            if (!destroyed) phone.leave();
        });
    }

    /** Opens the radial menu when no other screen or panel is in use. */
    public void openRadial() {
        // The state is checked on the UI thread when the task runs, not when the call is made. Job
        // panels are checked with `isPanelOpen` and animations only when the instance exists.
        activity.runOnUiThread(() -> {
            if (!destroyed && !banned && !active && !arriving
                    && !cover.isBlocking() && !phone.active()
                    && !grotti.active() && !garage.active()&&!clothes.active()&&!atm.active()&&!jobs.isPanelOpen()
                    && (animations==null||!animations.active())) radial.open();
        });
    }

    /**
     * Returns true for every known type even when its payload is malformed, and false only for
     * unknown types. `[SPC_MOVE]` and `[SPC_BAN]` are tested before the ban check, so after a ban
     * every other type is swallowed without effect.
     */
    boolean handle(String type, byte[] data) {
        if ("[SPC_MOVE]".equals(type)) {
            try {
                // The ASCII text is the animation version. A value that is not a number is
                // dropped, but the message still counts as handled.
                int version=Integer.parseInt(new String(data,StandardCharsets.US_ASCII));
                activity.runOnUiThread(()->{if(animations!=null)animations.finished(version);});
            } catch (NumberFormatException ignored) {}
            return true;
        }
        // `banned` is set on the calling thread as soon as the JSON parses, so later messages are
        // dropped even before the UI task runs. Invalid JSON leaves the ban unapplied.
        if ("[SPC_BAN]".equals(type)) {
            try {
                JSONObject payload = new JSONObject(new String(data, StandardCharsets.US_ASCII));
                banned = true;
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    releaseAnimations();
                    phone.reset();grotti.reset();garage.reset();clothes.reset();atm.reset();feed.clear();jobs.reset();radial.reset();inventory.reset();hospital.pause();staff.reset();nativeSetStaffAccess(false);rg.reset();fly.pause();stopArrival();hideWeb();cover.cancel();
                    // Keeps `active` true and the native modal open so that the ban screen holds
                    // input, and `onBack` swallows back presses while `ban.active()`.
                    active = true; nativeSetOpen(true); ban.receive(payload);
                    activity.finishCharacterLoading();
                });
            } catch (Exception ignored) {}
            return true;
        }
        if (banned) return true;
        if ("[SPC_PHONE]".equals(type)) {
            try { JSONObject payload=new JSONObject(new String(data,StandardCharsets.US_ASCII));      activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    // When a payload opens the phone, the other panels and any running animation
                    // are closed first so that only the phone shows.
                    if (payload.optInt("open")==1) { stopAnimation(); atm.leave(); clothes.leave(); garage.leave(); radial.reset(); inventory.reset(); }
                    phone.receive(payload);
                    // Stops animations again after `receive`, in case the payload activated the
                    // phone without the "open" flag.
                    if (phone.active() && animations!=null) stopAnimation();
                });
            } catch (Exception ignored) {}
            return true;
        }
        if ("[SPC_GROTTI]".equals(type)) {
            try { JSONObject payload=new JSONObject(new String(data,StandardCharsets.US_ASCII)); activity.runOnUiThread(()->{if(!destroyed)grotti.receive(payload);});} catch(Exception ignored){}
            return true;
        }
        if ("[SPC_ATM]".equals(type)) {
            try {
                JSONObject payload=new JSONObject(new String(data,StandardCharsets.UTF_8));
                activity.runOnUiThread(()->{if(destroyed)return;
                    // An "open" request that arrives while another screen is busy is rejected by
                    // its token, so the panel never shows over that screen.
                    if("open".equals(payload.optString("op"))&&(active||arriving||cover.isBlocking()||phone.active()||grotti.active()||garage.active()||clothes.active()||jobs.isPanelOpen())){atm.reject(payload.optInt("token"));return;}
                    if("open".equals(payload.optString("op"))){radial.reset();inventory.reset();}
                    atm.receive(payload);
                });
            } catch (JSONException ignored) {}
            return true;
        }
        if ("[SPC_CLOTHES]".equals(type)) {
            try {
                JSONObject payload=new JSONObject(new String(data,StandardCharsets.UTF_8));
                activity.runOnUiThread(()->{if(destroyed)return;
                    // Same gate as the ATM, but a blocked open is answered with `closeSession` and
                    // the token.
                    if("open".equals(payload.optString("op"))&&(active||arriving||cover.isBlocking()||phone.active()||grotti.active()||garage.active()||atm.active()||jobs.isPanelOpen())){clothes.closeSession(payload.optInt("token"));return;}
                    if("open".equals(payload.optString("op"))){radial.reset();inventory.reset();}
                    clothes.receive(payload);
                });
            } catch (JSONException ignored) {}
            return true;
        }
        if ("[SPC_GARAGE]".equals(type)) {
            try {
                JSONObject payload = new JSONObject(new String(data, StandardCharsets.US_ASCII));
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    // Same gate as the ATM and clothes panels, with the garage left out of the
                    // busy list and the ATM in it.
                    if ("open".equals(payload.optString("op"))
                            && (active || arriving || cover.isBlocking()
                            || phone.active() || grotti.active()||clothes.active()||atm.active()||jobs.isPanelOpen())) {
                        garage.closeSession(payload.optInt("token"));
                        return;
                    }
                    if ("open".equals(payload.optString("op"))) { radial.reset(); inventory.reset(); }
                    garage.receive(payload);
                });
            } catch (JSONException ignored) {}
            return true;
        }
        if ("[SPC_AGENCY]".equals(type)) {
            try {
                JSONObject payload=new JSONObject(new String(data,StandardCharsets.US_ASCII));
                // Any agency message closes the radial menu before the jobs bridge handles it.
                activity.runOnUiThread(()->{if(!destroyed){radial.reset(); jobs.receive(payload);}});
            } catch(Exception ignored){}
            return true;
        }
        if ("[SPC_INV]".equals(type)) {
            // Passed on as raw text; the inventory bridge does its own parsing.
            String json = new String(data, StandardCharsets.US_ASCII);
            activity.runOnUiThread(() -> { if (!destroyed) inventory.receive(json); });
            return true;
        }
        if ("[SPC_RG]".equals(type)) {
            try {
                JSONObject payload = new JSONObject(new String(data, StandardCharsets.US_ASCII));
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    String message = payload.optString("type");
                    // Only "view" and "capture" messages close the radial menu, so other RG
                    // updates leave it open.
                    if ("view".equals(message) || "capture".equals(message)) radial.reset();
                    rg.receive(payload);
                });
            } catch (JSONException ignored) {}
            return true;
        }
        if ("[SPC_FLY]".equals(type)) {
            // Trimmed text "1" enables flying, and any other payload disables it.
            boolean enabled = "1".equals(new String(data, StandardCharsets.US_ASCII).trim());
            activity.runOnUiThread(() -> {if(!destroyed)fly.setEnabled(enabled);});
            return true;
        }
        if ("[SPC_ID]".equals(type)) {
            // Expects "<player> <flags> <hex>". The split limit of 3 keeps any further spaces
            // inside the third part, which then fails the hex parse.
            String[] parts=new String(data,StandardCharsets.US_ASCII).trim().split(" ",3);
            try {
                // The hex text must have an even length of at most 260 characters, two characters
                // per byte, so at most 130 bytes reach UTF-8 decoding. This native call runs on
                // the calling thread, not the UI thread.
                if(parts.length==3&&parts[2].length()<=260&&parts[2].length()%2==0){
                    byte[] raw=new byte[parts[2].length()/2];
                    for(int i=0;i<raw.length;i++)raw[i]=(byte)Integer.parseInt(parts[2].substring(i*2,i*2+2),16);
                    nativeSetIdentity(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),
                            new String(raw,StandardCharsets.UTF_8));
                }
            }catch(NumberFormatException ignored){}
            return true;
        }
        if ("[SPC_UNIFORM]".equals(type)) {
            // Needs exactly four integer fields. A bad number is ignored, but the message still
            // counts as handled.
            String[] parts=new String(data,StandardCharsets.US_ASCII).trim().split(" ",4);
            try{if(parts.length==4)nativeSetUniform(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),Integer.parseInt(parts[3]));}catch(NumberFormatException ignored){}
            return true;
        }
        if ("[SPC_LOOK]".equals(type)) {
            // The limit of 4 keeps spaces inside the last field. For example, "1 2 3 a b" gives
            // the name "a b".
            String[] parts=new String(data,StandardCharsets.US_ASCII).trim().split(" ",4);
            try{if(parts.length==4)nativeSetAppearance(Integer.parseInt(parts[0]),Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]),parts[3]);}catch(NumberFormatException ignored){}
            return true;
        }
        // The ready commands go out on the calling thread before the render task is posted, and
        // only for non-error payloads. JSON that fails to parse is reported to the cover instead
        // of rendered.
        if ("[SPC_CHAR]".equals(type)) {
            try {
                JSONObject payload = new JSONObject(new String(data, StandardCharsets.US_ASCII));
                if (!"error".equals(payload.optString("type"))) {
                    if (!phoneAnnounced) phoneAnnounced = nativeSendCommand("/spcphoneready");
                    if (!motionAnnounced) motionAnnounced = nativeSendCommand("/spchand 4");
                    if (!mediaAnnounced) mediaAnnounced = nativeSendCommand("/spcmedia hello");
                    if (!garageAnnounced) garageAnnounced = nativeSendCommand("/spcgarageready");
                }
                activity.runOnUiThread(() -> render(payload));
            } catch (Exception ignored) {
                cover.report("protocol_json_invalid");
            }
            return true;
        }
        if ("[SPC_FEED]".equals(type)) {
            // Decoded as windows-1252, unlike the ASCII or UTF-8 used for the other types.
            String html = new String(data, Charset.forName("windows-1252"));
            activity.runOnUiThread(() -> {if(!destroyed)feed.show(activity,html);});
            return true;
        }
        return false;
    }

    /**
     * Does nothing if a view already exists. It builds a transparent, hardware-layered WebView
     * with JavaScript on and file, content, storage and cache access off. It then adds the view
     * over the activity and loads the "character" asset text under `ORIGIN`.
     */
    private void ensureWeb() {
        if (web != null) return;
        web = new WebView(activity);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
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
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        // Exposes this object's `@JavascriptInterface` methods, in this code `action`, to the page
        // as `SpcCharacterNative`.
        web.addJavascriptInterface(this, "SpcCharacterNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Answers every resource request with an empty body, so the page can load nothing
                // beyond its inline HTML.
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            // The `v == web` check ignores views that have already been replaced. The payload held
            // in `pending` is rendered now because `render` skips JavaScript until `loaded` is
            // true.
            @Override public void onPageFinished(WebView v, String url) { if(!destroyed&&v==web){loaded=true;if(pending!=null)render(pending);} }
            // Detaches and destroys the dead view. Returning true tells WebView the app handled
            // the loss. Only the current view resets state, and the `visualGeneration` bump makes
            // pending render callbacks stale.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                if (v.getParent() instanceof ViewGroup) ((ViewGroup)v.getParent()).removeView(v);
                v.destroy();
                if (v != web) return true;
                web = null; loaded = false; pending = null; visualGeneration++;
                // Turns the loss into a loading failure once, and not at all when the cover has
                // already failed or a ban is in force.
                if (!destroyed && !banned && !cover.hasFailed()) {
                    cover.report(detail.didCrash() ? "character_webview_crashed" : "character_webview_stopped");
                    cover.fail("A tela do personagem foi encerrada pelo Android. Volte ao início e tente novamente.");
                    activity.finishCharacterLoading();
                }
                return true;
            }
            // Every navigation is refused, so the page stays on its loaded document.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {return true;}
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {return true;}
        });
        // The view covers the whole content area.
        activity.addContentView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        web.loadDataWithBaseURL(ORIGIN, SpcAssets.text(activity, "character"), "text/html", "UTF-8", null);
    }

    /**
     * Renders server payloads and the payloads built locally by `arrivalStatus` and by `action` on
     * error. The radial, staff, hospital and close types return early without touching the
     * WebView. Every other type shows the WebView and sends the payload to the page's
     * `SpcCharacter.render`.
     */
    private void render(JSONObject payload) {
        if (destroyed || banned || cover.hasFailed()) return;
        everProtocol = true;
        String type = payload.optString("type");
        if ("radial_help".equals(type)) {
            radial.showHelpStatus(payload.optInt("id"),payload.optInt("online"),payload.optInt("pending")!=0);
            return;
        }
        if ("radial_report".equals(type)) {
            radial.showReportResult(payload.optInt("request"),payload.optInt("ok")!=0,
                    payload.optString("message"));
            return;
        }
        if ("staff_access".equals(type)) {
            // Any level above zero grants access. A denial also resets the staff tablet so that an
            // open session ends.
            boolean allowed=payload.optInt("level")>0;
            nativeSetStaffAccess(allowed);if(!allowed)staff.reset();return;
        }
        if("staff".equals(type)){if("begin".equals(payload.optString("op")))radial.reset();staff.receive(payload);return;}
        if("hospital".equals(type)){if("begin".equals(payload.optString("op")))radial.reset();hospital.receive(payload);return;}
        if ("close".equals(type)) { closeForSpawn(); return; }
        // Every payload that carries a token replaces the current one. A positive token resends
        // the three ready commands each time.
        if (payload.has("token")) {
            token = payload.optInt("token", 0);
            if (token > 0) {
                command("hospitalready");
                command("hospready");
                command("staffready 2");
            }
        }
        // Only the first "arrival" payload starts an arrival. It raises the generation before
        // `nativeArrival`, so `arrivalStatus` calls from earlier runs no longer match.
        if ("arrival".equals(type) && !arriving) {
            arriving = true;
            cover.begin(false, false, true);
            nativeArrival(++arrivalGeneration);
        }
        // A selection or creation screen arriving mid-arrival cancels it: the generation bump
        // drops late status calls, and `nativeArrival(0)` stops the native side.
        if (("slots".equals(type) || "create".equals(type)) && arriving) {
            arriving = false; arrivalGeneration++; nativeArrival(0); cover.begin(false, true, true);
        }
        if ("auth".equals(type) && !authRetried) {
            authRetried = true;
            // A failed `authenticate` has already failed the cover, so rendering stops here.
            if (!authenticate()) return;
        }
        // Chooses the cover mode. Maintenance errors and errors before any scene was shown fail
        // loading and stop. Errors after a scene was shown just show the cover again, and other
        // types use the default mode.
        boolean arrivalFlight = "arrival".equals(type) && "flight".equals(payload.optString("stage"));
        if (arrivalFlight) cover.begin(false, false, true);
        else if ("error".equals(type)) {
            if (!sceneShown && "maintenance".equals(payload.optString("code"))) {
                cover.report("server_maintenance");
                CityUpdateLog.w("CHARACTER_LOADING", "server_maintenance");
                cover.fail("Servidor em manutenção. Tente novamente mais tarde.");
                activity.finishCharacterLoading();
                return;
            }
            if (sceneShown) cover.begin(false, true, true);
            else {
                cover.fail(payload.optString("message", "Não foi possível entrar. Tente novamente."));
                activity.finishCharacterLoading();
                return;
            }
        }
        else cover.begin(false, true, false);
        cover.protocol(type);
        active = true;
        nativeSetOpen(true);
        // Error payloads are not stored, so a page reload replays the last real screen rather than
        // an error.
        if (!"error".equals(type)) pending = payload;
        // WebView construction can throw a RuntimeException on devices where the system WebView is
        // unusable; that ends loading with a failure message.
        try { ensureWeb(); } catch (RuntimeException error) {
            Log.e("SPC Character", "Falha ao abrir WebView do personagem", error);
            cover.report("character_webview_unavailable");
            cover.fail("Não foi possível abrir a tela do personagem. Confira o Android System WebView e tente novamente.");
            activity.finishCharacterLoading();
            return;
        }
        web.setVisibility(android.view.View.VISIBLE);
        web.bringToFront();
        cover.front();
        activity.finishCharacterLoading();
        if (arrivalFlight && arrivalFlightAt > 0) {
            // Shortens the flight by the time already flown, with a floor of 1600 ms. For example,
            // 10000 ms after the flight started it is 27600 - 10000 = 17600, and after 27000 ms
            // the result of 600 is raised to 1600.
            try { payload.put("duration", Math.max(1600, 27600-(SystemClock.uptimeMillis()-arrivalFlightAt))); }
            catch (Exception ignored) {}
        }
        // While the page is still loading, nothing is sent here and `onPageFinished` replays
        // `pending` instead.
        if (loaded) {
            long visual = ++visualGeneration;
            // Only these screens, plus the flight stage, lift the loading cover once their frame
            // is drawn. Other payloads leave the cover as it is.
            boolean readyAfter = "slots".equals(type) || "create".equals(type) || "error".equals(type) || arrivalFlight;
            // The payload's JSON text is spliced in as an object literal. The script returns true
            // only if `SpcCharacter.render` exists and runs without throwing, and the result
            // arrives as the string "true".
            web.evaluateJavascript("(function(){try{if(!window.SpcCharacter||typeof window.SpcCharacter.render!=='function')return false;window.SpcCharacter.render(" + payload + ");return true;}catch(e){return false;}})();", result -> {
                // Drops the result if the view was replaced or a newer render, hide or gender
                // change has since raised `visualGeneration`.
                if (destroyed || web == null || visual != visualGeneration) return;
                if (!"true".equals(result)) {
                    cover.report("interface_render_failed");
                    cover.fail("Não foi possível abrir a interface de personagem. Volte ao início e tente novamente.");
                    return;
                }
                // The callback fires once the DOM state from this render is ready to draw.
                // `sceneShown` is set only after the cover confirms it is visible.
                web.postVisualStateCallback(visual, new WebView.VisualStateCallback() {
                    @Override public void onComplete(long id) {
                        if (!destroyed && active && visual == visualGeneration && readyAfter) {
                            cover.visualReady(() -> sceneShown = true);
                        }
                    }
                });
            });
        }
    }

    /**
     * Raising the generation first makes any pending render or visual callback stale. The keyboard
     * is hidden so it does not stay over the game once the view is gone.
     */
    private void hideWeb() {
        visualGeneration++;
        if (web != null) {
            web.clearFocus();
            web.setVisibility(android.view.View.GONE);
            InputMethodManager input = (InputMethodManager)
                    activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
        }
    }

    /**
     * The generation bump invalidates any `arrivalStatus` already on its way, and
     * `nativeArrival(0)` tells native code to stop the arrival.
     */
    private void stopArrival() { arriving = false; arrivalGeneration++; arrivalFlightAt=0; nativeArrival(0); }

    /**
     * Clears the session token and the pending payload so that later page actions do nothing.
     * Native input stays held until the cover shows a finished frame, and then
     * `nativeSetOpen(false)` releases it.
     */
    private void closeForSpawn() {
        stopAnimation();
        cover.begin(true, true, false); nativeSetOpen(true); stopArrival(); active = false; token = 0; pending = null; authRetried = false; hideWeb();
        activity.finishCharacterLoading();
        cover.visualReady(() -> { sceneShown = true; nativeSetOpen(false); });
    }

    /** Resets every panel and the session state after the connection is lost. */
    public void disconnected() {
        // A full reset that also clears the ready flags, so they are sent again on the next
        // connection. If loading was still covered, the disconnect becomes a failure with a
        // message chosen by `everProtocol`; otherwise the cover is cancelled.
        activity.runOnUiThread(() -> {
            if (destroyed || banned) return;
            phone.reset();grotti.reset();garage.reset();clothes.reset();atm.reset();feed.clear();jobs.reset();radial.reset();inventory.reset();hospital.reset();staff.reset();nativeSetStaffAccess(false);rg.reset();fly.destroy();stopArrival();sceneShown=false;releaseAnimations();
            motionAnnounced=false;mediaAnnounced=false;phoneAnnounced=false;garageAnnounced=false;
            active=false;token=0;pending=null;authRetried=false;hideWeb();nativeSetOpen(false);
            if (cover.hasFailed()) return;
            if (cover.isBlocking()) {
                String reason = everProtocol
                        ? "disconnect_during_character_load" : "disconnect_before_auth";
                cover.report(reason);
                CityUpdateLog.w("CHARACTER_LOADING", reason);
                cover.fail(everProtocol
                        ? "A conexão com o servidor foi encerrada durante a entrada."
                        : "A conexão com o servidor foi encerrada antes do login. Tente entrar novamente.");
                activity.finishCharacterLoading();
            } else cover.cancel();
        });
    }

    /**
     * Runs on host pause. Most panels are left or paused rather than reset, while inventory is
     * reset and RG is cancelled. `resume` restarts only the phone and jobs.
     */
    void pause(){stopAnimation();phone.pause();grotti.leave();garage.leave();clothes.leave();atm.leave();jobs.pause();inventory.reset();hospital.pause();staff.pause();rg.cancel();fly.pause();}
    void resume(){phone.resume();jobs.resume();}
    void networkReady(){activity.runOnUiThread(()->{if(!destroyed)cover.networkReady();});}

    /**
     * Asks each layer in a fixed order and the first one that consumes the press wins. A blocking
     * cover swallows back presses. An active screen passes back to the page unless it is arriving
     * or unloaded, and still consumes the press.
     */
    boolean onBack() {
        if(ban.active())return true;
        if(animations!=null&&animations.close())return true;
        if(phone.leave())return true;
        if(grotti.leave())return true;
        if(atm.leave())return true;
        if(clothes.leave())return true;
        if(garage.leave())return true;
        if(jobs.onBack())return true;if(radial.onBack())return true;if(inventory.onBack())return true;if(staff.onBack())return true;if(hospital.onBack())return true;if(rg.onBack())return true;if(fly.onBack())return true;if (cover.isBlocking()) return true;
        if (!active) return false;
        if (!arriving && web != null && loaded) web.evaluateJavascript("window.SpcCharacter.back();", null);
        return true;
    }

    /** Reports the native arrival stage: 0 failed, 1 flight, 2 arrived. */
    public void arrivalStatus(int generation, int stage) {
        // Drops calls from an older arrival generation or from a screen with no session. Stage 1
        // records when the flight started, and other stages show the cover again. A synthetic
        // "arrival" payload is then rendered; since `arriving` is still true, it cannot restart
        // the arrival.
        activity.runOnUiThread(() -> {
            if(destroyed||!active||!arriving||token<=0||generation!=arrivalGeneration)return;
            if (stage==1) arrivalFlightAt=SystemClock.uptimeMillis(); else cover.begin(true,true,true);
            try{JSONObject payload=new JSONObject();payload.put("type","arrival");payload.put("stage",stage==1?"flight":"ending");payload.put("duration",27600);render(payload);}
            catch(Exception ignored){}
            // Stage 2 reports "arrived" and stage 0 reports "arrivalfailed"; stage 1 sends
            // nothing.
            if(stage==2) command("arrived"); else if(stage==0) command("arrivalfailed");
        });
    }

    void destroy() {
        // `destroyed` is set first so that UI tasks already queued return at their checks.
        destroyed=true;releaseAnimations();phone.reset();grotti.reset();garage.reset();clothes.reset();atm.reset();feed.clear();jobs.destroy();ban.reset();inventory.reset();hospital.destroy();staff.destroy();nativeSetStaffAccess(false);rg.reset();stopArrival();fly.destroy();cover.destroy();nativeSetOpen(false);hideWeb();
        if (web != null) {
            web.removeJavascriptInterface("SpcCharacterNative");
            ((ViewGroup)web.getParent()).removeView(web);
            web.destroy();web = null;
        }
    }

    /**
     * Prefixes the session token. For example, token 7 and text "sync" send "/spcc 7 sync".
     * Without a token it sends nothing and returns false.
     */
    private boolean command(String text) { return token > 0 && nativeSendCommand("/spcc " + token + " " + text); }

    /** Sends the Google account id and the device identity to the server. */
    private boolean authenticate() {
        // The account id must be 8 to 63 characters from letters, digits, "_", "." and "-". The
        // device identity must be 64 lowercase hex digits. Every failed check fails the cover and
        // returns false.
        if(banned||destroyed||cover.hasFailed())return false;
        String gpgid=activity.getGoogleAccountId();
        if(gpgid==null||!gpgid.matches("[A-Za-z0-9_.-]{8,63}")){
            return authenticationFailed("Sua sessão Google não está disponível. Volte ao início e entre novamente.");
        }
        try {
            String identity = SpcDeviceIdentity.get(activity);
            if (!identity.matches("[0-9a-f]{64}")) {
                return authenticationFailed("Não foi possível preparar a identificação do aplicativo. Volte ao início e tente novamente.");
            }
            if (!nativeSendCommand("/gauth " + gpgid + " " + identity)) {
                return authenticationFailed("Não foi possível enviar a autenticação. Volte ao início e tente novamente.");
            }
            return true;
        } catch (Exception error) {
            return authenticationFailed("Não foi possível preparar a identificação do aplicativo. Volte ao início e tente novamente.");
        }
    }

    /**
     * Fails the cover, ends loading and returns false, so callers can return its result directly.
     */
    private boolean authenticationFailed(String message){cover.fail(message);activity.finishCharacterLoading();return false;}

    /**
     * Encodes a string as lowercase hex of its UTF-8 bytes, throwing if there are more than `max`
     * bytes. For example, "Ana" is 3 bytes and gives 6 hex digits, so hex output is always twice
     * the byte count.
     */
    private static String hex(String value, int max) throws Exception {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        if (data.length > max) throw new Exception("Texto longo");
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte item : data) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Accepts 12 to 14 integers, each from 0 to 1000. Index 12 may be at most 5, and index 13 must
     * be from 1 to 22. Valid values are joined with commas, and anything else throws.
     */
    private static String look(JSONArray values) throws Exception {
        if (values == null || values.length() < 12 || values.length() > 14) throw new Exception("Aparencia invalida");
        StringBuilder out = new StringBuilder();
        for (int i=0;i<values.length();i++) {
            int value = values.getInt(i);
            if (value < 0 || value > 1000 || (i==12&&value>5) || (i==13&&(value<1||value>22))) throw new Exception("Aparencia invalida");
            if (i>0) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    /**
     * WebView calls this off the UI thread, so only the null and length checks run here. The rest
     * is posted to the UI thread and ignored unless a session is active and no arrival is running.
     */
    @JavascriptInterface
    public void action(String type, String json) {
        if (type == null || json == null || json.length() > 6000) return;
        activity.runOnUiThread(() -> {
            if (!active || destroyed || token <= 0 || arriving) return;
            try {
                JSONObject data = new JSONObject(json);
                int slot = data.optInt("slot", -1);
                switch (type) {
                    case "select":
                    case "spawn":
                    case "new":
                        // Slots run from 0 to 3; any other index is dropped silently, without an
                        // error render.
                        if (slot < 0 || slot >= 4) return;
                        cover.begin(true, true, true);
                        if (!command(type + " " + slot)) throw new Exception("Fila ocupada");
                        break;
                    case "delete":
                        if (slot < 0 || slot >= 4) return;
                        cover.begin(true, true, true);
                        if (!command(type + " " + slot)) throw new Exception("Fila ocupada");
                        break;
                    // Calls `authenticate` directly, so the page can retry authentication even
                    // after `authRetried` is set.
                    case "auth": authenticate(); break;
                    case "sync": command("sync"); break;
                    case "cancel":
                        cover.begin(true, true, true);
                        command("cancel");
                        break;
                    case "create":
                        if (slot < 0 || slot >= 4) return;
                        // Joins the fields with "|": hex-encoded names, city and history, then
                        // birth, gender and height as they are, then the look list. Any missing
                        // field or over-long text throws to the error path.
                        String payload = hex(data.getString("first").trim(), 64) + "|" +
                                hex(data.getString("last").trim(), 64) + "|" +
                                hex(data.getString("city").trim(), 96) + "|" +
                                data.getString("birth") + "|" + data.getInt("gender") + "|" +
                                data.getInt("height") + "|" + hex(data.optString("history", ""), 600) + "|" +
                                look(data.getJSONArray("look"));
                        // The pattern also applies to the raw birth, gender and height fields, so
                        // any character outside hex digits, ",", "|" and "-" rejects the whole
                        // form.
                        if (payload.length() > 2200 || !payload.matches("[0-9a-fA-F,|\\-]+")) throw new Exception("Dados invalidos");
                        cover.begin(true, true, true);
                        // Sends the form as "begin <slot> <length>", then 80-character parts
                        // numbered from 0, then "commit". For example, a 170-character payload
                        // goes out as parts 0 and 1 of 80 characters and part 2 of 10.
                        command("begin " + slot + " " + payload.length());
                        int part = 0;
                        for (int position=0;position < payload.length();position += 80) {
                            if (!command("part " + (part++) + " " + payload.substring(position, Math.min(position + 80, payload.length()))))
                                throw new Exception("Fila ocupada");
                        }
                        command("commit");
                        break;
                    case "gender":
                        int gender = data.getInt("gender");
                        if (gender!=1&&gender!=2) return;
                        cover.begin(true, true, true);
                        // Registers its own visual callback so that the cover lifts after the next
                        // drawn frame, without the screen-type check used in `render`.
                        long visual = ++visualGeneration;
                        if (web != null) web.postVisualStateCallback(visual, new WebView.VisualStateCallback() {
                            @Override public void onComplete(long id) {
                                if (!destroyed && active && visual == visualGeneration) cover.visualReady(null);
                            }
                        });
                        command("gender " + gender);
                        break;
                    case "look":
                        long now = SystemClock.uptimeMillis();
                        // Sends at most one preview per 65 ms, and extra events are dropped, not
                        // queued. For example, events at 0, 40 and 70 ms send previews only at 0
                        // and 70 ms.
                        if (now - lastPreview >= 65) { lastPreview = now; command("look " + look(data.getJSONArray("look"))); }
                        break;
                    case "rotate":
                        // The angle is clamped to -180..180, so 250 is sent as 180.
                        command("rotate " + Math.max(-180, Math.min(180, data.getInt("angle"))));
                        break;
                    case "camera":
                        int camera = data.getInt("camera");
                        // Cameras 0 to 2 are accepted, and any other value is ignored.
                        if (camera >= 0 && camera < 3) command("camera " + camera);
                        break;
                }
            } catch (Exception ignored) {
                // Any failure in the switch renders a local error payload. `render` turns it into
                // a cover after a scene was shown, or a loading failure before that.
                try {
                    JSONObject error = new JSONObject();
                    error.put("type", "error");
                    error.put("message", "Revise os dados e tente novamente.");
                    render(error);
                } catch (Exception ignoredToo) {}
            }
        });
    }
}
