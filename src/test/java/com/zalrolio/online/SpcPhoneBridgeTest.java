/*
 * Runs the phone bridge against a signed-in account. A [SPC_PHONE] bind message builds the phone
 * page, a grant message lets it join the relay, and a second WebSocket opened by the test plays
 * another player's line. From there the tests cover messages, calls, bank and GPS controls, voice
 * notes, music search and playback, nearby tracks and photos. They call the page's PhoneNative
 * interface by reflection and read what the bridge evaluates in the WebView. Waiting polls the
 * main looper, and the bridge is reset after each test.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpcPhoneBridgeTest extends GameRun {
    /**
     * Sixty-four hex characters, used as the fixed last part of every grant string.
     */
    static final String HEX = "ab".repeat(32);
    SpcPhoneBridge phone;
    final List<String> page = new ArrayList<>();
    WebSocket other;
    /**
     * Messages reaching the test's own relay line, read in arrival order with timeouts.
     */
    final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    @Before
    public void signIn() {
        // The middle part of the ID token is unpadded base64url JSON naming the user and expiring
        // an hour from now; the outer parts are fixed.
        String claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"4242\",\"name\":\"Ana\",\"exp\":" + (now() + 3600) + "}").getBytes(StandardCharsets.UTF_8));
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + claims + ".c2ln", null));
        // The bridge under test is the phone held by the game's character bridge, so it receives
        // the messages the game passes on.
        phone = ((SpcCharacterBridge) ReflectionHelpers.getField(game, "mCharacters")).phone;
    }

    @After
    public void hangUp() {
        if (other != null) other.cancel();
        // Reset so the next test does not start with this test's line, page or media still live.
        phone.reset();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A grant is four dot-joined parts: main, the line number, an expiry ten minutes ahead in
     * epoch seconds, and HEX.
     */
    static String grant(int line) {
        return "main." + line + "." + (now() + 600) + "." + HEX;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for at most 10 s, idling the main looper each round so work the bridge
        // posts from other threads gets to run; the assertion fails with the name of what never
        // happened.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The server binds the account (opening the phone or not); the page loads and reports its events. */
    WebView bind(int open) {
        message("[SPC_PHONE]", "{\"op\":\"bind\",\"id\":1234,\"name\":\"Ana\",\"weather\":2,\"open\":" + open + "}");
        WebView web = ReflectionHelpers.getField(phone, "web");
        // Null when the bridge holds no page after the bind; callers passing 0 do not use the
        // result.
        if (web == null) return null;
        ShadowWebView shadow = shadowOf(web);
        // Reporting the load as finished lets the page receive the events that the checks read
        // back.
        shadow.getWebViewClient().onPageFinished(web, "https://phone.spc.invalid/index");
        return web;
    }

    Object controls(WebView web) {
        return shadowOf(web).getJavascriptInterface("PhoneNative");
    }

    /** Asks for the grant as the bridge does after bind, hands in the server's answer, waits for the relay. */
    void online() throws InterruptedException {
        // Moving the clock 5.5 s on lets the bridge send its /spcphoneready request for a grant.
        later(5500);
        assertTrue(Engine.commands.contains("/spcphoneready"));
        message("[SPC_PHONE]", "{\"op\":\"grant\",\"id\":1234,\"grant\":\"" + grant(1234) + "\"}");
        await("online", () -> ReflectionHelpers.<Boolean>getField(phone, "online"));
    }

    /** Another line on the relay, as another player's phone. */
    void otherLine() throws Exception {
        String token = FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
        other = new OkHttpClient().newWebSocket(new Request.Builder().url("https://phone-relay.example/phone/socket")
                .header("X-SPC-Line", grant(2000)).header("Authorization", "Bearer " + token).build(),
                new WebSocketListener() {
                    @Override public void onMessage(WebSocket socket, String text) { heard.add(text); }
                });
        // The relay's first message to a new line reports it online.
        assertTrue(heard.poll(10, TimeUnit.SECONDS).contains("\"online\""));
    }

    String lastJs(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void bindAndGrantConnectTheLineAndAMalformedGrantIsRefused() throws Exception {
        WebView web = bind(1);
        // With the phone open, the page shows the line as starting before any grant arrives.
        assertTrue(lastJs(web), lastJs(web).startsWith("phoneEvent({\"op\":\"lineState\",\"state\":\"starting\""));
        later(5500);
        assertEquals(List.of("/spcphoneready"), Engine.commands.stream().filter(c -> c.startsWith("/spcphone")).toList());
        // An expiry of 99 seconds after the epoch is long past, so this grant is refused and no
        // socket is opened.
        message("[SPC_PHONE]", "{\"op\":\"grant\",\"id\":1234,\"grant\":\"main.1234.99." + HEX + "\"}");
        assertNull(ReflectionHelpers.getField(phone, "socket"));
        message("[SPC_PHONE]", "{\"op\":\"grant\",\"id\":1234,\"grant\":\"" + grant(1234) + "\"}");
        await("online", () -> lastJs(web).contains("\"op\":\"online\",\"line\":1234"));
    }

    @Test
    public void aMessageFromAnotherLineShowsABannerWhileThePhoneIsHidden() throws Exception {
        // Bound with 0, the phone stays hidden, so an incoming message must surface as a banner.
        bind(0);
        online();
        otherLine();
        other.send("{\"op\":\"message\",\"to\":1234,\"row\":{\"kind\":\"sms\",\"body\":\"Cheguei\"}}");
        ViewGroup content = game.findViewById(android.R.id.content);
        await("the banner", () -> content.getChildAt(content.getChildCount() - 1) instanceof TextView);
        TextView banner = (TextView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Mensagens  ·  92000\nCheguei", banner.getText().toString());
        banner.performClick();
        idle();
        assertTrue(phone.active());
        WebView web = ReflectionHelpers.getField(phone, "web");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://phone.spc.invalid/index");
        assertEquals("phoneEvent({\"op\":\"openMessage\",\"peer\":2000,\"mail\":false})", lastJs(web));
        // While the phone shows, a message reaches the page with no banner.
        other.send("{\"op\":\"message\",\"to\":1234,\"row\":{\"body\":\"De novo\"}}");
        await("the page", () -> lastJs(web).contains("De novo"));
        assertEquals(web, content.getChildAt(content.getChildCount() - 1));
    }

    @Test
    public void aCallRingsConnectsAndEnds() throws Exception {
        WebView web = bind(1);
        online();
        otherLine();
        other.send("{\"op\":\"dial\",\"to\":1234}");
        assertTrue(heard.poll(10, TimeUnit.SECONDS).contains("\"dialing\""));
        await("the ring", () -> lastJs(web).contains("\"op\":\"ring\",\"from\":2000"));
        Object controls = controls(web);
        // 25 001 characters are refused by send, which returns false; the short answer message is
        // accepted.
        assertFalse(ReflectionHelpers.callInstanceMethod(controls, "send",
                ReflectionHelpers.ClassParameter.from(String.class, "x".repeat(25001))));
        assertTrue(ReflectionHelpers.callInstanceMethod(controls, "send",
                ReflectionHelpers.ClassParameter.from(String.class, "{\"op\":\"answer\"}")));
        // Answering becomes /spchand 2 in the game and the caller hears connected; the caller's
        // end leaves /spchand 1 as the last command.
        await("the call", () -> Engine.commands.contains("/spchand 2"));
        assertTrue(heard.poll(10, TimeUnit.SECONDS).contains("\"connected\""));
        other.send("{\"op\":\"end\"}");
        await("the end", () -> lastJs(web).contains("\"op\":\"end\""));
        assertEquals("/spchand 1", Engine.commands.get(Engine.commands.size() - 1));
    }

    @Test
    public void thePagesBankGpsAndMediaRouteControlsSendTheirCommands() {
        WebView web = bind(1);
        Object controls = controls(web);
        Engine.commands.clear();
        // Of the four calls, only the bank starting with 0 and the GPS with 3 produce commands; 2
        // and 14 are refused, as the expected list shows.
        call(controls, "bank", 2, 55, 100, 2000);
        call(controls, "bank", 0, 55, 100, 2000);
        call(controls, "gps", 14);
        call(controls, "gps", 3);
        ReflectionHelpers.callInstanceMethod(controls, "mediaRoute", ReflectionHelpers.ClassParameter.from(String.class, "scan"));
        idle();
        assertEquals(List.of("/spcphonebank 0 55 100 2000", "/spcphonegps 3", "/spcmedia scan"),
                Engine.commands.stream().filter(c -> !c.startsWith("/spchand")).toList());
        message("[SPC_PHONE]", "{\"op\":\"route\",\"id\":1234,\"near\":1,\"paired\":1,\"gain\":80}");
        // A route message reaches the page unchanged through spcMediaEvent.
        assertEquals("spcMediaEvent({\"op\":\"route\",\"id\":1234,\"near\":1,\"paired\":1,\"gain\":80})", lastJs(web));
        // A refused bank command is answered to the page with status 9.
        Engine.accept = false;
        call(controls, "bank", 1, 55, 100, 2000);
        assertEquals("phoneEvent({\"op\":\"bank\",\"id\":1234,\"status\":9,\"token\":0})", lastJs(web));
    }

    /** What the page fetches: the WebView asks the bridge's client, off the main thread as the WebView does. */
    WebResourceResponse fetch(WebView web, String url) throws Exception {
        // A minimal GET for a subresource with no headers, enough for the client to route by URL.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse[] answer = new WebResourceResponse[1];
        // shouldInterceptRequest runs on its own thread, as the WebView calls it. join waits up to
        // 15 s, and a timeout leaves the answer null.
        Thread io = new Thread(() -> answer[0] = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request));
        io.start();
        io.join(15000);
        return answer[0];
    }

    static String text(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aVoiceNoteIsPostedAndThePageFetchesIt() throws Exception {
        WebView web = bind(1);
        online();
        Object controls = controls(web);
        ReflectionHelpers.callInstanceMethod(controls, "voiceMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        byte[] note = "voice note placeholder, webm opus".repeat(3).getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.getEncoder().encodeToString(note);
        // The made-up request id is refused, while the 32-hex-character one is accepted.
        assertFalse(ReflectionHelpers.callInstanceMethod(controls, "audio", ReflectionHelpers.ClassParameter.from(String.class, base64),
                ReflectionHelpers.ClassParameter.from(String.class, "not-a-request-id")));
        assertTrue(ReflectionHelpers.callInstanceMethod(controls, "audio", ReflectionHelpers.ClassParameter.from(String.class, base64),
                ReflectionHelpers.ClassParameter.from(String.class, "0123456789abcdef0123456789abcdef")));
        await("the upload", () -> lastJs(web).startsWith("phoneEvent({\"op\":\"uploaded\""));
        // The event is unwrapped from its phoneEvent call to read the asset name, 64 characters
        // long.
        String asset = new org.json.JSONObject(lastJs(web).replaceAll("^phoneEvent\\((.*)\\)$", "$1")).getString("asset");
        assertEquals(64, asset.length());
        // Fetching the asset through the page's own client returns the note's bytes unchanged.
        assertEquals(new String(note, StandardCharsets.UTF_8), text(fetch(web, "https://phone.spc.invalid/audio/" + asset)));
    }

    @Test
    public void musicSearchAnswersFromTheCatalogAndATrackPlaysAnnouncedToTheServer() throws Exception {
        WebView web = bind(1);
        // Search matches the query against the catalog: the paulista track is listed and Rf8Lm is
        // not.
        String found = text(fetch(web, "https://phone.spc.invalid/music/search?q=paulista"));
        assertTrue(found, found.contains("\"id\":\"Dk3pQ\",\"title\":\"Noite na Paulista\"") && !found.contains("Rf8Lm"));
        assertTrue(text(fetch(web, "https://phone.spc.invalid/music/search?browse=genres")).contains("{\"name\":\"Jazz\",\"count\":1}"));
        // A query of a single letter between spaces gets a 404.
        assertEquals(404, fetch(web, "https://phone.spc.invalid/music/search?q=%20a%20").getStatusCode());
        WebResourceResponse cover = fetch(web, "https://phone.spc.invalid/music/cover?q="
                + Uri.encode("https://creatornode.audius.co/content/cover-placeholder/150x150.jpg"));
        // The cover is answered as image/jpeg through the same interception.
        assertEquals("image/jpeg", cover.getMimeType());

        // Robolectric's media player reports every source as 120 000 ms long, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(120000, 0));
        Object controls = controls(web);
        Engine.commands.clear();
        // Playing L3 sends nothing, while playing ADk3pQ sends one /spcmedia play command and the
        // page shows that key as playing.
        media(controls, "play", "L3");
        media(controls, "play", "ADk3pQ");
        assertEquals(List.of("/spcmedia play ADk3pQ 0 50 58"), Engine.commands);
        assertTrue(lastJs(web), lastJs(web).contains("\"k\":\"ADk3pQ\",\"state\":\"playing\""));
        media(controls, "stop", "");
        // Stopping sends /spcmedia stop and the page shows the track paused.
        assertEquals("/spcmedia stop", Engine.commands.get(1));
        assertTrue(lastJs(web), lastJs(web).contains("\"state\":\"paused\""));
    }

    void media(Object controls, String op, String key) {
        // Always passes 0 as the third argument.
        ReflectionHelpers.callInstanceMethod(controls, "mediaControl", ReflectionHelpers.ClassParameter.from(String.class, op),
                ReflectionHelpers.ClassParameter.from(String.class, key), ReflectionHelpers.ClassParameter.from(int.class, 0));
        idle();
    }

    @Test
    public void aNearbyTrackFollowsTheRemoteEnvelopeAndExpires() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(120000, 0));
        bind(0);
        Map<Integer, Object> nearby = ReflectionHelpers.getField(ReflectionHelpers.getField(phone, "media"), "nearby");
        // A gain of 101 is refused and no nearby track is made; 60 makes one under player 5.
        message("[SPC_PHONE]", "{\"op\":\"media\",\"p\":5,\"k\":\"L2\",\"g\":101,\"ms\":0}");
        assertTrue(nearby.isEmpty());
        message("[SPC_PHONE]", "{\"op\":\"media\",\"p\":5,\"k\":\"L2\",\"g\":60,\"ms\":0}");
        Object track = nearby.get(5);
        await("the bundled track", () -> ReflectionHelpers.<Boolean>getField(track, "started"));
        MediaPlayer player = ReflectionHelpers.getField(track, "player");
        // Volume is the gain over 100: 60 gives 0.6 and the later 30 gives 0.3.
        assertEquals(0.6f, shadowOf(player).getLeftVolume(), 0.001f);
        later(2000);
        message("[SPC_PHONE]", "{\"op\":\"media\",\"p\":5,\"k\":\"L2\",\"g\":30,\"ms\":40000}");
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.001f);
        // The update's ms becomes the track's target position, 40 000.
        assertEquals(40000, (int) ReflectionHelpers.getField(track, "target"));
        // Three seconds with no further update and the track expires: it leaves the map and its
        // player is released, which Robolectric shows as END.
        later(3000);
        assertTrue(nearby.isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aPhotoIsTakenFromTheGameSurfaceListedUploadedAndErased() throws Exception {
        WebView web = bind(1);
        online();
        Object controls = controls(web);
        ReflectionHelpers.callInstanceMethod(controls, "cameraMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
        // Camera mode sends /spclens 1 to the game.
        assertTrue(Engine.commands.contains("/spclens 1"));
        ReflectionHelpers.callInstanceMethod(controls, "shootPhoto");
        // The photo comes from the game surface, so the clock moves on 20 ms before waiting for
        // the captured event.
        later(20);
        await("the photo", () -> lastJs(web).startsWith("phoneEvent({\"op\":\"captured\""));
        // The key is the 36-character UUID-shaped value in the event, and the full picture is
        // stored under spc-phone/1234 in the app's files.
        String key = lastJs(web).replaceAll(".*\"key\":\"([a-f0-9-]{36})\".*", "$1");
        assertTrue(new java.io.File(game.getFilesDir(), "spc-phone/1234/" + key + ".full.jpg").isFile());
        photo(controls, "album", 0);
        await("the album", () -> lastJs(web).startsWith("phoneEvent({\"op\":\"album\""));
        // Album page 0 lists the one photo, with a total of 1.
        assertTrue(lastJs(web), lastJs(web).contains("\"keys\":[\"" + key + "\"],\"total\":1"));
        ReflectionHelpers.callInstanceMethod(controls, "upload", ReflectionHelpers.ClassParameter.from(String.class, key),
                ReflectionHelpers.ClassParameter.from(String.class, "fedcba9876543210fedcba9876543210"));
        // The upload answers with the caller's request id and a 64-hex-character asset name, and
        // the shared thumbnail is then served as JPEG.
        await("the upload", () -> lastJs(web).contains("\"op\":\"uploaded\",\"req\":\"fedcba9876543210fedcba9876543210\""));
        String asset = lastJs(web).replaceAll(".*\"asset\":\"([0-9a-f]{64})\".*", "$1");
        assertEquals("image/jpeg", fetch(web, "https://phone.spc.invalid/shared/" + asset + "/thumb").getMimeType());
        // An erase with a "../" name goes first; after the real key's erase the stored file is
        // gone.
        photo(controls, "erase", "../" + key.substring(3));
        photo(controls, "erase", key);
        await("the erase", () -> lastJs(web).startsWith("phoneEvent({\"op\":\"erased\""));
        assertFalse(new java.io.File(game.getFilesDir(), "spc-phone/1234/" + key + ".full.jpg").exists());
    }

    void photo(Object controls, String method, Object value) {
        // The parameter type follows the value: an Integer becomes int, anything else String.
        ReflectionHelpers.callInstanceMethod(controls, method, value instanceof Integer
                ? ReflectionHelpers.ClassParameter.from(int.class, value) : ReflectionHelpers.ClassParameter.from(String.class, value));
    }

    void call(Object controls, String method, int... values) {
        ReflectionHelpers.ClassParameter<?>[] parameters = new ReflectionHelpers.ClassParameter<?>[values.length];
        // Each value is wrapped as an int parameter so reflection finds the method taking ints.
        for (int i = 0; i < values.length; i++) parameters[i] = ReflectionHelpers.ClassParameter.from(int.class, values[i]);
        ReflectionHelpers.callInstanceMethod(controls, method, parameters);
        idle();
    }
}
