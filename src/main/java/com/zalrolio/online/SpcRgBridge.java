/*
 * Runs an identity-card flow driven by JSON messages from the server through receive. "view"
 * downloads a base64 photo in chunks and shows the card; "capture" lets the player photograph the
 * game surface, sign by typing the name, and upload the photo in chunks. Every command is prefixed
 * with the token and nonce from the opening message, and a nonzero nonce means a session is
 * active. generation rises on each reset, so delayed tasks, timeouts and PixelCopy callbacks from
 * an earlier session do nothing, and any error or timeout cancels, which notifies the server and
 * removes the views.
 */
package com.zalrolio.online;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SpcRgBridge {
    /**
     * A false return means the command was not delivered, which sendChecked treats as fatal to the
     * session.
     */
    interface Sender { boolean send(String command); }
    interface Hud { void setHidden(boolean hidden); }

    private static native String nativePage();

    /**
     * Runs timeouts, delayed enables and PixelCopy callbacks on the UI thread;
     * removeCallbacksAndMessages(null) clears all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SAMP activity;
    private final Sender sender;
    private final Hud hud;
    private FrameLayout root;
    private WebView web;
    private JSONObject meta;
    /**
     * Base64 photo being uploaded; offset marks the end of the last part sent and must match the
     * server's ack.
     */
    private String upload;
    /**
     * Base64 photo being downloaded, whose final length must equal expected.
     */
    private StringBuilder download;
    private int token, nonce, offset, expected, generation;
    /**
     * True while a photo copy runs or an upload is in progress; blocks a second capture and gates
     * ack handling.
     */
    private boolean busy;

    SpcRgBridge(SAMP activity, Sender sender, Hud hud) {
        this.activity = activity;
        this.sender = sender;
        this.hud = hud;
    }

    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }

    private String command(String action) {
        // For token 12, nonce 34 and action "get 0" this builds "/spcc 12 rg 34 get 0".
        return "/spcc " + token + " rg " + nonce + " " + action;
    }

    private boolean send(String action) {
        // With no session, meaning token or nonce is 0, nothing reaches the sender and the result
        // is false.
        return token > 0 && nonce > 0 && sender.send(command(action));
    }

    private void sendChecked(String action) {
        if (!send(action)) {
            toast("Falha no envio. Tente novamente.");
            cancel();
        }
    }

    private void armTimeout() {
        int current = generation;
        // Only one timer exists at a time because all handler tasks are cleared first; the 25 s
        // timeout acts only if no reset happened since.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> {
            if (current == generation) {
                toast("Tempo de resposta esgotado.");
                cancel();
            }
        }, 25000L);
    }

    void reset() {
        // The HUD is restored only when a session had hidden it.
        if (nonce != 0) hud.setHidden(false);
        // Bumping generation invalidates every callback captured before this reset.
        generation++;
        handler.removeCallbacksAndMessages(null);
        clearViews();
        meta = null;
        upload = null;
        download = null;
        offset = expected = nonce = token = 0;
        busy = false;
    }

    private void clearViews() {
        if (root != null) {
            View focus = root.findFocus();
            if (focus != null) {
                InputMethodManager input = (InputMethodManager)
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                focus.clearFocus();
            }
        }
        if (web != null) {
            web.stopLoading();
            if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        if (root != null) {
            if (root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
            root = null;
        }
    }

    void cancel() {
        // The server is told only when a session is active, and a failed send is ignored since the
        // reset follows anyway.
        if (nonce > 0) send("cancel");
        reset();
    }

    boolean onBack() {
        if (nonce == 0) return false;
        cancel();
        return true;
    }

    private static String unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            // Each pair of characters is parsed in base 16 into one byte, and the bytes are read
            // as UTF-8.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String date(String value) {
        // A value shaped YYYY-MM-DD becomes DD/MM/YYYY; anything else, including an empty string,
        // becomes "A EMITIR".
        if (value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            return value.substring(8, 10) + '/' + value.substring(5, 7) + '/' + value.substring(0, 4);
        }
        return "A EMITIR";
    }

    void receive(JSONObject data) {
        try {
            String type = data.getString("type");
            // "close" ends the flow without checking the nonce.
            if ("close".equals(type)) {
                reset();
                return;
            }
            if ("capture".equals(type) || "view".equals(type)) {
                // A new capture or view always resets first, replacing any session still open.
                reset();
                meta = data;
                token = data.getInt("token");
                nonce = data.getInt("nonce");
                hud.setHidden(true);
                if ("capture".equals(type)) {
                    captureScreen();
                    return;
                }
                expected = data.getInt("size");
                // Sizes outside 100 to 16000 throw, and the catch below shows a toast and cancels.
                if (expected < 100 || expected > 16000) throw new Exception("size");
                download = new StringBuilder(expected);
                waitScreen("Carregando RG...");
                armTimeout();
                sendChecked("get 0");
                return;
            }
            // After a session starts, messages must carry its nonce; others, or ones without a
            // nonce (optInt gives 0), are silently ignored.
            if (nonce == 0 || data.optInt("nonce") != nonce) return;
            if ("photo".equals(type) && download != null) {
                String part = data.getString("data");
                // Each chunk must start exactly where the download stopped, be non-empty base64
                // text and not pass expected; with expected 300 and 200 held, a chunk at offset
                // 200 of 100 characters completes it.
                if (data.getInt("offset") != download.length() || part.isEmpty() ||
                        !part.matches("[A-Za-z0-9+/=]+") ||
                        download.length() + part.length() > expected) throw new Exception("photo");
                download.append(part);
                if (download.length() == expected) {
                    // The finished download stops the timeout and shows the card read-only.
                    handler.removeCallbacksAndMessages(null);
                    showCard(download.toString(), false);
                } else {
                    armTimeout();
                    sendChecked("get " + download.length());
                }
            } else if ("ack".equals(type) && upload != null && busy) {
                if (data.getInt("offset") != offset) throw new Exception("offset");
                armTimeout();
                // With a 250-character photo, acks at 0, 110 and 220 send parts [0,110), [110,220)
                // and [220,250), and the ack at 250 sends commit.
                if (offset == upload.length()) sendChecked("commit");
                else {
                    int start = offset;
                    offset = Math.min(offset + 110, upload.length());
                    sendChecked("part " + start + ' ' + upload.substring(start, offset));
                }
            }
        } catch (Exception ignored) {
            toast("Erro ao abrir ou salvar RG.");
            cancel();
        }
    }

    private void makeRoot() {
        // Existing views are removed first so only one overlay root exists; being clickable it
        // keeps touches from reaching the game.
        clearViews();
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClickable(true);
        activity.addContentView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.bringToFront();
    }

    private Button button(String text, Runnable action) {
        Button value = new Button(activity);
        value.setText(text);
        value.setAllCaps(false);
        value.setOnClickListener(view -> action.run());
        return value;
    }

    /**
     * Adds a centred row to root at the given gravity with 8 dp margins, so root must already
     * exist.
     */
    private LinearLayout controls(int gravity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        lp.setMargins(dp(8), dp(8), dp(8), dp(8));
        root.addView(row, lp);
        return row;
    }

    private TextView label(String text) {
        TextView value = new TextView(activity);
        value.setText(text);
        value.setTextColor(Color.WHITE);
        value.setTextSize(15f);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(12), dp(6), dp(12), dp(6));
        value.setBackgroundColor(0xB0000000);
        return value;
    }

    private void waitScreen(String text) {
        makeRoot();
        root.addView(label(text), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        controls(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).addView(
                button("Cancelar", this::cancel));
    }

    /**
     * Centres a 3:4 portrait frame no taller than 58% of the surface and no wider than 92% of it;
     * at 1920×1080 the height is min(626, 2355) = 626, the width 469, and the rect starts at left
     * 725, top 227.
     */
    private Rect crop(SurfaceView surface) {
        int width = surface.getWidth(), height = surface.getHeight();
        int frameHeight = Math.min((int) (height * 0.58),
                (int) (width * 0.92 * 4.0 / 3.0));
        int frameWidth = frameHeight * 3 / 4;
        int left = (width - frameWidth) / 2, top = (height - frameHeight) / 2;
        return new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    private void captureScreen() {
        // Also serves "Refazer foto", where makeRoot destroys the card WebView and busy is cleared
        // for a fresh capture.
        busy = false;
        makeRoot();
        root.addView(label("Foto do RG • enquadre o rosto do personagem"),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        SurfaceView surface = activity.GetSurfaceView();
        FrameLayout target = root;
        if (surface == null) {
            toast("Superficie do jogo indisponivel.");
            cancel();
            return;
        }

        // Posted so it runs after layout, when the surface has real dimensions; skipped if root
        // was replaced meanwhile.
        target.post(() -> {
            if (root != target) return;
            Rect bounds = crop(surface);
            View mask = new View(activity);
            GradientDrawable stroke = new GradientDrawable();
            stroke.setColor(Color.TRANSPARENT);
            stroke.setStroke(dp(2), Color.WHITE);
            mask.setBackground(stroke);
            target.addView(mask, new FrameLayout.LayoutParams(bounds.width(),
                    bounds.height(), Gravity.CENTER));
        });

        LinearLayout bar = controls(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bar.addView(button("Cancelar", this::cancel));
        Button capture = button("Tirar foto", this::takePhoto);
        // The button stays disabled for 650 ms and is enabled only if the same session is still
        // open and the button is still attached.
        capture.setEnabled(false);
        bar.addView(capture);
        int current = generation;
        handler.postDelayed(() -> {
            if (current == generation && capture.isAttachedToWindow()) capture.setEnabled(true);
        }, 650L);
    }

    private void takePhoto() {
        if (busy) return;
        SurfaceView surface = activity.GetSurfaceView();
        if (surface == null || !surface.getHolder().getSurface().isValid()) {
            toast("Aguarde a imagem do jogo.");
            return;
        }

        Rect area = crop(surface);
        // A crop smaller than 20 px on either side is silently ignored.
        if (area.width() < 20 || area.height() < 20) return;
        busy = true;
        int current = generation;
        // The 144×192 target keeps the crop's 3:4 ratio, and PixelCopy scales the area into it.
        Bitmap bitmap = Bitmap.createBitmap(144, 192, Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(surface, area, bitmap, result -> {
                try {
                    // A stale callback leaves all state alone, while finally still recycles the
                    // bitmap.
                    if (current != generation) return;
                    busy = false;
                    if (result != PixelCopy.SUCCESS) {
                        toast("Nao foi possivel capturar. Tente novamente.");
                        return;
                    }
                    String encoded = null;
                    // Tries qualities 75, 65, 55, 45 and 35, stopping at the first encoding of at
                    // most 8000 characters; if none fits, the last one is kept when within 16000,
                    // the same limit downloads accept.
                    for (int quality = 75; quality >= 30; quality -= 10) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                        encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                        if (encoded.length() <= 8000) break;
                    }
                    if (encoded == null || encoded.length() > 16000) toast("Foto muito grande. Tente novamente.");
                    else showCard(encoded, true);
                } finally {
                    bitmap.recycle();
                }
            }, handler);
        } catch (Exception ignored) {
            // If PixelCopy.request throws, the bitmap is freed and busy cleared so the player can
            // try again.
            bitmap.recycle();
            busy = false;
            toast("Falha na captura.");
        }
    }

    private String parentName(String key) {
        String value = meta.optString(key, "");
        // A missing or empty entry shows "NÃO INFORMADO" instead of decoding.
        return value.isEmpty() ? "NÃO INFORMADO" : unhex(value);
    }

    /**
     * Requires meta from the opening message; while signing, the signature field stays empty,
     * whereas viewing shows the full name as signature.
     */
    private void showCard(String photo, boolean signing) {
        try {
            makeRoot();
            JSONObject details = new JSONObject();
            String fullName = unhex(meta.getString("name"));
            details.put("nome", fullName);
            details.put("assinatura", signing ? "" : fullName);
            details.put("social", "NÃO INFORMADO");
            details.put("identificacao", meta.getInt("id"));
            details.put("passaporte", meta.getString("passport"));
            details.put("naturalidade", unhex(meta.getString("city")));
            details.put("nascimento", date(meta.getString("birth")));
            details.put("sexo", meta.getInt("gender") == 2 ? "FEMININO / F" : "MASCULINO / M");
            details.put("nacionalidade", "NÃO INFORMADA");
            details.put("mae", parentName("motherHex"));
            details.put("pai", parentName("fatherHex"));
            details.put("emissao", date(meta.optString("date")));
            // The photo is embedded as a data URL because network loads are blocked and other
            // requests get empty replies.
            details.put("foto", "data:image/jpeg;base64," + photo);

            web = new WebView(activity);
            web.setBackgroundColor(Color.TRANSPARENT);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setAllowFileAccess(false);
            web.getSettings().setAllowContentAccess(false);
            web.getSettings().setBlockNetworkLoads(true);
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Data URLs load normally; every other request receives an empty text
                    // response.
                    if ("data".equals(request.getUrl().getScheme())) return null;
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                @Override public void onPageFinished(WebView view, String url) {
                    // Skipped when this WebView was replaced; a false result or a thrown error in
                    // atualizarRG cancels the session.
                    if (web != view) return;
                    view.evaluateJavascript("(function(){try{window.atualizarRG(" +
                            details + ");return true;}catch(e){return false;}})()", value -> {
                        if (web == view && !"true".equals(value)) {
                            toast("Falha ao exibir RG.");
                            cancel();
                        }
                    });
                }
            });
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The bottom margin leaves room for the close button (58 dp) or the signing panel (104
            // dp).
            lp.bottomMargin = dp(signing ? 104 : 58);
            root.addView(web, lp);
            web.loadDataWithBaseURL("https://spc-rg.local/", nativePage(), "text/html", "UTF-8", null);

            if (!signing) {
                controls(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                        .addView(button("Fechar", this::cancel));
                return;
            }

            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER);
            panel.setBackgroundColor(0xD0222222);
            root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setTextColor(Color.WHITE);
            input.setHintTextColor(0xFFBBBBBB);
            input.setHint("Assine digitando seu nome completo");
            panel.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            LinearLayout bar = new LinearLayout(activity);
            bar.setGravity(Gravity.CENTER);
            panel.addView(bar);
            bar.addView(button("Cancelar", this::cancel));
            bar.addView(button("Refazer foto", this::captureScreen));
            bar.addView(button("Emitir RG", () -> {
                // The typed signature must match the full name ignoring case and outer spaces.
                if (!input.getText().toString().trim().equalsIgnoreCase(fullName.trim())) {
                    toast("Digite o nome completo do personagem.");
                    return;
                }
                upload = photo;
                offset = 0;
                busy = true;
                waitScreen("Salvando RG...");
                armTimeout();
                // begin announces the total length; the server's ack at offset 0 then triggers the
                // first 110-character part.
                sendChecked("begin " + photo.length());
            }));
        } catch (Exception ignored) {
            // Any missing or malformed field in meta ends here with a toast and a cancel.
            toast("Nao foi possivel carregar o documento.");
            cancel();
        }
    }
}
