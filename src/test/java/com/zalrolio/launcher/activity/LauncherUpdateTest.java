/*
 * Tests three update paths: MainActivity's self-update, which downloads the APK offered by the
 * client config, checks it and hands it to the system installer; UpdateActivity, which downloads a
 * zip and extracts it into the game data; and ApkUpdateActivity, which installs an APK named in
 * its intent. The setup gives the launcher a device's state: a release signature, free space,
 * FileDownloader's service bound in-process, an empty FileProvider root cache and reset toast
 * flags. offer writes the client config on the stub site, and the tests read outcomes from toasts,
 * started intents, notifications and files.
 */
package com.zalrolio.launcher.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zalrolio.host.ShadowArchivePackageManager;
import com.zalrolio.launcher.LauncherTestCase;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.dataupdate.DataUpdateManager;
import com.zalrolio.online.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launcher's self-update (MainActivity), UpdateActivity (game files) and ApkUpdateActivity. */
public class LauncherUpdateTest extends LauncherTestCase {
    /**
     * Local folder behind the stub site's config host; files written here are what the launcher
     * downloads.
     */
    private static final File SITE = new File("target/stub-site/config.example");

    @Before
    public void device() throws Exception {
        // The installed launcher is signed by the release key, as the device recorded it at install time.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[]{new Signature(Files.readAllBytes(new File("target/apk/release.cer").toPath()))};
        // signingInfo is built from the same signatures, so both signature APIs report the release
        // key.
        installed.signingInfo = ShadowArchivePackageManager.signingInfo(installed.signatures);
        // Free space, and FileDownloader's service bound as Android binds a declared service. The service runs in
        // its own process on a device; here it shares the app's message flow, which keeps the app's receiver.
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
        // The receiver is read before the service is built and put back afterwards, so download
        // messages still reach the app's listener.
        Field receiver = MessageSnapshotFlow.class.getDeclaredField("receiver");
        receiver.setAccessible(true);
        MessageSnapshotFlow.MessageReceiver appReceiver = (MessageSnapshotFlow.MessageReceiver) receiver.get(MessageSnapshotFlow.getImpl());
        Intent bind = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // Mapping the service's component to its binder makes bindService connect to this
        // in-process instance.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), Robolectric
                .buildService(FileDownloadService.SeparateProcessService.class, bind).create().get().onBind(bind));
        if (appReceiver != null) MessageSnapshotFlow.getImpl().setReceiver(appReceiver);
        // A device starts the app in a fresh process: no FileProvider roots of an earlier test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // isToastShown is static on each screen, so a toast from an earlier test would otherwise
        // keep this test's toast from showing.
        for (Class<?> activity : new Class<?>[]{UpdateActivity.class, ApkUpdateActivity.class}) {
            Field toast = activity.getDeclaredField("isToastShown");
            toast.setAccessible(true);
            toast.setBoolean(null, false);
        }
    }

    @After
    public void unbindDownloader() {
        // Unbinding lets the next test bind a fresh service in its setup.
        FileDownloader.getImpl().unBindService();
    }

    private void offer(String apk, String sha256, int versionCode) throws Exception {
        // A null apk leaves out apk_url, which the tests expect to fail silently. Across the tests
        // 245 counts as not newer and 246 as newer than the installed launcher.
        serve("config.example/client_config.json", "{\"client_config\": {\"version_code\": " + versionCode
                + ", \"apk_update_enabled\": true, \"version_name\": \"Beta 1.0.0.1\""
                + (apk == null ? "" : ", \"apk_url\": \"https://config.example/" + apk + "\"")
                + ", \"apk_sha256\": \"" + sha256 + "\"}}");
    }

    private static String sha256(String apk) throws Exception {
        return DataUpdateManager.hash(new File(SITE, apk));
    }

    private static IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda store the intent, because
        // getNextStartedActivityForResult consumes it on the call that finds it.
        IntentForResult[] started = new IntentForResult[1];
        await("an activity to start", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private File[] launcherApks() {
        File[] files = new File(app.getFilesDir(), "launcher_updates").listFiles();
        // The folder is absent until a download creates it; an empty array lets count checks read
        // zero.
        return files == null ? new File[0] : files;
    }

    private void assertInstallerOpens(Intent install, String apk) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.saopaulocity.provider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer reads the verified APK through the app's FileProvider.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(SITE, apk).toPath()), in.readAllBytes());
        }
    }

    /** Tapping the download's notification brings back the running screen, not a new one without the update. */
    private void assertNotificationReopens(int id, Class<?> screen) {
        // getSavedIntent unwraps the notification's PendingIntent; NEW_TASK with SINGLE_TOP reuses
        // the running screen if it is on top.
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void noUpdateClosesTheOverlay() throws Exception {
        // 0 skips the offer and 245 offers a version that is not newer; both go straight to login
        // with no APK kept.
        for (int versionCode : new int[]{0, 245}) {
            if (versionCode > 0) offer("launcher.apk", sha256("launcher.apk"), versionCode);
            MainActivity activity = launchToHome();
            assertEquals(0, launcherApks().length);
            assertEquals(GoogleLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void updateIsDownloadedCheckedAndHandedToTheInstallerAfterTheUnknownSourcesSettings() throws Exception {
        offer("launcher.apk", sha256("launcher.apk"), 246);
        // Installs from unknown sources aren't allowed yet, so the launcher first opens the
        // settings screen for its package.
        MainActivity activity = launch().get();
        IntentForResult settings = awaitStarted(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.saopaulocity"), settings.intent.getData());
        assertEquals("Download concluído", text(activity, R.id.launcher_loading_title));
        assertEquals("8.3 KB / 8.3 KB", text(activity, R.id.launcher_loading_terms));

        // Granting the permission before returning from settings makes the launcher go on to the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        IntentForResult install = awaitStarted(activity);
        assertInstallerOpens(install.intent, "launcher.apk");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.launcher_loading_overlay).getVisibility());
    }

    @Test
    public void installerResultRestartsTheLauncherOnlyWhenTheNewVersionIsInstalled() throws Exception {
        signIn("104857600000000000001", "Ana Souza");
        offer("launcher.apk", sha256("launcher.apk"), 246);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity kept = launch().get();
        // Cancelling the installer keeps the current launcher open and deletes the downloaded APK.
        shadowOf(kept).receiveResult(awaitStarted(kept).intent, Activity.RESULT_CANCELED, null);
        await("the overlay to close", () -> kept.findViewById(R.id.launcher_loading_overlay).getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast("Instalação cancelada. O launcher atual continuará aberto."));
        assertFalse(kept.isFinishing());
        assertEquals(0, launcherApks().length);

        MainActivity updated = launch().get();
        IntentForResult install = awaitStarted(updated);
        // The installed version is raised to 246 before the result, so the launcher sees the
        // update applied and restarts through a launcher intent.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionCode = 246;
        installed.setLongVersionCode(246);
        shadowOf(updated).receiveResult(install.intent, Activity.RESULT_OK, null);
        await("the restart", updated::isFinishing);
        assertEquals("Launcher atualizado. O aplicativo será reiniciado.", ShadowToast.getTextOfLatestToast());
        Intent restart = nextStarted(updated);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void failedUpdateShowsItsMessageAndClosesTheOverlay() throws Exception {
        // An empty APK on the site drives the incomplete-download case.
        Files.write(new File(SITE, "empty.apk").toPath(), new byte[0]);
        // Key is the expected reason in the toast, value is apk, hash and offered version. A
        // HashMap gives no order, so each case must stand alone; offer rewrites the config each
        // time. The null key has no apk_url and expects no toast; the others are a wrong hash,
        // another signer, an empty file, and an APK whose own version differs from the offered
        // 247.
        Map<String, String[]> cases = new HashMap<>();
        cases.put("SHA256 incorreto", new String[]{"launcher.apk", sha256("launcher-other.apk"), "246"});
        cases.put("A assinatura do APK é diferente da assinatura do aplicativo instalado.",
                new String[]{"launcher-other.apk", sha256("launcher-other.apk"), "246"});
        cases.put("APK incompleto", new String[]{"empty.apk", sha256("empty.apk"), "246"});
        cases.put("A versão do APK não confere com a atualização anunciada.",
                new String[]{"launcher.apk", sha256("launcher.apk"), "247"});
        cases.put(null, new String[]{null, sha256("launcher.apk"), "246"});
        for (Map.Entry<String, String[]> failure : cases.entrySet()) {
            String[] update = failure.getValue();
            offer(update[0], update[1], Integer.parseInt(update[2]));
            ShadowToast.reset();
            MainActivity activity = launchToHome();
            if (failure.getKey() != null) {
                assertEquals("Não foi possível baixar a atualização: " + failure.getKey(), ShadowToast.getTextOfLatestToast());
            } else {
                assertNull(ShadowToast.getLatestToast());
            }
            // Every failure removes the downloaded APK and lets the launcher go on to login.
            assertEquals(0, launcherApks().length);
            assertEquals(GoogleLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    private void serveZip(String name, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and content, so the count must be even; "a", "x",
            // "b", "y" gives two entries.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.write(new File(SITE, name).toPath(), bytes.toByteArray());
    }

    /**
     * Both update screens read update_url and new_version; without them they close at once.
     */
    private static Intent update(Class<?> activity, String file, String version) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), activity)
                .putExtra("update_url", "https://config.example/" + file).putExtra("new_version", version);
    }

    @Test
    public void updateActivityExtractsTheZipIntoTheGameDataAndReturnsOk() throws Exception {
        serveZip("update.zip", "texdb/gta3.txt", "texturas", "SAMP/main.scm", "script");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                update(UpdateActivity.class, "update.zip", "1.0.1")).setup().get();
        await("the update", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("texturas", read(new File(Api.GAME_CACHE_PATH, "texdb/gta3.txt")));
        assertEquals("script", read(new File(Api.GAME_CACHE_PATH, "SAMP/main.scm")));
        // version.txt receives the new_version extra, and the zip is removed after extraction.
        assertEquals("1.0.1", read(new File(Api.GAME_CACHE_PATH, "version.txt")));
        assertFalse(new File(Api.GAME_CACHE_PATH, "update.zip").exists());
        assertEquals("Atualização concluída", text(activity, R.id.loading_text));
        // Notification 3 announces success, while 2 is the download's, which must reopen this
        // screen.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        assertEquals("Jogo atualizado com sucesso!", done.extras.getString(Notification.EXTRA_TEXT));
        assertNotificationReopens(2, UpdateActivity.class);
    }

    @Test
    public void updateActivityRefusesAnEntryOutsideTheGameData() throws Exception {
        // The entry's path climbs out of the game data folder, so extraction must refuse it before
        // writing anything.
        serveZip("escape.zip", "../escape.txt", "fora");
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
                update(UpdateActivity.class, "escape.zip", "1.0.1")).setup().get();
        await("the refusal", activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Erro ao instalar a atualização: Entrada ZIP inválida: ../escape.txt", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Api.GAME_CACHE_PATH, "../escape.txt").exists());
        // No version is recorded when extraction fails.
        assertFalse(new File(Api.GAME_CACHE_PATH, "version.txt").exists());
    }

    @Test
    public void updateActivitiesReturnAtOnceWithoutExtrasOrForTheInstalledVersion() throws Exception {
        // Twice each: the toast of a screen that closed at once doesn't silence the next one.
        for (Class<? extends Activity> type : new Class[]{UpdateActivity.class, ApkUpdateActivity.class, UpdateActivity.class, ApkUpdateActivity.class}) {
            ShadowToast.reset();
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(app, type)).setup();
            Activity activity = screen.get();
            // With no extras each screen finishes during setup with RESULT_CANCELED; the toast is
            // posted, so the looper is idled before reading it.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Erro: dados de atualização não recebidos", ShadowToast.getTextOfLatestToast());
            // Destroying the screen lets the next round build a fresh instance.
            screen.destroy();
        }
        // A version equal to the installed one closes the screen without opening the installer.
        Activity current = Robolectric.buildActivity(ApkUpdateActivity.class,
                update(ApkUpdateActivity.class, "launcher.apk", "Beta 1.0.0.0")).setup().get();
        assertTrue(current.isFinishing());
        assertNull(shadowOf(current).getNextStartedActivity());
    }

    @Test
    public void apkUpdateActivityOpensTheInstallerForTheSameSigner() throws Exception {
        // A newer version from the same signer goes straight to the installer; here the download
        // notification uses id 3.
        ApkUpdateActivity activity = Robolectric.buildActivity(ApkUpdateActivity.class,
                update(ApkUpdateActivity.class, "launcher.apk", "Beta 1.0.0.1")).setup().get();
        assertInstallerOpens(awaitStarted(activity).intent, "launcher.apk");
        await("the activity to close", activity::isFinishing);
        assertNotificationReopens(3, ApkUpdateActivity.class);
    }

    @Test
    public void apkUpdateActivityRefusesAnotherSignerAfterAnEarlierUpdate() throws Exception {
        ApkUpdateActivity earlier = Robolectric.buildActivity(ApkUpdateActivity.class,
                update(ApkUpdateActivity.class, "launcher.apk", "Beta 1.0.0.1")).setup().get();
        await("the earlier installer", () -> shadowOf(earlier).getNextStartedActivity() != null);
        // The earlier version's file stays on disk; the next version is downloaded anew.
        ApkUpdateActivity activity = Robolectric.buildActivity(ApkUpdateActivity.class,
                update(ApkUpdateActivity.class, "launcher-other.apk", "Beta 1.0.0.2")).setup().get();
        await("the refusal", activity::isFinishing);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("O arquivo de atualização não é válido", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalFilesDir("updates"), "launcher_update_Beta 1_0_0_2.apk").exists());
    }
}
