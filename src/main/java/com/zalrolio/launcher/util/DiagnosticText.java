/*
 * Masks sensitive fragments and stray control characters in text bound for logs and reports, and
 * caps its length.
 */
package com.zalrolio.launcher.util;

import java.util.regex.Pattern;

public final class DiagnosticText {
    private static volatile Pattern DATA_HOST;

    private DiagnosticText() {}

    /**
     * Until this gets a non-empty host, sanitize skips the host step; the field is volatile so
     * later sanitize calls see the new pattern.
     */
    static void protectDataHost(String host) {
        if (host == null || host.isEmpty()) return;
        DATA_HOST = Pattern.compile("(?i)(?:https?://)?" + Pattern.quote(host) + "(?::[0-9]+)?(?:[/?#][^\\s]*)?");
    }

    public static String sanitize(String value) {
        if (value == null) return "null";
        Pattern host = DATA_HOST;
        value = host == null ? value : host.matcher(value).replaceAll("[destino da DATA]");
        // Replacements run in order: a fixed dotted token shape, URL user info, query strings and
        // fragments, bearer values, key=value secrets, three-part eyJ tokens, ya29 tokens, then
        // control characters other than CR, LF and tab become "?".
        return value.replaceAll("(?i)\\b(?:dev|main)\\.[0-9]{4,10}\\.[0-9]{10}\\.[a-f0-9]{64}\\b", "[linha protegida]")
                .replaceAll("(?i)(https?://)[^/\\s@]+@", "$1[oculto]@")
                .replaceAll("(https?://[^\\s?#]+)[?#][^\\s]*", "$1?[oculto]")
                .replaceAll("(?i)(bearer\\s+)[^\\s]+", "$1[oculto]")
                .replaceAll("(?i)((?:password|senha|token|authorization|api_key)\\s*[=:]\\s*)[^\\s,;]+", "$1[oculto]")
                .replaceAll("\\beyJ[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}\\.[A-Za-z0-9_-]{5,}", "[credencial oculta]")
                .replaceAll("\\bya29\\.[A-Za-z0-9_-]+", "[credencial oculta]")
                .replaceAll("[\\p{Cntrl}&&[^\\r\\n\\t]]", "?");
    }

    /**
     * Sanitizes before cutting, so the limit counts masked text; 500 chars with a limit of 400
     * yields 400 chars plus the ellipsis.
     */
    public static String bounded(String value, int maximumLength) {
        value = sanitize(value);
        return value.length() <= maximumLength ? value : value.substring(0, maximumLength) + "…";
    }
}
