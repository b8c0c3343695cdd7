/*
 * Tells whether the essential game data is present under the game data root: the client settings
 * the engine reads (SAMP/settings.ini) and a texture database folder that holds at least one file.
 * The launcher seeds the settings and creates an empty texture folder at start-up, so only
 * installed data makes this true.
 */
package com.zalrolio.launcher.util;

import android.content.Context;

import com.zalrolio.launcher.api.Api;

import java.io.File;

public final class GameDataVerifier {
    private GameDataVerifier() {}

    public static boolean hasRequiredGameData(Context context) {
        File settings = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
        File[] textures = new File(Api.GAME_TEXDB_PATH).listFiles(File::isFile);
        return settings.isFile() && textures != null && textures.length > 0;
    }
}
