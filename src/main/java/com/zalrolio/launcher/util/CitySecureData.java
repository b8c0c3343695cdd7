/*
 * Loads the secure_download.json asset once, derives an HTTPS origin from its worker_base_url, and
 * adds Firebase ID tokens as Bearer headers only to requests aimed at that origin. config caches
 * the parsed asset, enabled gates the whole scheme, base validates the origin, and protectedUrl
 * matches a URL against it. authorize, headers and queue apply that check to a raw
 * HttpURLConnection and to Volley, and each turns off automatic redirects for protected URLs.
 * token blocks on Firebase, so those callers must run off the main thread.
 */
package com.zalrolio.launcher.util;

import android.content.Context;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.zalrolio.online.SpcAssets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CitySecureData {
    /**
     * Double-checked lazy cache; volatile makes the fully built object visible to other threads.
     * Once set it is never reset, and a failed load stores an empty object, so enabled stays false
     * for the life of the process.
     */
    private static volatile JSONObject config;

    private CitySecureData() {}

    private static JSONObject config(Context context) {
        // Lock-free fast path after the first load.
        if (config != null) return config;
        synchronized (CitySecureData.class) {
            // Rechecked under the lock so only one thread reads the asset.
            if (config == null) {
            try (InputStream input = SpcAssets.open(context, "secure_download.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                JSONObject loaded = new JSONObject(output.toString("UTF-8"));
                // A URISyntaxException here, or any read or parse failure, falls to the catch, so
                // loaded is cached only after this call succeeds.
                DiagnosticText.protectDataHost(new URI(
                        loaded.optString("worker_base_url", "").trim()).getHost());
                config = loaded;
            } catch (Exception ignored) {
                config = new JSONObject();
            }
            }
        }
        return config;
    }

    public static boolean enabled(Context context) {
        return config(context).optBoolean("enabled", false);
    }

    public static String base(Context context) {
        String configured = config(context).optString("worker_base_url", "").trim();
        try {
            URI uri = new URI(configured);
            // Accepts only an HTTPS origin with a host and no user info, query or fragment; a path
            // of "/" is allowed and dropped, while any deeper path throws.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null
                    || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
                throw new Exception();
            }
            // The raw authority keeps any explicit port, and there is no trailing slash, which
            // fileUrl relies on when it appends "/files/".
            return "https://" + uri.getRawAuthority();
        } catch (Exception invalid) {
            throw new IllegalStateException(
                    "Configure worker_base_url HTTPS em secure_download.json antes de ativar a protecao.");
        }
    }

    /**
     * False when disabled. An invalid base throws IllegalStateException, which is not caught here
     * and propagates to the caller.
     */
    public static boolean protectedUrl(Context context, String url) {
        if (!enabled(context)) return false;
        try {
            URI value = new URI(url);
            URI allowed = new URI(base(context));
            return "https".equalsIgnoreCase(value.getScheme())
                    && value.getHost() != null && value.getUserInfo() == null
                    && value.getHost().equalsIgnoreCase(allowed.getHost())
                    && (value.getPort() == -1 ? 443 : value.getPort())
                    == (allowed.getPort() != -1 ? allowed.getPort() : 443);
        } catch (URISyntaxException invalid) {
            return false;
        }
    }

    public static String fileUrl(Context context, String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            throw new IllegalArgumentException("Caminho vazio");
        }
        StringBuilder url = new StringBuilder(base(context) + "/files/");
        // Backslashes become slashes first. The -1 limit keeps trailing empty segments, so "a/"
        // and "a//b" are rejected along with "." and "..".
        for (String segment : relativePath.replace('\\', '/').split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Caminho invalido");
            }
            try {
                // The first segment follows "/files/" directly; later segments get one separator
                // each.
                if (url.charAt(url.length() - 1) != '/') url.append('/');
                // URLEncoder writes spaces as "+", which become "%20". A literal "+" is already
                // "%2B", so "maps/my file" ends as ".../files/maps/my%20file".
                url.append(URLEncoder.encode(segment, "UTF-8")
                        .replace("+", "%20"));
            } catch (UnsupportedEncodingException vanished) {
                throw new AssertionError(vanished);
            }
        }
        return url.toString();
    }

    public static String token(boolean forceRefresh) throws IOException {
        // Tasks.await blocks, so calls from the main thread are refused before any work is done.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("Autorizacao de download deve rodar em thread de trabalho");
        }
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new IOException("Entre novamente com Google para autorizar o download");
        }
        try {
            // Waits at most 30 seconds; a timeout or task failure reaches the generic catch.
            GetTokenResult result = Tasks.await(user.getIdToken(forceRefresh), 30, TimeUnit.SECONDS);
            String value = result.getToken();
            if (value == null || value.isEmpty()) {
                throw new IOException("Token de acesso indisponivel");
            }
            return value;
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before rethrowing so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Autorizacao interrompida", interrupted);
        } catch (Exception failed) {
            throw new IOException("Nao foi possivel renovar a autorizacao do download; entre novamente", failed);
        }
    }

    /**
     * Must run before the connection is opened, because request headers cannot be set afterwards.
     */
    public static void authorize(Context context, HttpURLConnection connection, boolean forceRefresh)
            throws IOException {
        if (protectedUrl(context, connection.getURL().toString())) {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + token(forceRefresh));
        }
    }

    public static Map<String, String> headers(Context context, String url) throws AuthFailureError {
        if (!protectedUrl(context, url)) return Collections.emptyMap();
        try {
            // Never forces a refresh; a token failure is rethrown as Volley's AuthFailureError.
            return Collections.singletonMap("Authorization", "Bearer " + token(false));
        } catch (IOException failed) {
            throw new AuthFailureError("Autorizacao indisponivel; entre novamente", failed);
        }
    }

    /**
     * Builds a new queue on every call, bound to the application context rather than to the
     * caller's.
     */
    public static RequestQueue queue(Context context) {
        Context app = context.getApplicationContext();
        return Volley.newRequestQueue(app, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL requestUrl) throws IOException {
                HttpURLConnection connection = super.createConnection(requestUrl);
                // Only redirects are changed here; this method adds no Authorization header.
                if (protectedUrl(app, requestUrl.toString())) {
                    connection.setInstanceFollowRedirects(false);
                }
                return connection;
            }
        });
    }
}
