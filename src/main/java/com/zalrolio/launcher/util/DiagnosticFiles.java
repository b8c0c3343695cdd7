/*
 * Returns the sanitized last bytes of the first readable, non-empty file in a list, for attaching
 * log tails to diagnostic reports.
 */
package com.zalrolio.launcher.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class DiagnosticFiles {

    private DiagnosticFiles() {
    }

    /**
     * maximumBytes must be 1 to 256 KiB. Files are tried in order, and null, missing, empty or
     * unreadable ones are skipped. A read failure only changes the fallback message, so a readable
     * file later in the list still wins. A 10 KiB file with a 96 KiB limit is read from offset 0.
     */
    public static String tail(int maximumBytes, File... files) {
        if (maximumBytes < 1 || maximumBytes > 256 * 1024)
            throw new IllegalArgumentException("Limite de diagnóstico inválido.");
        boolean readFailure = false;
        for (File file : files) {
            if (file == null)
                continue;
            try {
                if (!file.isFile())
                    continue;
                try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                    long length = reader.length();
                    if (length == 0L)
                        continue;
                    byte[] buffer = new byte[(int) Math.min(length, maximumBytes)];
                    reader.seek(length - buffer.length);
                    reader.readFully(buffer);
                    return DiagnosticText.sanitize(new String(buffer, StandardCharsets.UTF_8));
                }
            } catch (IOException | SecurityException ignored) {
                readFailure = true;
            }
        }
        return readFailure ? "Não foi possível ler o registro." : "Sem registros disponíveis.";
    }
}
