/*
 * The player's network nickname, derived from the Google account id so that it stays the same for
 * an account on every device without exposing the id itself, and written as the client name in
 * the game's settings.ini.
 */
package com.zalrolio.launcher.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleNetworkIdentity {
    private GoogleNetworkIdentity() {}

    /**
     * Writes "name = SPC_" plus 16 hex digits of the id's SHA-256 into the [client] section,
     * keeping every other line, and returns that nickname. An invalid id throws
     * IllegalArgumentException and leaves the file untouched.
     */
    public static String applyToSettings(File settingsIni, String googleId) throws IOException {
        if (googleId == null || !googleId.matches("[A-Za-z0-9_.-]{8,63}")) {
            throw new IllegalArgumentException("Conta Google inválida.");
        }
        String nickname;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(googleId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("SPC_");
            for (int i = 0; i < 8; i++) hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            nickname = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        List<String> lines = settingsIni.isFile()
                ? Files.readAllLines(settingsIni.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        int section = lines.indexOf("[client]");
        if (section < 0) {
            lines.add("[client]");
            section = lines.size() - 1;
        }
        int end = section + 1;
        while (end < lines.size() && !lines.get(end).trim().startsWith("[")) end++;
        int name = -1;
        for (int i = section + 1; i < end && name < 0; i++) {
            if (lines.get(i).trim().matches("name\\s*=.*")) name = i;
        }
        if (name >= 0) lines.set(name, "name = " + nickname);
        else lines.add(end, "name = " + nickname);
        File parent = settingsIni.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Pasta de configurações indisponível.");
        }
        Files.write(settingsIni.toPath(), lines, StandardCharsets.UTF_8);
        return nickname;
    }
}
