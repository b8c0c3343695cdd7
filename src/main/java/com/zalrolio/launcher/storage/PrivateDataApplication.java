/*
 * Application subclass that sets up private game storage as early as attachBaseContext, then in
 * onCreate installs display handling, runs storage setup again, starts the update log and prepares
 * the Lua folder, logging rather than failing when that folder is unavailable.
 */
package com.zalrolio.launcher.storage;

import android.app.Application;
import android.content.Context;

import com.zalrolio.launcher.lua.LuaSupport;
import com.zalrolio.launcher.ui.SpcDisplay;
import com.zalrolio.launcher.util.CityUpdateLog;

import java.io.IOException;

public final class PrivateDataApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate; repeating it in onCreate is harmless because folder creation and
        // imports skip what already exists.
        GameStorage.initialize(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SpcDisplay.install(this);
        GameStorage.initialize(this);
        CityUpdateLog.initialize(this);
        try {
            LuaSupport.prepare(this);
        } catch (IOException e) {
            CityUpdateLog.w("LUA", "Pasta Lua indisponível: " + e.getMessage());
        }
    }
}
