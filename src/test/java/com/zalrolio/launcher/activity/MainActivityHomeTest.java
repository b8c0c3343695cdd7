/*
 * Drives the launcher's home screen after a signed-in start. Each test reaches the home through
 * home(), then checks one of four things: the online player count, the social link buttons, saving
 * the selected server, or sharing diagnostics. Server answers are set with serve(), and the main
 * looper only runs when a test idles it or polls with await(). Background results and toasts
 * therefore appear only after one of those steps.
 */
package com.zalrolio.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrolio.launcher.LauncherTestCase;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.online.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class MainActivityHomeTest extends LauncherTestCase {

    /**
     * Signing in first keeps start-up from turning to the login screen. The assertion makes every
     * test fail early if the home, with its visible play button, was not reached.
     */
    private MainActivity home() throws Exception {
        signIn("104857600000000000001", "Ana Souza");
        MainActivity activity = launchToHome();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_play).getVisibility());
        return activity;
    }

    @Test
    public void playersOnlineComeFromTheServerQueryAndGreyOutWithoutAnswer() throws Exception {
        MainActivity activity = home();
        TextView players = activity.findViewById(R.id.online_players);
        // The count is filled in asynchronously from the served query answer, so the test polls
        // for it instead of asserting straight away.
        await("the player count", () -> players.getText().toString().equals("12 / 100"));
        assertEquals(Color.rgb(65, 218, 95), activity.findViewById(R.id.online_status_dot)
                .getBackgroundTintList().getDefaultColor());

        // Serving null makes the query fail. Advancing the main looper by 15 seconds runs work
        // posted with delays up to that long, so the launcher's next query meets the failure.
        serve("query.properties", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Without an answer both numbers become dashes, and the status dot switches to the grey
        // tint.
        await("the offline count", () -> players.getText().toString().equals("-- / --"));
        assertEquals(Color.rgb(146, 146, 146), activity.findViewById(R.id.online_status_dot)
                .getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void socialButtonOpensItsLinkOrToastsWithoutAnApp() throws Exception {
        MainActivity activity = home();
        activity.findViewById(R.id.button_youtube).performClick();
        // The click may start the view intent later, so the check only peeks at it; nextStarted
        // below then takes it.
        await("the link", () -> shadowOf(activity).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        assertEquals(Uri.parse("https://www.youtube.com/@example"), nextStarted(activity).getData());

        // With activity checking on, an intent that no activity resolves fails to start. This
        // drives the next button into its toast path.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.button_discord).performClick();
        await("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Не удалось открыть ссылку", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedServerIsSavedToServAndSettings() throws Exception {
        MainActivity activity = home();
        // Both ini files are written before setSelectedServer returns. The toast is posted to the
        // main looper and needs the idle below.
        activity.setSelectedServer("Paulista", "7778");
        // serv.ini gets the name and port, while settings.ini keeps an empty client name and
        // records only the server name.
        assertEquals("[server]\nname = Paulista\nport = 7778\n", read(new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini")));
        assertEquals("[client]\nname =\nserver = Paulista\n", read(new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Сервер изменен на: Paulista", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareDiagnosticsSharesTheReportThroughTheFileProvider() throws Exception {
        MainActivity activity = home();
        activity.findViewById(R.id.button_share_diagnostics).performClick();
        await("the share sheet", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser, and the actual send intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report goes out through this provider authority, so the test reads it back with the
        // content resolver, as a receiving app would.
        assertEquals("com.saopaulocity.provider", report.getAuthority());
        assertTrue(new String(app.getContentResolver().openInputStream(report).readAllBytes(), "UTF-8")
                .startsWith("São Paulo City — diagnóstico do jogo"));
        // The button is enabled again after sharing starts, so a second share stays possible.
        assertTrue(activity.findViewById(R.id.button_share_diagnostics).isEnabled());
    }

    @Test
    public void shareDiagnosticsToastsWhenTheReportCannotBeWritten() throws Exception {
        MainActivity activity = home();
        // A plain file already sits at the report location, so writing the report fails and the
        // error toast is shown.
        assertTrue(new File(app.getCacheDir(), "diagnostic-share").createNewFile());
        activity.findViewById(R.id.button_share_diagnostics).performClick();
        await("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.share_game_diagnostics_error), ShadowToast.getTextOfLatestToast());
    }
}
