/*
 * Tests the launcher's game data flow under Robolectric against the stub site of the base test
 * case. It covers the play button's label, opening InstallActivity, running DataDownloadService to
 * its end, and starting the game. The download runs on a worker thread, so the tests wait on
 * conditions with await instead of idling the looper. The install helper builds the installer,
 * takes the service start request it issued and hands that to downloadEnd, which reads the state
 * published through DataDownloadService.current(). Each test changes files on the stub site with
 * serve to make a step fail or to show that a file is not fetched again.
 */
package com.zalrolio.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.zalrolio.launcher.LauncherTestCase;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.dataupdate.DataDownloadService;
import com.zalrolio.launcher.dataupdate.DataDownloadService.State;
import com.zalrolio.launcher.dataupdate.DataUpdateManager;
import com.zalrolio.online.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/** The game data job: the play button's state, the installer and its download service, then play. */
public class GameDataTest extends LauncherTestCase {
    /**
     * Relative paths used both under the server's files folder and under the game cache, so one
     * constant names the remote and the installed copy.
     */
    private static final String TEXDB = "texdb/spc_city.txt";
    private static final String DATA = "data/spc_city.dat";
    private FirebaseUser user;

    @Before
    public void signedIn() throws Exception {
        // Every test starts signed in; the refused-token case reuses this uid.
        user = signIn("104857600000000000002", "Bruno Lima");
    }

    /** The service the installer asked for, started as the system does. */
    private ServiceController<DataDownloadService> startedService() {
        // getNextStartedService pops the intent passed to startService, so each call consumes one
        // start request.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.saopaulocity.data.START", start.getAction());
        // Building the service from the popped intent gives onStartCommand the same action and
        // extras the installer sent; startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(DataDownloadService.class, start).create().startCommand(0, 1);
    }

    /** Waits until the worker has published its end and the service has stopped itself. */
    private static State downloadEnd(ServiceController<DataDownloadService> service) throws InterruptedException {
        await("the download to end", () -> shadowOf(service.get()).isStoppedBySelf());
        // The state is read only after the stop, so callers see the final state and not one still
        // in progress.
        return DataDownloadService.current().state;
    }

    /** Opens the installer and runs its download to the end. */
    private ActivityController<InstallActivity> install() throws InterruptedException {
        // setup runs create, start and resume, so the installer has issued its start request
        // before startedService pops it.
        ActivityController<InstallActivity> installer = Robolectric.buildActivity(InstallActivity.class).setup();
        downloadEnd(startedService());
        return installer;
    }

    /** The launcher's home once start-up has seeded the game's settings and the data check has ended. */
    private MainActivity home() throws InterruptedException {
        MainActivity home = launchToHome();
        // Waiting for the button to become enabled means its label below is the result of the
        // check, not a placeholder.
        await("the data check", ((TextView) home.findViewById(R.id.button_play))::isEnabled);
        return home;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File installed(String path) {
        // The installer writes each file under the game cache with the path it has on the server.
        return new File(Api.GAME_CACHE_PATH, path);
    }

    @Test
    public void firstRunShowsUpdateAndPlayInstallsTheData() throws Exception {
        MainActivity home = home();
        TextView play = home.findViewById(R.id.button_play);
        assertEquals("ATUALIZAR", play.getText().toString());

        play.performClick();
        // The click may start the installer after some work, so the test waits rather than popping
        // the intent at once.
        await("the installer", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent open = nextStarted(home);
        assertEquals(InstallActivity.class.getName(), open.getComponent().getClassName());
        // The installer is built from the intent home sent, so the result delivered further down
        // matches home's pending request.
        InstallActivity installer = Robolectric.buildActivity(InstallActivity.class, open).setup().get();
        ServiceController<DataDownloadService> service = startedService();
        assertEquals(State.COMPLETE, downloadEnd(service));
        // A non-zero id shows the service ran in the foreground with a notification.
        assertTrue(shadowOf(service.get()).getLastForegroundNotificationId() != 0);
        assertEquals("100%", text(installer, R.id.loading_percent));
        await("the installer to close", installer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        assertEquals("São Paulo City stand-in texture database\n", read(installed(TEXDB)));
        assertEquals("São Paulo City stand-in game data\n", read(installed(DATA)));

        // Home gets the installer's result the way Android would deliver it after the installer
        // finishes.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, null);
        assertEquals("JOGAR", play.getText().toString());
    }

    @Test
    public void hashMismatchMissingListAndRefusedTokenEndInErrorWithAReportToCopyAndSave() throws Exception {
        // Each row holds the stub path to replace, its new content (null removes it), the warning
        // the installer must show, and a detail the report must contain. The first row serves a
        // data file whose hash differs from the list's, the second removes the file list, and the
        // third replaces the bearer entry so authorization is refused.
        String[][] cases = {
                {"data.example/files/" + DATA, "São Paulo City stand-in game dat?\n",
                        "Falha ao baixar " + DATA + ". Toque em DETALHES.", "SHA256 divergente"},
                {"data.example/files.json", null, "Arquivo de atualização não encontrado no servidor.", "HTTP: 404"},
                {"data.example/.bearer", user.getUid(),
                        "Não foi possível autorizar o download. Entre novamente com Google.", "HTTP: 401"}};
        InstallActivity installer = null;
        String report = null;
        // After the loop, installer and report hold the last case, which the clipboard and save
        // checks below use.
        for (String[] failure : cases) {
            serve(failure[0], failure[1]);
            installer = install().get();
            assertEquals(State.ERROR, DataDownloadService.current().state);
            assertEquals(failure[2], text(installer, R.id.loading_warning_text));
            View details = installer.findViewById(R.id.data_download_details);
            assertEquals(View.VISIBLE, details.getVisibility());
            details.performClick();
            report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(report, report.contains(failure[2]) && report.contains(failure[3]));
        }
        // None of the failures leaves the data file in place.
        assertFalse(installed(DATA).exists());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button's handler posted before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(report, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        installer.findViewById(R.id.data_download_details).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button asks for a new document; the test answers as the picker would, with a
        // content URI backed by an in-memory stream.
        Intent create = shadowOf(installer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri document = Uri.parse("content://documents/SPC_atualizador_v245.txt");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        // Clearing toasts lets the wait below react only to the save's toast.
        ShadowToast.reset();
        shadowOf(installer).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        await("the saved log", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Log salvo", ShadowToast.getTextOfLatestToast());
        assertTrue(saved.toString("UTF-8").startsWith(report + "\n\nRegistro recente:\n"));
    }

    @Test
    public void stoppedDownloadEndsPausedAndResumesWithoutRefetchingDoneFiles() throws Exception {
        // A second file large enough to be stopped halfway.
        String large = "São Paulo City stand-in game data\n".repeat(1 << 17);
        // Served file is 131072 copies of one line, so its transfer lasts long enough to be
        // interrupted.
        serve("data.example/files/" + DATA, large);
        File served = new File("target/stub-site/data.example/files/" + DATA);
        JSONObject list = new JSONObject(read(new File("target/stub-site/data.example/files.json")));
        // The second entry of the list is patched with the new size and hash, or the larger file
        // would fail verification.
        list.getJSONArray("files").getJSONObject(1).put("size", served.length())
                .put("sha256", DataUpdateManager.hash(served));
        serve("data.example/files.json", list.toString());
        home();
        ActivityController<InstallActivity> installer = Robolectric.buildActivity(InstallActivity.class).setup();
        ServiceController<DataDownloadService> service = startedService();
        // Busy wait with a 20 second deadline, since the condition lives in the worker's published
        // progress.
        long end = System.currentTimeMillis() + 20_000;
        // Bytes of the second file have arrived: the first file is in place.
        while (!(DataDownloadService.current().file.equals(DATA) && DataDownloadService.current().current > 42)) {
            if (System.currentTimeMillis() > end) fail("the second file's download never started");
            Thread.sleep(1);
        }
        // Destroying the service while the second file is in transfer is what must end the job as
        // PAUSED.
        service.destroy();
        assertEquals(State.PAUSED, downloadEnd(service));
        assertEquals("Download pausado. Reabra a atualização para retomar.",
                text(installer.get(), R.id.loading_warning_text));
        assertTrue(installed(TEXDB).isFile());
        assertFalse(installed(DATA).exists());
        // The single leftover part holds the second file's bytes received so far.
        File parts = new File(app.getNoBackupFilesDir(), "city_secure_parts");
        assertEquals(1, parts.list().length);

        // The finished file is not fetched again: the server no longer has it.
        serve("data.example/files/" + TEXDB, null);
        // Cycling the installer through pause, stop, restart, start and resume makes it issue a
        // new service start request.
        installer.pause().stop().restart().start().resume();
        assertEquals(State.COMPLETE, downloadEnd(startedService()));
        assertEquals(large, read(installed(DATA)));
        // Completion merges and removes the part, leaving the folder empty.
        assertEquals(0, parts.list().length);
    }

    @Test
    public void secondCheckWithNothingPendingDownloadsNothing() throws Exception {
        // Runs the start-up check first, then a full install that ends COMPLETE.
        home();
        install();
        assertEquals(State.COMPLETE, DataDownloadService.current().state);
        // With both files gone from the server, a second COMPLETE run shows nothing was
        // downloaded.
        serve("data.example/files/" + TEXDB, null);
        serve("data.example/files/" + DATA, null);
        install();
        assertEquals(State.COMPLETE, DataDownloadService.current().state);
    }

    @Test
    public void playWithDataReadyReverifiesWritesTheNicknameAndStartsTheGame() throws Exception {
        // The first home() seeds the game's settings before installing; the second sees the data
        // ready.
        home();
        install();
        MainActivity home = home();
        TextView play = home.findViewById(R.id.button_play);
        assertEquals("JOGAR", play.getText().toString());

        play.performClick();
        // Advancing 200 ms lets the click's recheck show VERIFICANDO before the game starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("VERIFICANDO", play.getText().toString());
        await("the game", () -> shadowOf(home).peekNextStartedActivity() != null);
        String nick = read(new File(Api.GAME_CACHE_PATH, "NickName.ini"));
        // The nickname is SPC_ plus 16 lowercase hex digits, and the same value is written as the
        // name line of the game's settings.
        assertTrue(nick, nick.matches("SPC_[0-9a-f]{16}"));
        assertTrue(read(new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini")).contains("\nname = " + nick + "\n"));
        assertEquals("com.zalrolio.online.SAMP", nextStarted(home).getComponent().getClassName());
    }
}
