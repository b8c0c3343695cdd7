/*
 * Base class for Robolectric launcher tests. Before each test it points the Api path statics at
 * this test's data root, signs out, clears the credential and Firebase shadows, and grants audio
 * recording. After each test it puts back every file changed under target/stub-site. Helpers build
 * a Google ID token and a verified session, launch MainActivity from the package's launch intent,
 * and drive the main looper until a condition holds.
 */
package com.zalrolio.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.auth.GoogleSession;
import com.zalrolio.launcher.storage.GameStorage;
import com.zalrolio.host.ShadowCredentialManager;
import com.zalrolio.host.ShadowFirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The launcher as a device runs it: the stand-in servers' files, the paths reset, the looper driven. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestCase {
    /**
     * The files the tests' servers answer with; serve changes them and restoreSite puts them back.
     */
    private static final File SITE = new File("target/stub-site");
    /**
     * Each entry is {path, earlier content or null}, recorded before the change.
     */
    private final List<String[]> siteChanges = new ArrayList<>();
    protected Application app;

    @Before
    public void resetLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new files folder; the sandbox keeps the statics.
        String root = GameStorage.dataRoot().getAbsolutePath();
        // These paths are statics that outlive a test, so each test points them at its own root.
        Api.GAME_CACHE_PATH = root;
        Api.GAME_INSTALL_PATH = root;
        Api.GAME_TEXDB_PATH = root + File.separator + "texdb" + File.separator;
        Api.VERSION_FILE = root + File.separator + "version.txt";
        // Sets the private static flag isToastShown back to false through reflection, because
        // statics carry over between tests.
        java.lang.reflect.Field toast = MainActivity.class.getDeclaredField("isToastShown");
        toast.setAccessible(true);
        toast.setBoolean(null, false);
        FirebaseAuth.getInstance().signOut();
        GoogleSession.clearVerifiedAccount();
        ShadowCredentialManager.reset();
        ShadowFirebaseAuth.failure = null;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void restoreSite() throws Exception {
        // Undoing in reverse order returns a path changed twice to its first content. serve(a, x)
        // then serve(a, y) records the original and then x; restoring x first and the original
        // last leaves the original.
        for (int i = siteChanges.size() - 1; i >= 0; i--) site(siteChanges.get(i)[0], siteChanges.get(i)[1]);
    }

    /** Changes what a stand-in server answers (null: the file is gone), until the test ends. */
    protected void serve(String path, String content) throws Exception {
        File file = new File(SITE, path);
        // A missing file is recorded as null, so the restore deletes a file the test created.
        siteChanges.add(new String[]{path, file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null});
        site(path, content);
    }

    private static void site(String path, String content) throws Exception {
        File file = new File(SITE, path);
        if (content == null) {
            Files.deleteIfExists(file.toPath());
        } else {
            // Creates missing parent folders so a nested path can be served.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper (its clock moving on) while the app's threads work, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait is bounded by twenty seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Each round moves the looper clock on 100 ms so posted and delayed main-thread work
            // runs, then sleeps 10 ms to let background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** A Google ID token as the device's account provider hands it out: a JWT whose payload names the account. */
    protected static String googleIdToken(String sub, String name, String picture) throws Exception {
        // exp is one hour ahead, in seconds since the epoch, and the email is built from sub.
        JSONObject payload = new JSONObject().put("sub", sub).put("email", sub + "@example.com").put("name", name)
                .put("picture", picture).put("exp", System.currentTimeMillis() / 1000 + 3600);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The three base64url parts, without padding, form header.payload.signature; the signature
        // part is fixed text.
        return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".c2ln";
    }

    /** A signed-in, verified Google session, as a finished login leaves it. */
    protected static FirebaseUser signIn(String sub, String name) throws Exception {
        // The returned task is not kept; the wait below polls isAuthenticated instead.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                googleIdToken(sub, name, "https://example.com/" + sub + ".png"), null));
        GoogleSession.verifyCurrentAccount(false, new GoogleSession.Callback() {
            @Override public void onVerified(FirebaseUser user) {}
            // A verification failure throws AssertionError on whichever thread runs the callback.
            @Override public void onFailure(Exception error) { throw new AssertionError(error); }
        });
        await("the session", GoogleSession::isAuthenticated);
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    protected ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() moves the activity through create, start, resume and visible, so the launcher's
        // start-up code has begun when it returns.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Launches the launcher and waits until its loading overlay has closed. */
    protected MainActivity launchToHome() throws InterruptedException {
        MainActivity activity = launch().get();
        // The loading overlay turning GONE is taken as the sign that the launcher has reached its
        // home screen.
        await("the overlay to close", () -> activity.findViewById(com.zalrolio.online.R.id.launcher_loading_overlay)
                .getVisibility() == android.view.View.GONE);
        return activity;
    }

    protected static Intent nextStarted(Activity activity) {
        // Returns the next Intent the activity started and removes it from the shadow's queue, or
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
