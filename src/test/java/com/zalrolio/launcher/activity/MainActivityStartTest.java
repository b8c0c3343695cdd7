/*
 * Follows the launcher from a fresh launch. The loading overlay covers the home until seeding
 * finishes; after that the version file, texture folder and both ini files exist, and with no
 * session the login screen opens. The served lock answer decides whether the launcher goes on or
 * finishes into ClientActivity. ClientActivity then fetches its own message from a second served
 * address.
 */
package com.zalrolio.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalrolio.launcher.LauncherTestCase;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class MainActivityStartTest extends LauncherTestCase {

    @Test
    public void startUpSeedsGameFilesClosesOverlayAndAsksForLogin() throws Exception {
        MainActivity activity = launch().get();
        // These checks run right after creation, before any background work has had a chance to
        // run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_loading_overlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_play).getVisibility());

        await("the overlay to close", () -> activity.findViewById(R.id.launcher_loading_overlay).getVisibility() == View.GONE);
        // Seeding writes the version file and gives both ini files the default server ТЕСТ on port
        // 7777.
        assertEquals("1.0.0", read(new File(Api.VERSION_FILE)));
        assertTrue(new File(Api.GAME_TEXDB_PATH).isDirectory());
        assertEquals("[client]\nname =\nserver = ТЕСТ\n", read(new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini")));
        assertEquals("[server]\nname = ТЕСТ\nport = 7777\n", read(new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini")));
        // No Google session yet: the home stays hidden and the login screen opens.
        assertEquals(View.GONE, activity.findViewById(R.id.button_play).getVisibility());
        assertEquals(GoogleLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void lockedLauncherOpensTheLockScreenWithTheServersMessage() throws Exception {
        serve("launcher.example/lock.json", "{\"locked\": true}");
        MainActivity activity = launch().get();
        // A locked answer makes the launcher finish itself. The lock screen is the activity it
        // started just before finishing.
        await("the lock screen", activity::isFinishing);
        Intent next = nextStarted(activity);
        assertEquals(ClientActivity.class.getName(), next.getComponent().getClassName());

        // Building ClientActivity with the captured intent runs the lock screen with whatever the
        // launcher passed to it.
        ClientActivity lock = Robolectric.buildActivity(ClientActivity.class, next).setup().get();
        TextView message = lock.findViewById(R.id.lock_message);
        await("the lock message", () -> message.getText().length() > 0);
        assertEquals("Servidor em manutenção. Voltamos às 18h.", message.getText().toString());
        // Back is swallowed, so the lock screen stays open and cannot be left this way.
        lock.onBackPressed();
        assertTrue(!lock.isFinishing());
    }

    @Test
    public void lockScreenShowsTheDefaultTextWhenTheMessageFails() throws Exception {
        // The lock screen is built without the launcher's intent. Its message request fails, so
        // the built-in text appears.
        serve("client-lock.example/index", null);
        ClientActivity lock = Robolectric.buildActivity(ClientActivity.class).setup().get();
        TextView message = lock.findViewById(R.id.lock_message);
        await("the lock message", () -> message.getText().length() > 0);
        assertEquals("Cliente temporariamente desativado. Tente novamente mais tarde.", message.getText().toString());
    }

    @Test
    public void unreachableOrBadLockAnswerLetsTheLauncherGoOn() throws Exception {
        // A failed request and an empty body are both treated as unlocked. Each round changes the
        // answer and launches again.
        for (String answer : new String[]{null, ""}) {
            serve("launcher.example/lock.json", answer);
            MainActivity activity = launchToHome();
            assertTrue(!activity.isFinishing());
            assertEquals(GoogleLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
    }
}
