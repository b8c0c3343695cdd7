/*
 * Stand-in for the game engine's activity (the native game and its renderer are not part of this
 * project). It shows the game surface, layout main_render_screen with the SurfaceView main_sv, and
 * takes the back press the game activity passes on. In this host the engine's native methods are
 * answered by the shadows in stubs/host.
 */
package com.zalrolio.online;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class GTASA extends Activity {
    private SurfaceView surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_render_screen);
        surface = findViewById(R.id.main_sv);
    }

    public SurfaceView GetSurfaceView() {
        return surface;
    }

    public void onEventBackPressed() {
    }
}
