/*
 * Turns an HTTP error response body into a short summary string and never throws. read takes at
 * most 4096 bytes of the error stream and tries to parse them as JSON. It collects code, status
 * and message from the top level and from a nested "error" object, or takes "error" itself when it
 * is a string, and caps the result at 600 characters. A body that isn't JSON yields only an "error
 * code: N" match, and a missing stream or any failure yields an empty string.
 */
package com.zalrolio.launcher.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class HttpFailureReason {
    private HttpFailureReason() {}

    public static String read(HttpURLConnection connection) {
        try (InputStream stream = connection.getErrorStream()) {
            if (stream == null) return "";

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            while (body.size() < 4096) {
                // Each read asks only for the remaining room, e.g. after 3584 bytes at most 512
                // more are requested.
                int read = stream.read(chunk, 0, Math.min(chunk.length, 4096 - body.size()));
                if (read <= 0) break;
                body.write(chunk, 0, read);
            }

            String raw = body.toString("UTF-8");
            try {
                JSONObject json = new JSONObject(raw);
                StringBuilder summary = new StringBuilder();
                // Top-level fields come first, so the output reads like "code=404 message=Not
                // found error=... ".
                appendField(summary, json);

                // "error" may be a nested object or a plain string.
                Object nested = json.opt("error");
                if (nested instanceof JSONObject) {
                    appendField(summary, (JSONObject) nested);
                } else if (nested instanceof String) {
                    summary.append("error=").append(nested).append(' ');
                }
                return DiagnosticText.bounded(summary.toString().trim(), 600);
            } catch (Exception notJson) {
                // Matches case-insensitively and keeps only the first hit, e.g. "Error Code: 1020"
                // from an HTML page.
                Matcher numeric = Pattern.compile("(?i)error code:\\s*[0-9]+").matcher(raw);
                return numeric.find() ? numeric.group() : "";
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void appendField(StringBuilder output, JSONObject json) {
        // Keys are appended in this fixed order; objects, arrays, booleans and nulls are skipped.
        for (String key : new String[]{"code", "status", "message"}) {
            Object value = json.opt(key);
            if (value instanceof String || value instanceof Number) {
                output.append(key).append('=').append(value).append(' ');
            }
        }
    }
}
