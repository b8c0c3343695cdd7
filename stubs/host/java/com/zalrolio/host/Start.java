/*
 * The start, not a test: this host's part of running the app as Android would. It launches the
 * manifest's LAUNCHER activity through its launch intent (or, with -Dlaunch=SAMP, the game activity as
 * the launcher's play button does) in Robolectric, runs the main looper through start-up while the
 * app's threads work, follows the activities and services the app starts (handing an activity's result
 * back to the one that asked for it), and for each screen prints the texts it shows, its dialogs and
 * toasts, and writes a screenshot under target/. -Dseconds=N sets how long the run lasts. -Dtaps=a,b taps the
 * views with those id names, each once and in that order, as a user would when the screen shows them.
 * The device holds the app as installed from the release build, signed by the release certificate of
 * stubs/apk.sh. -Dupdate=launcher.apk has the config stand-in announce that APK of target/stub-site (its
 * version, and its SHA-256 computed from the file, or -Dupdate.sha256); the screens outside the app that
 * the update opens answer as a user would: installs from this source are allowed, the installer installs.
 */
package com.zalrolio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolio.launcher.dataupdate.DataUpdateManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Run.class, "launch"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
        private int screens;
        private int toasts;
        private Dialog lastDialog;

        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            File[] old = new File("target").listFiles((dir, name) -> name.startsWith("screen-") && name.endsWith(".png"));
            for (File file : old == null ? new File[0] : old) file.delete();
            PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
            installed.signatures = new Signature[]{new Signature(Files.readAllBytes(Path.of("target/apk/release.cer")))};
            installed.signingInfo = ShadowArchivePackageManager.signingInfo(installed.signatures);
            String update = System.getProperty("update", "");
            if (!update.isEmpty()) announce("true".equals(update) ? "launcher.apk" : update);
            Intent intent = "SAMP".equals(System.getProperty("launch"))
                    ? new Intent(app, Class.forName("com.zalrolio.online.SAMP"))
                    : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Deque<Activity> stack = new ArrayDeque<>();
            stack.push(start(intent));
            long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
            while (System.currentTimeMillis() < end && !stack.isEmpty()) {
                // The app's clock runs with the real one, so delayed work comes due as on a device.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                Activity top = stack.peek();
                ShadowActivity.IntentForResult asked = shadowOf(top).getNextStartedActivityForResult();
                // Each start is listed twice, with and without its request code: take both.
                shadowOf(app).getNextStartedActivity();
                Intent next = asked != null ? asked.intent : null;
                if (next != null && PERMISSIONS.equals(next.getAction())) {
                    // The user allows what the app asks for.
                    String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    System.out.println("== permission allowed: " + String.join(", ", names));
                    shadowOf(app).grantPermissions(names);
                    int[] results = new int[names.length];
                    top.onRequestPermissionsResult(asked.requestCode, names, results);
                } else if (next != null && !inApp(next)) {
                    System.out.println("== outside the app: " + next.getAction() + " " + next.getDataString());
                    outside(top, next);
                } else if (next != null && updated) {
                    // The installer replaced the app: what starts now is the new version, not this build.
                    show(top);
                    printMessages();
                    System.out.println("== the app restarts as the installed version " + app.getPackageManager()
                            .getPackageInfo(app.getPackageName(), 0).getLongVersionCode() + "; the run ends");
                    return;
                } else if (next != null) {
                    show(top);
                    stack.push(start(next));
                    continue;
                }
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    System.out.println("== service " + service.getComponent().getClassName());
                    Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                            .asSubclass(Service.class), service).create().startCommand(0, 1);
                }
                if (top.isFinishing()) {
                    show(top);
                    stack.pop();
                    Activity caller = stack.peek();
                    if (caller != null) {
                        shadowOf(caller).receiveResult(top.getIntent(), shadowOf(top).getResultCode(),
                                shadowOf(top).getResultIntent());
                    }
                }
                printMessages();
                tap(top);
            }
            if (!stack.isEmpty()) show(stack.peek());
        }

        private boolean updated;

        /** The config stand-in announces this APK of the served site, with its version and SHA-256. */
        private static void announce(String apk) throws Exception {
            File file = new File("target/stub-site/config.example", apk);
            PackageInfo archive = app().getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
            String hash = System.getProperty("update.sha256", "");
            String config = "{\"client_config\": {\"version_code\": " + archive.getLongVersionCode()
                    + ", \"apk_update_enabled\": true, \"version_name\": \"" + archive.versionName
                    + "\", \"apk_url\": \"https://config.example/" + apk + "\", \"apk_sha256\": \""
                    + (hash.isEmpty() ? DataUpdateManager.hash(file) : hash) + "\"}}";
            Files.write(new File(file.getParentFile(), "client_config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
            System.out.println("== update announced: " + apk + " (" + file.length() + " bytes): " + config);
        }

        /**
         * The screens outside the app that the launcher update opens, answered as a user would: the
         * unknown-sources settings allow this source; the installer reads the APK the app hands it and
         * installs it over the app (its version and signers).
         */
        private void outside(Activity top, Intent next) throws Exception {
            PackageManager packages = app().getPackageManager();
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction())) {
                shadowOf(packages).setCanRequestPackageInstalls(true);
                System.out.println("  settings: installs from " + next.getDataString() + " allowed");
                shadowOf(top).receiveResult(next, Activity.RESULT_OK, null);
            } else if ("application/vnd.android.package-archive".equals(next.getType())) {
                File apk = new File("target/installer.apk");
                try (InputStream in = app().getContentResolver().openInputStream(next.getData())) {
                    Files.write(apk.toPath(), in.readAllBytes());
                }
                PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo installed = shadowOf(packages).getInternalMutablePackageInfo(archive.packageName);
                installed.versionName = archive.versionName;
                installed.versionCode = (int) archive.getLongVersionCode();
                installed.setLongVersionCode(archive.getLongVersionCode());
                installed.signatures = archive.signatures;
                installed.signingInfo = archive.signingInfo;
                updated = true;
                System.out.println("  installer: " + apk.length() + " bytes, " + archive.packageName + " "
                        + archive.versionName + " (" + archive.getLongVersionCode() + ") installed");
                shadowOf(top).receiveResult(next, Activity.RESULT_OK, null);
            }
        }

        private int tapped;
        private Activity tappedOn;
        private long tappedAt;

        /** The next tap comes once the screen changed, or 5 s after the last one, as a user waits for the app. */
        private void tap(Activity activity) {
            String[] taps = System.getProperty("taps", "").split(",");
            if (tapped >= taps.length || taps[tapped].isEmpty()) return;
            if (activity == tappedOn && System.currentTimeMillis() - tappedAt < 5000) return;
            int id = activity.getResources().getIdentifier(taps[tapped], "id", activity.getPackageName());
            View view = id == 0 ? null : activity.findViewById(id);
            if (view != null && view.isShown() && view.isEnabled()) {
                System.out.println("== tap " + taps[tapped++]);
                tappedOn = activity;
                tappedAt = System.currentTimeMillis();
                view.performClick();
            }
        }

        private Activity start(Intent intent) throws Exception {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            System.out.println("== start " + name);
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
        }

        private static boolean inApp(Intent intent) {
            if (intent.getComponent() != null) return intent.getComponent().getPackageName().equals(app().getPackageName());
            android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            return info != null && info.activityInfo.packageName.equals(app().getPackageName());
        }

        private static Application app() {
            return RuntimeEnvironment.getApplication();
        }

        private void printMessages() {
            List<Toast> shown = shadowOf(app()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
            }
        }

        private void show(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            System.out.println("-- screen " + activity.getClass().getSimpleName());
            print(root, "  ");
            int width = Math.max(root.getWidth(), 1);
            int height = Math.max(root.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png";
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }

        private static void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
            }
        }
    }
}
