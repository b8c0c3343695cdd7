package com.zalrolio.launcher.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Masking of secrets and control characters in diagnostic text, and its length cap. */
public class DiagnosticTextTest {

    @Test
    public void masksSecretsAndControlCharacters() {
        assertEquals("null", DiagnosticText.sanitize(null));
        assertEquals("linha [linha protegida] fim",
                DiagnosticText.sanitize("linha main.12345.1234567890." + "a1".repeat(32) + " fim"));
        assertEquals("GET https://[oculto]@cdn.test/f.zip?[oculto] ok",
                DiagnosticText.sanitize("GET https://user:pw@cdn.test/f.zip?sig=abc#x ok"));
        assertEquals("Bearer [oculto]", DiagnosticText.sanitize("Bearer abc.def"));
        assertEquals("senha = [oculto], api_key:[oculto];", DiagnosticText.sanitize("senha = hunter2, api_key:k-1;"));
        assertEquals("id [credencial oculta] e [credencial oculta]",
                DiagnosticText.sanitize("id eyJhbGciOi.eyJzdWIiOi.c2lnbmF0 e ya29.a0Af_x-Y"));
        assertEquals("a?b?\r\n\tc", DiagnosticText.sanitize("a\u0001b\u007f\r\n\tc"));
    }

    @Test
    public void masksTheProtectedDataHost() {
        DiagnosticText.protectDataHost("data.example.test");
        assertEquals("falhou [destino da DATA] e [destino da DATA] agora",
                DiagnosticText.sanitize("falhou HTTPS://Data.Example.Test:8443/a/b?c=1 e data.example.test agora"));
    }

    @Test
    public void boundsTheMaskedText() {
        assertEquals("Bearer [oculto]", DiagnosticText.bounded("Bearer " + "x".repeat(500), 15));
        assertEquals("Bearer [ocu…", DiagnosticText.bounded("Bearer " + "x".repeat(500), 11));
    }
}
