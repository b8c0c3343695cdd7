/*
 * Paths the launcher shares with the game. The game data root is the private folder that
 * GameStorage prepares and the engine reads through GameStorage.nativeDataDirectory(): the launcher
 * writes there and nowhere else. Each path ends without a separator, except the texture folder.
 */
package com.zalrolio.launcher.api;

import com.zalrolio.launcher.storage.GameStorage;

import java.io.File;

public final class Api {
    /** The game data root; the data download fills it and the engine reads it. */
    public static String GAME_CACHE_PATH = GameStorage.dataRoot().getAbsolutePath();
    /** The engine's texture databases. */
    public static String GAME_TEXDB_PATH = GAME_CACHE_PATH + File.separator + "texdb" + File.separator;
    /** The folder the game is installed in: the data root itself. */
    public static String GAME_INSTALL_PATH = GAME_CACHE_PATH;
    /** The installed game data version, one line. */
    public static String VERSION_FILE = GAME_CACHE_PATH + File.separator + "version.txt";

    private Api() {}

    /** The game data root can be prepared and written to. */
    public static boolean isStorageAvailable() {
        try {
            File root = GameStorage.dataRoot();
            return root.isDirectory() && root.canWrite();
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
