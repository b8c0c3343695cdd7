/*
 * Runs the launcher's start screen. A loading overlay with an animated progress bar stays up while
 * a remote lock flag, local setup and a launcher self-update check run, and only then are the home
 * controls shown. The home needs a Google session from GoogleSession. Once signed in, it polls a
 * game server's player count every 15 seconds while the activity is resumed and checks game data
 * through DataUpdateManager. Tapping play re-checks the data, re-verifies the account, writes the
 * network nickname into settings.ini and starts the game activity. A launcher update is downloaded
 * on its own thread, checked for length, SHA-256, package, version code and signers, then handed
 * to the system installer.
 */
package com.zalrolio.launcher.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.auth.GoogleNetworkIdentity;
import com.zalrolio.launcher.auth.GoogleSession;
import com.zalrolio.launcher.dataupdate.DataDownloadService;
import com.zalrolio.launcher.dataupdate.DataUpdateManager;
import com.zalrolio.launcher.other.Preferences;
import com.zalrolio.launcher.update.LauncherUpdateChecker;
import com.zalrolio.launcher.update.UpdateInfo;
import com.zalrolio.launcher.util.CityUpdateLog;
import com.zalrolio.launcher.util.GameDataVerifier;
import com.zalrolio.launcher.util.GameDiagnosticShare;
import com.zalrolio.launcher.util.SampQueryAPI;
import com.zalrolio.launcher.util.Util;
import com.zalrolio.online.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Server name written to settings.ini before play. Startup reads of serv.ini overwrite it, and
     * so does setSelectedServer.
     */
    private String selectedServer = "ТЕСТ";
    private String serverPort = "7777";
    private TextView onlinePlayers;
    private View onlineStatusDot;
    /**
     * Stays true until initializeApp runs after the microphone permission step; until then
     * onResume does not reload the server selection.
     */
    private boolean isInitialLoad = true;
    /**
     * Taken from the remote lock JSON; when true the activity opens ClientActivity and finishes
     * without building the home.
     */
    private boolean isClientLocked = false;
    /**
     * The handler, the single-thread executor and the stored Runnable make up the player-count
     * polling loop. Queries run off the main thread one at a time, and the same Runnable instance
     * is re-posted so stopHomeOnlinePolling can drop it.
     */
    private final Handler homeStatusHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService homeStatusExecutor = Executors.newSingleThreadExecutor();
    private final Runnable homeOnlineRefresh = this::refreshHomeOnlinePlayers;
    private boolean homeOnlinePolling;
    private boolean activityResumed;
    /**
     * Incremented on every stop. A query result that comes back after a stop, or after a stop
     * followed by a new start, carries an older number and is discarded, so it neither touches the
     * views nor starts a second polling chain.
     */
    private int homeOnlineGeneration;

    private static final int GOOGLE_LOGIN_REQUEST_CODE = 1010;
    private static final int LAUNCHER_UPDATE_REQUEST_CODE = 1004;
    /**
     * Minimum gap between progress posts to the UI during the APK download. At 150 ms there are at
     * most about seven label updates per second, however fast chunks arrive.
     */
    private static final long LAUNCHER_DOWNLOAD_UI_INTERVAL_MILLIS = 150L;
    /**
     * The overlay stays at least this long even when every startup step finishes sooner.
     */
    private static final long MIN_LAUNCHER_LOADING_MILLIS = 4800L;

    private AppCompatButton playButton;
    private View googleAccountButton;
    private TextView googleAccountName;
    private TextView googleAccountInitial;
    private ImageView googleAccountAvatar;

    private ImageButton discordButton;
    private ImageButton instagramButton;
    private ImageButton youtubeButton;

    private static final int PERMISSION_REQUEST_CODE = 1000;
    private static final int LOADER_REQUEST_CODE = 1001;
    private static final int UPDATE_REQUEST_CODE = 1003;
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 1097;
    /**
     * Static, so the flag is shared by every instance of this activity. While it is set, further
     * toasts are dropped; it clears 2 seconds after a toast is shown.
     */
    private static boolean isToastShown = false;
    /**
     * True only while a data check started from the play button is running; onClickPlay ignores
     * taps during that time.
     */
    private boolean isCheckingUpdate = false;
    /**
     * Saved in the instance state so an activity recreated while the login screen is open does not
     * launch a second one.
     */
    private boolean googleLoginInFlight;
    /**
     * Set while the account is re-verified before launch. It blocks re-entry into startGame and
     * keeps the play button disabled.
     */
    private boolean verifyingGoogleBeforeGame;
    private boolean checkingGameData;
    /**
     * Single worker, so data checks never overlap; onDestroy shuts it down, after which
     * checkGameData refuses to start.
     */
    private final ExecutorService gameDataExecutor = Executors.newSingleThreadExecutor();

    private String currentVersion = "1.0.0";

    /**
     * Set from the start of a launcher update check until one of its listener callbacks runs;
     * while set, the overlay will not close.
     */
    private volatile boolean isCheckingLauncherUpdate = false;

    private final Handler launcherLoadingHandler = new Handler(Looper.getMainLooper());
    private View launcherLoadingOverlay;
    private ProgressBar launcherLoadingProgress;
    private ValueAnimator launcherLoadingProgressAnimator;
    private long launcherLoadingStartedAt;
    /**
     * Set once the fade-out begins, so later calls to finishLauncherLoadingScreen return without a
     * second fade.
     */
    private boolean launcherLoadingFinishing;
    /**
     * Becomes true only after the overlay has faded out; login prompts, the home screen and the
     * play button all wait for it.
     */
    private boolean launcherInitialLoadingComplete;
    /**
     * The prompt, downloading and install flags each keep the overlay up: while any is true,
     * finishLauncherLoadingScreen retries every 500 ms.
     */
    private boolean launcherUpdatePromptVisible;
    private boolean launcherUpdateDownloading;
    private boolean launcherInstallStarted;
    /**
     * Kept after the download so the installer result can compare the newly installed version code
     * with the announced one.
     */
    private UpdateInfo pendingLauncherUpdate;
    /**
     * The current temporary APK. Download callbacks compare their own file against it and ignore
     * themselves when it has been replaced or cleared.
     */
    private File downloadedLauncherApk;
    /**
     * Interrupted in onDestroy; the download loop checks the interrupt flag after every chunk.
     */
    private Thread launcherUpdateThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        setContentView(R.layout.activity_main);
        findViewById(R.id.button_share_diagnostics).setOnClickListener(view -> GameDiagnosticShare.share(this, view));
        // Read only from a saved state; a fresh start always begins with no login outstanding.
        googleLoginInFlight = savedInstanceState != null
                && savedInstanceState.getBoolean("google_login_in_flight", false);

        // Full-screen immersive mode: status and navigation bars are hidden and come back only
        // briefly after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The overlay goes up before any other work. Its progress then moves 8, 38 after the lock
        // check, 52, 82 and 88 during setup, and finally 96 or 100 depending on the update check.
        startLauncherLoadingScreen();
        setLauncherLoadingProgress(8);

        // All further startup runs from this check's callback, so initializeMainActivity starts
        // only after the lock request ends, whatever its outcome.
        checkClientLockStatus();
    }

    /**
     * Shows the overlay, hides the home views and records the start time that
     * finishLauncherLoadingScreen measures its minimum against. If the layout lacks the overlay or
     * the bar, it returns before recording anything.
     */
    private void startLauncherLoadingScreen() {
        launcherLoadingOverlay = findViewById(R.id.launcher_loading_overlay);
        launcherLoadingProgress = findViewById(R.id.launcher_loading_progress);
        if (launcherLoadingOverlay == null || launcherLoadingProgress == null) {
            return;
        }

        launcherLoadingStartedAt = SystemClock.uptimeMillis();
        launcherLoadingFinishing = false;
        launcherLoadingOverlay.setVisibility(View.VISIBLE);
        launcherLoadingOverlay.setAlpha(1f);
        setLauncherHomeVisible(false);
        launcherLoadingOverlay.bringToFront();
        // A second bringToFront is posted so it runs again after the current layout pass.
        launcherLoadingOverlay.post(launcherLoadingOverlay::bringToFront);
        launcherLoadingProgress.setMax(100);
        launcherLoadingProgress.setProgress(0);

        View logo = findViewById(R.id.launcher_loading_logo);
        if (logo != null) {
            logo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_from_top));
        }
    }

    /**
     * Animates the bar to the clamped target over 650 ms with deceleration.
     */
    private void setLauncherLoadingProgress(int progress) {
        if (launcherLoadingProgress == null) {
            return;
        }

        // Clamps the target, for example 120 becomes 100 and -5 becomes 0.
        int safeProgress = Math.max(0, Math.min(100, progress));
        if (launcherLoadingProgressAnimator != null) {
            launcherLoadingProgressAnimator.cancel();
        }

        // Starts from the bar's current value, so a call made mid-animation continues from where
        // the cancelled animator stopped rather than jumping back. For example, 38 to 52 glides
        // over 650 ms.
        launcherLoadingProgressAnimator = ValueAnimator.ofInt(launcherLoadingProgress.getProgress(), safeProgress);
        launcherLoadingProgressAnimator.setDuration(650L);
        launcherLoadingProgressAnimator.setInterpolator(new DecelerateInterpolator());
        launcherLoadingProgressAnimator.addUpdateListener(
                animation -> launcherLoadingProgress.setProgress((int) animation.getAnimatedValue()));
        launcherLoadingProgressAnimator.start();
    }

    /**
     * Closes the overlay once no update work is active and the minimum display time has passed;
     * otherwise it reschedules itself. When the fade ends, it marks loading complete and passes
     * control to showLauncherHome.
     */
    private void finishLauncherLoadingScreen() {
        // Returns if the overlay is already hidden or fading, so the 9-second fallback, the
        // update-check callbacks and failure handlers can all call this without starting a second
        // fade.
        if (launcherLoadingOverlay == null
                || launcherLoadingOverlay.getVisibility() != View.VISIBLE
                || launcherLoadingFinishing) {
            return;
        }

        if (isCheckingLauncherUpdate
                || launcherUpdatePromptVisible
                || launcherUpdateDownloading
                || launcherInstallStarted) {
            launcherLoadingHandler.postDelayed(this::finishLauncherLoadingScreen, 500L);
            return;
        }

        // If only 3000 ms have passed, the call re-posts itself after 4800 - 3000 = 1800 ms.
        long elapsed = SystemClock.uptimeMillis() - launcherLoadingStartedAt;
        if (elapsed < MIN_LAUNCHER_LOADING_MILLIS) {
            launcherLoadingHandler.postDelayed(this::finishLauncherLoadingScreen,
                    MIN_LAUNCHER_LOADING_MILLIS - elapsed);
            return;
        }

        launcherLoadingFinishing = true;
        // The bar is sent to 100 first. The 720 ms delay gives its 650 ms animation time to reach
        // full before the fade starts.
        setLauncherLoadingProgress(100);
        launcherLoadingHandler.postDelayed(() -> {
            if (launcherLoadingOverlay == null) {
                return;
            }
            launcherLoadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(260L)
                    .withEndAction(() -> {
                        launcherLoadingOverlay.setVisibility(View.GONE);
                        // Alpha is reset after hiding so the overlay is opaque if it is shown
                        // again.
                        launcherLoadingOverlay.setAlpha(1f);
                        launcherInitialLoadingComplete = true;
                        showLauncherHome();
                    })
                    .start();
        }, 720L);
    }

    /**
     * Fetches the lock flag on a plain thread. Only a JSON body with "locked" set to true diverts
     * to ClientActivity. No response, an empty body, bad JSON or a missing key (getBoolean throws)
     * all land on initializeMainActivity on the UI thread.
     */
    private void checkClientLockStatus() {
        new Thread(() -> {
            try {
                String jsonStr = downloadLockData();
                if (jsonStr != null) {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Written on the background thread and read inside the UI runnable posted
                    // right after it.
                    isClientLocked = jsonObj.getBoolean("locked");

                    runOnUiThread(() -> {
                        setLauncherLoadingProgress(38);
                        if (isClientLocked) {
                            startActivity(new Intent(MainActivity.this, ClientActivity.class));
                            finish();
                        } else {
                            initializeMainActivity();
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        setLauncherLoadingProgress(38);
                        initializeMainActivity();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setLauncherLoadingProgress(38);
                    initializeMainActivity();
                });
            }
        }).start();
    }

    /**
     * Returns the whole response body as one string, or "" for an empty body, which then fails
     * JSON parsing and takes the fallback path. Any exception returns null, including connect or
     * read timeouts of 5 seconds and error statuses that make getInputStream throw.
     */
    private String downloadLockData() {
        try {
            URL url = new URL("https://launcher.example/lock.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            InputStream inputStream = connection.getInputStream();
            try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name())) {
                // The \A delimiter matches only at the start of input, so next() returns the entire
                // stream as a single token.
                scanner.useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Local setup in a fixed order. The version file is read first, then the directories and seed
     * INI files are created so the following reads of serv.ini and settings.ini find them. After
     * that come the permission request and view wiring, and finally the delayed update check.
     */
    private void initializeMainActivity() {
        setLauncherLoadingProgress(52);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // If the click animation resource fails to load, an empty Animation stands in, so the
        // click handlers always have an object to start.
        Animation clickAnimation;
        try {
            clickAnimation = AnimationUtils.loadAnimation(this, R.anim.button_click);
        } catch (Exception e) {
            clickAnimation = new Animation() {
            };
        }

        loadCurrentVersion();

        createNecessaryDirectories();
        loadServerFromIni();
        keepTestServerSelection();
        checkAndRequestPermissions();
        initUIComponents(clickAnimation);
        initSocialButtons(clickAnimation);
        loadServerSelection();
        setLauncherLoadingProgress(82);

        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here.
        new Handler().postDelayed(() -> {
            setLauncherLoadingProgress(88);
        }, 160);

        new Handler().postDelayed(() -> {
            // The update check starts 250 ms later. Each of its callbacks ends by clearing its
            // flag, and most then call finishLauncherLoadingScreen.
            checkLauncherUpdate();
        }, 250);

        // Fallback close 9 seconds later in case the update check never reports. Even then, the
        // overlay waits while any update flag is still set.
        launcherLoadingHandler.postDelayed(this::finishLauncherLoadingScreen, 9000L);
    }

    /**
     * Shows or hides the four home views together and ties polling to them: polling runs only
     * while the home is visible and the activity is resumed, and every other call stops it.
     */
    private void setLauncherHomeVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        View socialLayout = findViewById(R.id.social_layout);
        View playButtonView = findViewById(R.id.button_play);
        View googleAccountView = findViewById(R.id.button_google_account);
        View onlineCard = findViewById(R.id.online_card);

        if (socialLayout != null) {
            socialLayout.setVisibility(visibility);
        }
        if (playButtonView != null) {
            playButtonView.setVisibility(visibility);
        }
        if (googleAccountView != null) {
            googleAccountView.setVisibility(visibility);
        }
        if (onlineCard != null) {
            onlineCard.setVisibility(visibility);
        }

        if (visible && activityResumed) {
            startHomeOnlinePolling();
        } else {
            stopHomeOnlinePolling();
        }
    }

    private void startHomeOnlinePolling() {
        // Does nothing if polling is already on, so repeated showLauncherHome calls from onResume
        // never start parallel chains.
        if (homeOnlinePolling || isFinishing() || isDestroyed()) {
            return;
        }
        homeOnlinePolling = true;
        homeStatusHandler.post(homeOnlineRefresh);
    }

    private void stopHomeOnlinePolling() {
        homeOnlinePolling = false;
        homeOnlineGeneration++;
        // Clears every pending post on this handler; only homeOnlineRefresh is ever posted to it.
        homeStatusHandler.removeCallbacksAndMessages(null);
    }

    /**
     * One polling cycle: query on the executor, update the views on the UI thread, then re-post
     * from that UI callback. The next query therefore starts 15 seconds after the previous result
     * arrives, not on a fixed clock.
     */
    private void refreshHomeOnlinePlayers() {
        if (!homeOnlinePolling || homeStatusExecutor.isShutdown()) {
            return;
        }

        // Captured before the query so the UI callback can tell whether polling was restarted in
        // the meantime.
        final int generation = homeOnlineGeneration;
        homeStatusExecutor.execute(() -> {
            int onlineCount = -1;
            int maxPlayerCount = -1;

            SampQueryAPI query = null;
            try {
                // Fixed server address and port, queried fresh each cycle and closed in the
                // finally block.
                query = new SampQueryAPI("203.0.113.10", 7737, 1800);
                String[] serverInfo = query.getInfo();
                // Needs at least three fields, with players at index 1 and the maximum at index 2.
                // Non-numeric text throws NumberFormatException, a RuntimeException caught below,
                // so the counts stay -1.
                if (serverInfo != null && serverInfo.length >= 3) {
                    int players = Integer.parseInt(serverInfo[1]);
                    int maxPlayers = Integer.parseInt(serverInfo[2]);

                    // Only a plausible pair is accepted. "12" and "100" pass; 120 of 100, or a
                    // maximum of 0, are rejected and show as offline.
                    if (players >= 0 && maxPlayers > 0 && players <= maxPlayers) {
                        onlineCount = players;
                        maxPlayerCount = maxPlayers;
                    }
                }
            } catch (RuntimeException ignored) {
            } finally {
                if (query != null) {
                    query.close();
                }
            }

            final int finalOnlineCount = onlineCount;
            final int finalMaxPlayerCount = maxPlayerCount;
            runOnUiThread(() -> {
                // Drops a result from an older generation, or one arriving after polling stopped
                // or the activity began closing; in that case no re-post happens either.
                if (!homeOnlinePolling
                        || generation != homeOnlineGeneration
                        || isFinishing()
                        || isDestroyed()) {
                    return;
                }

                // Online shows, for example, "12 / 100" with a green dot; offline shows "-- / --"
                // with a grey dot.
                boolean isOnline = finalOnlineCount >= 0 && finalMaxPlayerCount > 0;
                if (onlinePlayers != null) {
                    onlinePlayers.setText(isOnline
                            ? (finalOnlineCount + " / " + finalMaxPlayerCount)
                            : "-- / --");
                }
                if (onlineStatusDot != null) {
                    onlineStatusDot.setBackgroundTintList(ColorStateList.valueOf(isOnline
                            ? Color.rgb(65, 218, 95)
                            : Color.rgb(146, 146, 146)));
                }
                homeStatusHandler.postDelayed(homeOnlineRefresh, 15_000L);
            });
        });
    }

    /**
     * Gate for the home screen. Before loading completes it stays hidden; without a session the
     * login screen opens; otherwise the account is bound, the home is shown and game data is
     * checked, a check that is skipped when recently verified.
     */
    private void showLauncherHome() {
        if (!launcherInitialLoadingComplete) {
            setLauncherHomeVisible(false);
            return;
        }
        if (!GoogleSession.isAuthenticated()) {
            requestGoogleLogin();
            return;
        }
        bindGoogleAccount(FirebaseAuth.getInstance().getCurrentUser());
        setLauncherHomeVisible(true);
        checkGameData(false);
    }

    /**
     * Prefers the provider entry whose id is google.com and falls back to the FirebaseUser itself,
     * which also implements UserInfo.
     */
    private UserInfo googleProfile(FirebaseUser user) {
        for (UserInfo profile : user.getProviderData()) {
            if ("google.com".equals(profile.getProviderId())) {
                return profile;
            }
        }
        return user;
    }

    /**
     * Tries the Google profile name, then the user's own display name, then the google_account
     * string resource. A returned name is always trimmed.
     */
    private String googleDisplayName(FirebaseUser user) {
        String name = googleProfile(user).getDisplayName();
        if (name == null || name.trim().isEmpty()) {
            name = user.getDisplayName();
        }
        if (name == null || name.trim().isEmpty()) {
            return getString(R.string.google_account);
        }
        return name.trim();
    }

    /**
     * Fills the account chip with the name, an initial and the avatar. Does nothing before
     * initUIComponents has found the button or when no user is signed in.
     */
    private void bindGoogleAccount(FirebaseUser user) {
        if (googleAccountButton == null || user == null) {
            return;
        }

        String displayName = googleDisplayName(user);
        googleAccountName.setText(displayName);
        googleAccountButton.setContentDescription(getString(R.string.google_account_description, displayName));

        // Uses a code point rather than a char, so a name starting with a character outside the
        // Basic Multilingual Plane, such as an emoji made of a surrogate pair, yields the whole
        // character as the initial.
        int firstCodePoint = displayName.codePointAt(0);
        googleAccountInitial.setText(new String(Character.toChars(firstCodePoint))
                .toUpperCase(Locale.getDefault()));

        // Cancels any pending Glide load into this view first, so an earlier account's avatar
        // cannot arrive after rebinding; without a photo URL the view stays empty.
        Glide.with(this).clear(googleAccountAvatar);
        googleAccountAvatar.setImageDrawable(null);

        Uri avatarUrl = googleProfile(user).getPhotoUrl();
        if (avatarUrl == null) {
            avatarUrl = user.getPhotoUrl();
        }
        if (avatarUrl != null) {
            Glide.with(this)
                    .load(avatarUrl)
                    .circleCrop()
                    .into(googleAccountAvatar);
        }
    }

    /**
     * Always hides the home first, then opens the login screen at most once at a time;
     * onActivityResult clears googleLoginInFlight.
     */
    private void requestGoogleLogin() {
        setLauncherHomeVisible(false);
        if (!launcherInitialLoadingComplete || googleLoginInFlight
                || isFinishing() || isDestroyed()) {
            return;
        }
        googleLoginInFlight = true;
        startActivityForResult(new Intent(this, GoogleLoginActivity.class), GOOGLE_LOGIN_REQUEST_CODE);
    }

    /**
     * Without a verified session it goes straight to login. Otherwise a dialog either keeps the
     * account or signs out and reopens login through the sign-out callback.
     */
    private void showGoogleAccount() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (!GoogleSession.isAuthenticated() || user == null) {
            requestGoogleLogin();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.google_account)
                .setMessage(googleDisplayName(user))
                .setNegativeButton(R.string.google_keep_account, null)
                .setPositiveButton(R.string.google_switch_account,
                        (dialog, which) -> {
                            setLauncherHomeVisible(false);
                            GoogleSession.signOut(MainActivity.this, this::requestGoogleLogin);
                        })
                .show();
    }

    /**
     * Sets the label, icon and enabled state from two inputs. Missing data shows "ATUALIZAR". A
     * running check shows "VERIFICANDO" only when required data is already present, so a first
     * install keeps the update label during the check. The button is disabled while checking or
     * while the account is being verified.
     */
    private void updatePlayButtonState() {
        if (playButton == null) {
            return;
        }

        boolean ready = IsGameInstalled();
        boolean checking = checkingGameData && GameDataVerifier.hasRequiredGameData(this);
        playButton.setText(checking ? "VERIFICANDO" : ready ? "JOGAR" : "ATUALIZAR");
        playButton.setEnabled(!checking && !verifyingGoogleBeforeGame);
        playButton.setContentDescription(checking ? "Verificando arquivos do jogo" : ready ? "Jogar" : "Atualizar jogo");
        playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ready && !checking ? R.drawable.launcher_play_small : R.drawable.launcher_update_small, 0, 0, 0);
    }

    /**
     * With startAfterCheck false, a recent verification skips the work. Otherwise the check runs
     * on the single-thread executor, but not during another check, without a session, during a
     * running download or after shutdown. Afterwards the button is refreshed, and a check started
     * from play goes on to start the game or open the installer.
     */
    private void checkGameData(boolean startAfterCheck) {
        if (!startAfterCheck && DataUpdateManager.recentlyVerified(this)) {
            updatePlayButtonState();
            return;
        }

        if (checkingGameData || !GoogleSession.isAuthenticated()
                || DataDownloadService.current().running()
                || gameDataExecutor.isShutdown()) {
            return;
        }
        checkingGameData = true;
        // Marks the check as play-initiated, which makes onClickPlay ignore further taps until it
        // ends.
        isCheckingUpdate = startAfterCheck;
        updatePlayButtonState();
        gameDataExecutor.execute(() -> {
            try {
                CityUpdateLog.initialize(getApplicationContext());
                // The progress listener is left empty; this check reports nothing to the UI while
                // it runs.
                DataUpdateManager.check(getApplicationContext(), (phase, detail, current, total, bytesPerSecond, secondsLeft) -> {
                });
            } catch (IOException error) {
                // A failed check is only logged. The follow-up still runs, and IsGameInstalled
                // decides between playing and installing.
                CityUpdateLog.w("DATA", "Verificacao pendente", error);
            }
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                checkingGameData = false;
                isCheckingUpdate = false;
                updatePlayButtonState();
                // The launch continues only if the activity is still resumed and signed in, so a
                // check finishing in the background never opens a screen.
                if (startAfterCheck && activityResumed && GoogleSession.isAuthenticated()) {
                    if (IsGameInstalled()) {
                        startGame();
                    } else {
                        ToLoad();
                    }
                }
            });
        });
    }

    /**
     * Starts one check at a time. Every listener hops to the UI thread and clears the in-progress
     * flag before its isFinishing test, so the overlay's wait loop ends even if the activity is
     * closing.
     */
    private void checkLauncherUpdate() {
        if (isCheckingLauncherUpdate) {
            return;
        }

        isCheckingLauncherUpdate = true;

        LauncherUpdateChecker.checkForUpdate(this, new LauncherUpdateChecker.UpdateCheckListener() {
            @Override
            public void onUpdateAvailable(UpdateInfo updateInfo) {
                runOnUiThread(() -> {
                    isCheckingLauncherUpdate = false;

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // An available update goes straight into download mode without a dialog. The
                    // prompt flag set here is cleared again at the start of
                    // startLauncherUpdateDownload.
                    pendingLauncherUpdate = updateInfo;
                    launcherUpdatePromptVisible = true;
                    setLauncherLoadingProgress(96);
                    setLauncherLoadingText("Atualização disponível", "Nova versão: " + updateInfo.getVersion());
                    startLauncherUpdateDownload(updateInfo);
                });
            }

            @Override
            public void onNoUpdateAvailable() {
                runOnUiThread(() -> {
                    isCheckingLauncherUpdate = false;

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // No update and an error are handled alike: clear the pending update, fill the
                    // bar, restore the overlay text and close the overlay.
                    launcherUpdatePromptVisible = false;
                    pendingLauncherUpdate = null;
                    setLauncherLoadingProgress(100);
                    restoreLauncherLoadingText();
                    finishLauncherLoadingScreen();
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    isCheckingLauncherUpdate = false;

                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    launcherUpdatePromptVisible = false;
                    pendingLauncherUpdate = null;
                    setLauncherLoadingProgress(100);
                    restoreLauncherLoadingText();
                    finishLauncherLoadingScreen();
                });
            }
        });
    }

    /**
     * Non-cancelable confirmation. "Atualizar" starts the download, and "Mais tarde" clears the
     * prompt state and lets the overlay close.
     */
    private void showLauncherUpdateDialog(UpdateInfo updateInfo) {
        new AlertDialog.Builder(this)
                .setTitle("Atualização do launcher disponível")
                .setMessage("Uma nova versão do launcher está disponível: " + updateInfo.getVersion()
                        + "\nAtualize para receber novos recursos e correções.")
                .setPositiveButton("Atualizar", (dialog, which) -> startLauncherUpdateDownload(updateInfo))
                .setNegativeButton("Mais tarde", (dialog, which) -> {
                    launcherUpdatePromptVisible = false;
                    pendingLauncherUpdate = null;
                    restoreLauncherLoadingText();
                    finishLauncherLoadingScreen();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Switches the overlay into download mode and starts the download thread. A missing or blank
     * URL gives up at once with a toast and closes the overlay instead.
     */
    private void startLauncherUpdateDownload(UpdateInfo updateInfo) {
        if (updateInfo == null
                || updateInfo.getUpdateUrl() == null
                || updateInfo.getUpdateUrl().trim().isEmpty()) {
            launcherUpdatePromptVisible = false;
            safeShowToast("URL da atualização não configurada");
            restoreLauncherLoadingText();
            finishLauncherLoadingScreen();
            return;
        }

        launcherUpdatePromptVisible = false;
        launcherUpdateDownloading = true;
        pendingLauncherUpdate = updateInfo;
        // Progress is set without animation because download updates arrive every 150 ms, faster
        // than the 650 ms animation would finish.
        setLauncherLoadingProgressDirect(0);
        setLauncherLoadingText("Baixando atualização... 0%", "0 B / tamanho desconhecido");

        File updateDirectory = new File(getFilesDir(), "launcher_updates");
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            onLauncherDownloadFailed("Não foi possível preparar o armazenamento da atualização");
            return;
        }
        try {
            // createTempFile gives each attempt a unique name such as
            // launcher_<versionCode>_<random>.apk inside the private launcher_updates directory.
            downloadedLauncherApk = File.createTempFile(
                    "launcher_" + updateInfo.getVersionCode() + "_", ".apk", updateDirectory);
        } catch (IOException preparing) {
            onLauncherDownloadFailed("Não foi possível preparar o APK para download.");
            return;
        }
        // The thread gets its own file reference, so it keeps writing the file it created even if
        // the field is later replaced.
        File target = downloadedLauncherApk;

        launcherUpdateThread = new Thread(() -> downloadLauncherApk(updateInfo, target),
                "ZalrolioLauncherUpdate");
        launcherUpdateThread.start();
    }

    /**
     * Runs on the update thread. It streams the body to the file while hashing, then checks size,
     * SHA-256 and the APK's identity before reporting success on the UI thread. Any failure
     * deletes the file and reports it, but only if this file is still the current download.
     */
    private void downloadLauncherApk(UpdateInfo updateInfo, File target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(updateInfo.getUpdateUrl()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // Redirects are not followed, so a 3xx answer fails the 2xx check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("User-Agent", "Sao-Paulo-City-Launcher");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }

            long totalBytes = connection.getContentLengthLong();
            long downloaded = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                long lastUiUpdate = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after every chunk so the interrupt sent from onDestroy stops the
                    // loop.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Download interrompido");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    downloaded += read;

                    long now = SystemClock.uptimeMillis();
                    if (now - lastUiUpdate >= LAUNCHER_DOWNLOAD_UI_INTERVAL_MILLIS) {
                        // Capped at 99 until verification finishes; for example 3 MB of 12 MB
                        // gives 25. With an unknown length of -1 it stays at 0.
                        int percent = totalBytes > 0
                                ? (int) Math.min(99L, downloaded * 100L / totalBytes) : 0;
                        long snapshot = downloaded;
                        runOnUiThread(() -> updateLauncherDownloadStatus(percent, snapshot, totalBytes));
                        lastUiUpdate = now;
                    }
                }
                output.flush();
            }

            // getContentLengthLong returns -1 when the length is unknown, so the exact-length
            // check applies only when the server sent one. An empty body always fails.
            if (downloaded == 0 || (totalBytes >= 0 && downloaded != totalBytes)) {
                throw new IOException("APK incompleto");
            }
            // The downloaded file must match the announced checksum before it is offered for install
            StringBuilder calculatedSha256 = new StringBuilder();
            for (byte value : digest.digest()) {
                // Masking with 0xff turns signed bytes into 0 to 255, so -1 prints as "ff" and the
                // digest becomes 64 lowercase hex digits, compared ignoring case.
                calculatedSha256.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            if (!calculatedSha256.toString().equalsIgnoreCase(updateInfo.getSha256())) {
                throw new IOException("SHA256 incorreto");
            }
            validateLauncherApk(target, updateInfo);

            long completedBytes = downloaded;
            runOnUiThread(() -> onLauncherDownloadCompleted(target, completedBytes, totalBytes));
        } catch (Exception error) {
            try {
                if (target.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                }
            } catch (Exception ignored) {
            }
            String message = error.getMessage() == null ? "erro desconhecido" : error.getMessage();
            CityUpdateLog.w("APK_UPDATE", "Download da versão " + updateInfo.getVersionCode() + ": " + message);
            runOnUiThread(() -> {
                // Only a failure of the current download resets the update state.
                if (!isFinishing() && !isDestroyed() && target.equals(downloadedLauncherApk)) {
                    onLauncherDownloadFailed(message);
                }
            });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Accepts the APK only if Android can parse it, its package name is this app's, its version
     * code equals the announced one exactly, and its signer set equals the installed app's. Every
     * mismatch throws IOException, which the download's catch turns into a failure.
     */
    private void validateLauncherApk(File target, UpdateInfo update)
            throws IOException, PackageManager.NameNotFoundException {
        boolean signingInfoAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        int packageFlags = signingInfoAvailable
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager packageManager = getPackageManager();
        PackageInfo archive = packageManager.getPackageArchiveInfo(target.getAbsolutePath(), packageFlags);
        if (archive == null) {
            throw new IOException("O Android não conseguiu ler o APK baixado.");
        }
        if (!getPackageName().equals(archive.packageName)) {
            throw new IOException("O APK baixado pertence a outro aplicativo.");
        }

        // getLongVersionCode comes with the same API level as signing info, so one flag chooses
        // both APIs.
        long archiveVersion = signingInfoAvailable
                ? archive.getLongVersionCode() : archive.versionCode;
        if (archiveVersion != update.getVersionCode()) {
            throw new IOException("A versão do APK não confere com a atualização anunciada.");
        }

        PackageInfo installed = packageManager.getPackageInfo(getPackageName(), packageFlags);
        Signature[] updateSigners = launcherSigners(archive, signingInfoAvailable);
        Signature[] installedSigners = launcherSigners(installed, signingInfoAvailable);
        if (updateSigners == null || updateSigners.length == 0
                || installedSigners == null || installedSigners.length == 0) {
            throw new IOException("O Android não conseguiu conferir o certificado do APK.");
        }

        // Comparing sets ignores order and duplicates; Signature equality compares the certificate
        // bytes.
        HashSet<Signature> updateSignerSet = new HashSet<>(Arrays.asList(updateSigners));
        HashSet<Signature> installedSignerSet = new HashSet<>(Arrays.asList(installedSigners));
        if (!updateSignerSet.equals(installedSignerSet)) {
            throw new IOException("A assinatura do APK é diferente da assinatura do aplicativo instalado.");
        }
    }

    /**
     * Before API 28 this returns the legacy signatures array. From 28 on, it returns all current
     * signers when there are several, or else only the last entry of the certificate history. It
     * returns null when signing info or history is missing, and the caller treats null as an
     * error.
     */
    @SuppressWarnings("deprecation")
    private Signature[] launcherSigners(PackageInfo packageInfo, boolean signingInfoAvailable) {
        if (!signingInfoAvailable) {
            return packageInfo.signatures;
        }
        SigningInfo signingInfo = packageInfo.signingInfo;
        if (signingInfo == null) {
            return null;
        }
        if (signingInfo.hasMultipleSigners()) {
            return signingInfo.getApkContentsSigners();
        }
        Signature[] lineage = signingInfo.getSigningCertificateHistory();
        return lineage == null || lineage.length == 0
                ? null : new Signature[]{lineage[lineage.length - 1]};
    }

    /**
     * Ignores posts that arrive after the download has ended. With an unknown total, the title
     * shows "..." and the subtitle shows "tamanho desconhecido".
     */
    private void updateLauncherDownloadStatus(int percent, long downloadedBytes, long totalBytes) {
        if (!launcherUpdateDownloading) {
            return;
        }
        String percentText = totalBytes > 0 ? percent + "%" : "...";
        String totalText = totalBytes > 0 ? Util.bytesIntoHumanReadable(totalBytes) : "tamanho desconhecido";
        setLauncherLoadingProgressDirect(percent);
        setLauncherLoadingText("Baixando atualização... " + percentText, formatLauncherBytes(downloadedBytes)
                + " / " + totalText);
    }

    private void onLauncherDownloadCompleted(File target, long downloadedBytes, long totalBytes) {
        // A completion for a replaced or cancelled download, or one arriving while the activity is
        // closing, only deletes its file.
        if (isFinishing() || isDestroyed() || !launcherUpdateDownloading || !target.equals(downloadedLauncherApk)) {
            target.delete();
            return;
        }

        launcherUpdateDownloading = false;
        // The install flag keeps the overlay up while the installer runs; the installer opens 900
        // ms after the "Download concluído" text.
        launcherInstallStarted = true;
        setLauncherLoadingProgressDirect(100);
        // Without a known length, the downloaded size stands in as the total.
        long total = totalBytes > 0 ? totalBytes : downloadedBytes;
        setLauncherLoadingText("Download concluído",
                formatLauncherBytes(downloadedBytes) + " / " + formatLauncherBytes(total));
        launcherLoadingHandler.postDelayed(() -> launchLauncherApkInstaller(target), 900L);
    }

    /**
     * Deletes the temporary APK and clears all update flags so the overlay's wait loop can close
     * it. The failure text stays for 1.3 seconds before the normal text returns.
     */
    private void onLauncherDownloadFailed(String message) {
        if (downloadedLauncherApk != null) {
            //noinspection ResultOfMethodCallIgnored
            downloadedLauncherApk.delete();
        }
        downloadedLauncherApk = null;
        launcherUpdateDownloading = false;
        launcherInstallStarted = false;
        launcherUpdatePromptVisible = false;

        setLauncherLoadingText("Falha no download", "Tente novamente mais tarde");
        safeShowToast("Não foi possível baixar a atualização: " + message);
        launcherLoadingHandler.postDelayed(() -> {
            restoreLauncherLoadingText();
            finishLauncherLoadingScreen();
        }, 1300L);
    }

    /**
     * Opens the unknown-sources settings for this package when installs are not yet allowed;
     * onActivityResult then retries this method. Otherwise it hands the APK to the installer
     * through a content URI. Any failure to open the installer goes down the download-failure
     * path.
     */
    private void launchLauncherApkInstaller(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            onLauncherDownloadFailed("Arquivo APK não encontrado");
            return;
        }

        try {
            if (!getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(settings, INSTALL_PERMISSION_REQUEST_CODE);
                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared for this app.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            launcherInstallStarted = true;
            startActivityForResult(install, LAUNCHER_UPDATE_REQUEST_CODE);
        } catch (Exception openFailure) {
            launcherInstallStarted = false;
            onLauncherDownloadFailed("não foi possível abrir a instalação");
        }
    }

    /**
     * Zero or negative sizes show as "0 B".
     */
    private String formatLauncherBytes(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        return Util.bytesIntoHumanReadable(bytes);
    }

    /**
     * Reuses the overlay's title and terms views for update status, shown at a 9 sp subtitle size.
     */
    private void setLauncherLoadingText(String title, String subtitle) {
        TextView titleText = findViewById(R.id.launcher_loading_title);
        TextView subtitleText = findViewById(R.id.launcher_loading_terms);
        if (titleText != null) {
            titleText.setText(title);
        }
        if (subtitleText != null) {
            subtitleText.setText(subtitle);
            subtitleText.setTextSize(9);
            subtitleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the loading title and terms line, with the terms back at their 6 sp size.
     */
    private void restoreLauncherLoadingText() {
        TextView titleText = findViewById(R.id.launcher_loading_title);
        TextView subtitleText = findViewById(R.id.launcher_loading_terms);
        if (titleText != null) {
            titleText.setText("Carregando o jogo");
        }
        if (subtitleText != null) {
            subtitleText.setText("Eu já li e concordo com os Termos e Política de Privacidade");
            subtitleText.setTextSize(6);
            subtitleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any running animator first; otherwise it would keep overwriting the value set here.
     */
    private void setLauncherLoadingProgressDirect(int progress) {
        if (launcherLoadingProgress == null) {
            return;
        }
        if (launcherLoadingProgressAnimator != null) {
            launcherLoadingProgressAnimator.cancel();
        }
        launcherLoadingProgress.setProgress(Math.max(0, Math.min(100, progress)));
    }

    /**
     * Uses the trimmed first line of the version file. A missing file is created with the current
     * default, and a read error resets to "1.0.0" and rewrites the file.
     */
    private void loadCurrentVersion() {
        try {
            File versionFile = new File(Api.VERSION_FILE);
            if (versionFile.exists()) {
                Scanner scanner = new Scanner(versionFile);
                if (scanner.hasNextLine()) {
                    currentVersion = scanner.nextLine().trim();
                }
                scanner.close();
            } else {
                createVersionFile();
            }
        } catch (Exception e) {
            currentVersion = "1.0.0";
            createVersionFile();
        }
    }

    /**
     * Creates the parent directory if needed; write errors are only printed.
     */
    private void createVersionFile() {
        try {
            File versionFile = new File(Api.VERSION_FILE);
            File parentDir = versionFile.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            try (FileWriter writer = new FileWriter(versionFile)) {
                writer.write(currentVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both outcomes of the RECORD_AUDIO request reach initializeApp; a denial only shows a toast,
     * and the game stays playable.
     */
    private void checkAndRequestPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST_CODE);
        } else {
            initializeApp();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                safeShowToast("Você pode jogar sem falar. Para usar o microfone, permita o acesso nas configurações do aplicativo.");
            }
            initializeApp();
        }
    }

    private void initializeApp() {
        isInitialLoad = false;
    }

    /**
     * Binds the home views and wires the play and account buttons. The play action runs 200 ms
     * after the tap so the click animation can play first.
     */
    private void initUIComponents(Animation clickAnimation) {
        playButton = findViewById(R.id.button_play);
        googleAccountButton = findViewById(R.id.button_google_account);
        googleAccountName = findViewById(R.id.google_account_name);
        googleAccountInitial = findViewById(R.id.google_account_initial);
        googleAccountAvatar = findViewById(R.id.google_account_avatar);
        onlinePlayers = findViewById(R.id.online_players);
        onlineStatusDot = findViewById(R.id.online_status_dot);
        if (googleAccountButton != null) {
            googleAccountButton.setOnClickListener(view -> showGoogleAccount());
        }
        updatePlayButtonState();

        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickAnimation != null) {
                        v.startAnimation(clickAnimation);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onClickPlay();
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Each social button follows the same pattern: start the click animation, then open its link
     * 200 ms later.
     */
    private void initSocialButtons(Animation clickAnimation) {

        discordButton = findViewById(R.id.button_discord);
        instagramButton = findViewById(R.id.button_instagram);
        youtubeButton = findViewById(R.id.button_youtube);

        if (discordButton != null) {
            discordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickAnimation != null) {
                        v.startAnimation(clickAnimation);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openSocialLink("https://discord.gg/example");
                        }
                    }, 200);
                }
            });
        }

        if (instagramButton != null) {
            instagramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickAnimation != null) {
                        v.startAnimation(clickAnimation);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openSocialLink("https://www.instagram.com/example");
                        }
                    }, 200);
                }
            });
        }

        if (youtubeButton != null) {
            youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickAnimation != null) {
                        v.startAnimation(clickAnimation);
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openSocialLink("https://www.youtube.com/@example");
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * startActivity throws when no installed app can open the link; that case shows a toast.
     */
    private void openSocialLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            safeShowToast("Не удалось открыть ссылку");
        }
    }

    /**
     * Creates the cache, SAMP, texdb and install directories and seeds settings.ini and serv.ini
     * with defaults. Existing INI files are never overwritten.
     */
    private void createNecessaryDirectories() {
        File gamePath = new File(Api.GAME_CACHE_PATH);
        if (!gamePath.exists()) {
            gamePath.mkdirs();
        }

        File sampDir = new File(Api.GAME_CACHE_PATH, "SAMP");
        if (!sampDir.exists()) {
            sampDir.mkdirs();
        }

        File texdbDir = new File(Api.GAME_TEXDB_PATH);
        if (!texdbDir.exists()) {
            texdbDir.mkdirs();
        }

        File rootDir = new File(Api.GAME_INSTALL_PATH);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        File settingsFile = new File(sampDir, "settings.ini");
        if (!settingsFile.exists()) {
            try {
                writeIniValue(settingsFile, "client", "name", "");
                writeIniValue(settingsFile, "client", "server", "ТЕСТ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File servIni = new File(sampDir, "serv.ini");
        if (!servIni.exists()) {
            try {
                writeIniValue(servIni, "server", "name", "ТЕСТ");
                writeIniValue(servIni, "server", "port", "7777");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty or missing values keep the current defaults; any read error resets both name and port.
     */
    private void loadServerFromIni() {
        try {
            File servIni = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");
            if (servIni.exists()) {
                String name = readIniValue(servIni, "server", "name");
                String port = readIniValue(servIni, "server", "port");
                if (name != null && !name.isEmpty()) {
                    selectedServer = name;
                }
                if (port != null && !port.isEmpty()) {
                    serverPort = port;
                }
            }
        } catch (Exception e) {
            selectedServer = "ТЕСТ";
            serverPort = "7777";
        }
    }

    /**
     * Runs at startup and again in onResume. The settings.ini value is used only when no server
     * name is set.
     */
    private void loadServerSelection() {
        try {
            File servIni = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");
            if (servIni.exists()) {
                String name = readIniValue(servIni, "server", "name");
                String port = readIniValue(servIni, "server", "port");
                if (name != null && !name.isEmpty()) {
                    selectedServer = name;
                }
                if (port != null && !port.isEmpty()) {
                    serverPort = port;
                }
            }

            File settingsIni = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            if (settingsIni.exists()) {
                String savedServer = readIniValue(settingsIni, "client", "server");
                if (savedServer != null && !savedServer.isEmpty() && selectedServer == null) {
                    selectedServer = savedServer;
                }
            }
        } catch (Exception e) {
            selectedServer = "ТЕСТ";
            serverPort = "7777";
        }
    }

    private void keepTestServerSelection() {
        try {

            File settingsFile = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            if (settingsFile.exists()) {
                String savedServer = readIniValue(settingsFile, "client", "server");
                if (savedServer != null && savedServer.equals("ТЕСТ")) {
                    writeIniValue(settingsFile, "client", "server", "ТЕСТ");
                    selectedServer = "ТЕСТ";
                }
            }

            File servIni = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");
            if (servIni.exists()) {
                String name = readIniValue(servIni, "server", "name");
                if (name != null && name.equals("ТЕСТ")) {
                    writeIniValue(servIni, "server", "name", "ТЕСТ");
                    selectedServer = "ТЕСТ";
                }
            }

            if (selectedServer != null && selectedServer.equals("ТЕСТ")) {
                selectedServer = "ТЕСТ";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the chosen server into settings.ini before launch, creating the SAMP directory if
     * needed; a failure only shows a toast.
     */
    private void saveServerSelection() {
        try {
            File sampDir = new File(Api.GAME_CACHE_PATH, "SAMP");
            if (!sampDir.exists()) {
                sampDir.mkdirs();
            }

            File settingsIni = new File(sampDir, "settings.ini");
            writeIniValue(settingsIni, "client", "server", selectedServer);
        } catch (Exception e) {
            safeShowToast("Ошибка сохранения сервера: " + e.getMessage());
        }
    }

    /**
     * Before loading completes, taps do nothing. Without a session they open login. Otherwise a
     * tap during a play-started check is ignored, missing data opens the installer, and a server
     * name is saved before the data check and launch; an empty name does nothing.
     */
    public void onClickPlay() {
        if (launcherInitialLoadingComplete && GoogleSession.isAuthenticated()) {
            if (isCheckingUpdate) {
                return;
            }
            if (!IsGameInstalled()) {
                ToLoad();
                return;
            }
            if (selectedServer != null && !selectedServer.isEmpty()) {
                saveServerSelection();
                checkForUpdatesBeforePlay();
            }
        } else if (launcherInitialLoadingComplete) {
            requestGoogleLogin();
        }
    }

    private void checkForUpdatesBeforePlay() {
        checkGameData(true);
    }

    /**
     * Re-checks data and session, then verifies the account. The verified callback launches the
     * game and the failure callback reopens login; both re-enable the button.
     */
    private void startGame() {
        if (!IsGameInstalled()) {
            ToLoad();
            return;
        }
        if (!GoogleSession.isAuthenticated()) {
            requestGoogleLogin();
            return;
        }
        if (verifyingGoogleBeforeGame) {
            return;
        }

        // The flag and the disabled button together block repeat taps until either callback runs.
        verifyingGoogleBeforeGame = true;
        if (playButton != null) {
            playButton.setEnabled(false);
        }
        GoogleSession.verifyCurrentAccount(true, new GoogleSession.Callback() {
            @Override
            public void onVerified(FirebaseUser user) {
                verifyingGoogleBeforeGame = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (playButton != null) {
                    playButton.setEnabled(true);
                }
                launchAuthenticatedGame();
            }

            @Override
            public void onFailure(Exception error) {
                verifyingGoogleBeforeGame = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (playButton != null) {
                    playButton.setEnabled(true);
                }
                requestGoogleLogin();
            }
        });
    }

    /**
     * Writes the nickname from GoogleNetworkIdentity into settings.ini and Preferences before
     * starting the game. An I/O or argument error stops the launch. The game activity is looked up
     * by class name, and if that fails the installer opens.
     */
    private void launchAuthenticatedGame() {
        if (!IsGameInstalled()) {
            ToLoad();
            return;
        }
        if (!GoogleSession.isAuthenticated()) {
            requestGoogleLogin();
            return;
        }
        try {
            File settings = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            String nickname = GoogleNetworkIdentity.applyToSettings(settings,
                    GoogleSession.getLegacyGoogleId());
            Preferences.setNick(nickname);
        } catch (IOException | IllegalArgumentException error) {
            safeShowToast(getString(R.string.google_connection_error));
            return;
        }

        try {
            Class<?> gameActivityClass = Class.forName("com.zalrolio.online.SAMP");
            Intent intent = new Intent(this, gameActivityClass);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            safeShowToast("Класс игры не найден. Запустите установку.");
            ToLoad();
        } catch (Exception e) {
            safeShowToast("Ошибка запуска игры: " + e.getMessage());
            ToLoad();
        }
    }

    /**
     * Readiness comes entirely from DataUpdateManager.
     */
    private boolean IsGameInstalled() {
        return DataUpdateManager.isReady(this);
    }

    /**
     * The installer's result comes back under LOADER_REQUEST_CODE.
     */
    private void ToLoad() {
        try {
            Intent intent = new Intent(this, InstallActivity.class);
            startActivityForResult(intent, LOADER_REQUEST_CODE);
        } catch (Exception e) {
            safeShowToast("Não foi possível abrir o download. Tente novamente.");
        }
    }

    /**
     * Branches by request code. A cancelled login closes the activity. An installer result
     * refreshes the button and, if data is not ready and no download is running, re-checks it. The
     * install-permission result retries the installer. The launcher-install result deletes the APK
     * and checks whether the new version is installed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GOOGLE_LOGIN_REQUEST_CODE) {
            googleLoginInFlight = false;
            if (resultCode == RESULT_OK && GoogleSession.isAuthenticated()) {
                showLauncherHome();
            } else {
                // Cancelled or failed login finishes the activity, since the home needs a session.
                finish();
            }
        } else if (requestCode == LOADER_REQUEST_CODE) {
            updatePlayButtonState();
            if (resultCode == RESULT_OK && IsGameInstalled()) {
                safeShowToast("Data pronta para jogar!");
            } else if (!DataDownloadService.current().running()) {
                checkGameData(false);
            }
        } else if (requestCode == UPDATE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                loadCurrentVersion();
                safeShowToast("Atualização instalada com sucesso!");
            } else {
                safeShowToast("Atualização não instalada. Iniciando a versão atual...");
                startGame();
            }
        } else if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (getPackageManager().canRequestPackageInstalls()) {
                launchLauncherApkInstaller(downloadedLauncherApk);
            } else {
                onLauncherDownloadFailed("Permissao de instalacao nao concedida");
            }
        } else if (requestCode == LAUNCHER_UPDATE_REQUEST_CODE) {
            File consumedApk = downloadedLauncherApk;
            if (consumedApk != null) {
                //noinspection ResultOfMethodCallIgnored
                consumedApk.delete();
            }
            downloadedLauncherApk = null;
            launcherInstallStarted = false;
            // 0 when no update is pending. That skips the version check, and the result is treated
            // as a cancelled install.
            int expectedVersion = pendingLauncherUpdate != null ? pendingLauncherUpdate.getVersionCode() : 0;

            // After 700 ms the installed version code is compared with the expected one; a match
            // restarts the app, anything else closes the overlay and keeps the current launcher.
            launcherLoadingHandler.postDelayed(() -> {
                if (expectedVersion > 0 && isLauncherVersionInstalled(expectedVersion)) {
                    safeShowToast("Launcher atualizado. O aplicativo será reiniciado.");
                    restartApp();
                } else {
                    safeShowToast("Instalação cancelada. O launcher atual continuará aberto.");
                    restoreLauncherLoadingText();
                    finishLauncherLoadingScreen();
                }
            }, 700L);
        }
    }

    /**
     * True when the installed version code is at least the expected one; any lookup error counts
     * as not installed.
     */
    private boolean isLauncherVersionInstalled(int expectedVersion) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionCode >= expectedVersion;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Relaunches through the package's launch intent; when there is none, nothing happens and this
     * activity stays open.
     */
    private void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Reads the saved client server from settings.ini into selectedServer; empty or missing values
     * change nothing.
     */
    public void InitLogic() {
        try {
            File settingsIni = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            if (settingsIni.exists()) {
                String savedServer = readIniValue(settingsIni, "client", "server");
                if (savedServer != null && !savedServer.isEmpty()) {
                    selectedServer = savedServer;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first message wins: while a toast is on screen, others within the next 2 seconds are
     * dropped. The flag is set on the calling thread, and the toast itself is shown on the UI
     * thread.
     */
    private void safeShowToast(final String message) {

        if (isToastShown) {
            return;
        }

        isToastShown = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();

                    new Handler().postDelayed(() -> isToastShown = false, 2000);
                } catch (Exception e) {
                    isToastShown = false;
                }
            }
        });
    }

    /**
     * Updates the fields, writes the name and port to serv.ini and the name to settings.ini, and
     * shows a toast with the result.
     */
    public void setSelectedServer(String server, String port) {
        selectedServer = server;
        serverPort = port;

        try {
            File servIni = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");
            writeIniValue(servIni, "server", "name", server);
            writeIniValue(servIni, "server", "port", port);

            File settingsIni = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            writeIniValue(settingsIni, "client", "server", server);

            safeShowToast("Сервер изменен на: " + server);

        } catch (Exception e) {
            safeShowToast("Ошибка сохранения сервера");
        }
    }

    /**
     * Rewrites the whole file. Lines outside the target section are kept as they are; lines inside
     * it are trimmed, and a line starting with the key followed by " =" is replaced with the new
     * value. A missing key goes at the end of its section, before the next header. Every copy of a
     * repeated section gets the key, and a missing section is appended at the end of the file.
     */
    private void writeIniValue(File file, String section, String key, String value) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }

        List<String> lines = new ArrayList<>();
        if (file.exists()) {
            try (Scanner scanner = new Scanner(file)) {
                while (scanner.hasNextLine()) {
                    lines.add(scanner.nextLine());
                }
            }
        }

        List<String> newLines = new ArrayList<>();
        boolean sectionFound = false;
        boolean keyUpdated = false;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();

            // Example: in "[client]", "name = a", "[x]", setting server writes "server = " plus
            // the value just before "[x]" because no matching key was found.
            if (line.equals("[" + section + "]")) {
                sectionFound = true;
                newLines.add(line);
                boolean keyFound = false;
                i++;
                while (i < lines.size()) {
                    String sectionLine = lines.get(i).trim();
                    if (sectionLine.startsWith("[") && sectionLine.endsWith("]")) {
                        if (!keyFound) {
                            newLines.add(key + " = " + value);
                            keyUpdated = true;
                        }
                        newLines.add(sectionLine);
                        break;
                    }
                    if (sectionLine.startsWith(key + " =")) {
                        newLines.add(key + " = " + value);
                        keyFound = true;
                        keyUpdated = true;
                    } else if (i == lines.size() - 1) {
                        newLines.add(sectionLine);
                        if (!keyFound) {
                            newLines.add(key + " = " + value);
                            keyUpdated = true;
                        }
                    } else {
                        newLines.add(sectionLine);
                    }
                    i++;
                }
            } else {
                newLines.add(lines.get(i));
            }
        }

        // Example: if "[server]" is the file's last line, the inner loop never runs and keyUpdated
        // stays false, so the pass below appends "port = 7777" after it.
        if (!sectionFound) {
            newLines.add("[" + section + "]");
            newLines.add(key + " = " + value);
        } else if (!keyUpdated) {
            // The section exists but has no lines: put the key just before the next section header
            boolean inSection = false;
            boolean inserted = false;
            List<String> finalLines = new ArrayList<>();
            for (String line : newLines) {
                finalLines.add(line);
                if (line.equals("[" + section + "]")) {
                    inSection = true;
                    continue;
                }
                if (inSection && !inserted && line.startsWith("[") && line.endsWith("]")) {
                    // The header just added sits at the end of finalLines, so inserting at size -
                    // 1 places the key line before it.
                    finalLines.add(finalLines.size() - 1, key + " = " + value);
                    inserted = true;
                }
            }
            if (!inserted) {
                finalLines.add(key + " = " + value);
            }
            newLines = finalLines;
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            for (String line : newLines) {
                // getBytes uses the platform default charset, the same one Scanner(File) reads
                // with.
                fos.write((line + "\n").getBytes());
            }
        }
    }

    /**
     * Returns the value of the first matching key in any section with that name, or null when the
     * file, section or key is missing. Example: "port = 7777" under "[server]" gives "7777", since
     * the key plus " = " is cut off and the rest is trimmed.
     */
    private String readIniValue(File file, String section, String key) throws IOException {
        if (!file.exists()) return null;

        try (Scanner scanner = new Scanner(file)) {
            boolean inSection = false;

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();

                if (line.startsWith("[") && line.endsWith("]")) {
                    String currentSection = line.substring(1, line.length() - 1);
                    inSection = currentSection.equals(section);
                } else if (inSection && line.startsWith(key + " =")) {
                    return line.substring(key.length() + 3).trim();
                }
            }
        }

        return null;
    }

    /**
     * Re-runs the home gate on every resume after loading completes, unless a login screen is
     * still open; the gate restarts polling when the home is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        if (launcherInitialLoadingComplete && !googleLoginInFlight) {
            showLauncherHome();
        }

        if (!isInitialLoad) {
            loadServerSelection();
            updatePlayButtonState();
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupting the update thread makes its loop stop at the next chunk. The APK is kept
        // only if the installer has already been handed it.
        Thread updateThread = launcherUpdateThread;
        if (updateThread != null) {
            updateThread.interrupt();
        }
        if (!launcherInstallStarted && downloadedLauncherApk != null) {
            //noinspection ResultOfMethodCallIgnored
            downloadedLauncherApk.delete();
        }
        stopHomeOnlinePolling();
        // shutdownNow stops both executors; later polling or data-check requests return at their
        // isShutdown checks.
        homeStatusExecutor.shutdownNow();
        gameDataExecutor.shutdownNow();
        launcherLoadingHandler.removeCallbacksAndMessages(null);
        if (launcherLoadingProgressAnimator != null) {
            launcherLoadingProgressAnimator.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("google_login_in_flight", googleLoginInFlight);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // The flag must be cleared before stopping: the generation bump discards any query still
        // running, and setLauncherHomeVisible will not restart polling while paused.
        activityResumed = false;
        stopHomeOnlinePolling();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
