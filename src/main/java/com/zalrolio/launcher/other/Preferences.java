package com.zalrolio.launcher.other;

import com.zalrolio.launcher.storage.GameStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The player's settings that the game reads from the data root. */
public final class Preferences {
    private Preferences() {}

    /** Writes the nickname to NickName.ini in the game data root. */
    public static void setNick(String nick) throws IOException {
        File file = new File(GameStorage.dataRoot(), "NickName.ini");
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(nick.getBytes(StandardCharsets.UTF_8));
        }
    }
}
