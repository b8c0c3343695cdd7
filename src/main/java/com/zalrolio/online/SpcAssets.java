/*
 * Reads bundled assets that are stored encrypted and gzip-compressed, and returns them as streams,
 * strings or WebView responses. open maps a logical name to a hashed asset path, decrypts the file
 * with AES-GCM and wraps the plaintext in a gzip reader. page and text build on open and turn any
 * failure into a fallback value instead of an exception.
 */
package com.zalrolio.online;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SpcAssets {

    private SpcAssets() {}

    /**
     * Drains the stream into memory without closing it.
     */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int size; (size = input.read(buffer)) != -1; ) {
            data.write(buffer, 0, size);
        }
        return data.toByteArray();
    }

    // Assets live under "u/<sha256 of name>" as a 12-byte nonce followed by
    // AES-GCM encrypted gzip data, with the name as associated data.
    public static InputStream open(Context context, String name)
            throws IOException {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder path = new StringBuilder("u/");
            // The path is "u/" plus the 64 lowercase hex digits of the name's SHA-256. The & 15
            // mask removes the sign extension from >>>, so byte 0xA7 yields 'a' then '7'.
            for (byte value : digest.digest(label)) {
                path.append(Character.forDigit(value >>> 4 & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
            }
            try (DataInputStream encrypted = new DataInputStream(
                     context.getAssets().open(path.toString()))) {
                byte[] nonce = new byte[12];
                encrypted.readFully(nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Only these two names use the key from SpcDataKey.key, and every other name uses
                // SpcAssetKey.VALUE.
                boolean data = "data_download.json".equals(name) ||
                               "secure_download.json".equals(name);
                cipher.init(Cipher.DECRYPT_MODE,
                            data ? SpcDataKey.key(context)
                                 : new SecretKeySpec(SpcAssetKey.VALUE,
                                                     "AES"),
                            new GCMParameterSpec(128, nonce));
                // With the name as associated data, a file decrypts only under the name it was
                // written for. Any other name fails the tag check.
                cipher.updateAAD(label);
                // doFinal checks the whole ciphertext before any byte is decompressed. A tag
                // failure is a GeneralSecurityException, which the catch rethrows as IOException.
                return new GZIPInputStream(new ByteArrayInputStream(
                    cipher.doFinal(read(encrypted))));
            }
        } catch (GeneralSecurityException exception) {
            throw new IOException("Falha de integridade do recurso", exception);
        }
    }

    /**
     * Serves the asset as text/html with caching disabled. If open fails, it answers with an empty
     * 500 response.
     */
    public static WebResourceResponse page(Context context, String name) {
        try {
            WebResourceResponse response = new WebResourceResponse(
                "text/html", "UTF-8", open(context, name));
            response.setResponseHeaders(
                Collections.singletonMap("Cache-Control", "no-store"));
            return response;
        } catch (IOException exception) {
            return new WebResourceResponse(
                "text/plain", "UTF-8", 500, "Invalid resource", null,
                new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Returns the whole asset as UTF-8 text. On failure it logs the error and returns an HTML
     * snippet, so callers that parse JSON get a parse error instead of an IOException.
     */
    public static String text(Context context, String name) {
        try (InputStream stream = open(context, name)) {
            return new String(read(stream), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            Log.e("SPC", "Falha ao carregar painel", exception);
            return "<p>Falha ao carregar o painel. Reinstale o APK.</p>";
        }
    }
}
