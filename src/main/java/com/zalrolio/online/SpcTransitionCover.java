/*
 * Shows a full-screen black cover over the activity while a character is being prepared, and lifts
 * it only when both the interface and the native side agree that the character is ready. begin()
 * gets a ticket from native code and starts a 32 ms poll loop on the main thread; networkReady(),
 * protocol() and visualReady() update the progress text and flags between polls. A poll reveals
 * the game once visualReady is set, nativeStatus reports 1 and nativeReveal accepts the ticket. It
 * fails on a negative status, or shows a delay warning with a way back to the launcher. The
 * generation counter lets begin(), fail() and cancel() make any pending poll or fade callback
 * stale.
 */
package com.zalrolio.online;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrolio.launcher.util.CityUpdateLog;

final class SpcTransitionCover extends FrameLayout {
    private final SAMP activity;
    private final LinearLayout content;
    private final ProgressBar spinner;
    private final TextView message;
    private final TextView back;
    /**
     * Every poll and fade callback runs on the main thread, so the flags below are only read and
     * written there; removeCallbacksAndMessages(null) drops every pending poll at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SpcLoadWatch watch = new SpcLoadWatch();

    /**
     * True while the cover must stay over the game; it stays true after fail() so that the failure
     * screen remains in front.
     */
    private boolean blocking;
    private boolean destroyed;
    private boolean failed;
    private boolean visualReady;
    private long ticket;
    /**
     * Each poll and fade end action captures the value current when it was scheduled and does
     * nothing once this has moved on.
     */
    private int generation;
    private Runnable afterReveal;

    SpcTransitionCover(SAMP activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.BLACK);
        // Being clickable makes the cover take the touches, so they do not reach the views behind
        // it.
        setClickable(true);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);

        TextView title = new TextView(activity);
        title.setText("SÃO PAULO CITY");
        title.setTextColor(Color.WHITE);
        title.setTextSize(21);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        spinner = new ProgressBar(activity);
        LinearLayout.LayoutParams spinnerParams =
                new LinearLayout.LayoutParams(dp(28), dp(28));
        spinnerParams.gravity = Gravity.CENTER;
        spinnerParams.topMargin = dp(22);
        content.addView(spinner, spinnerParams);

        message = new TextView(activity);
        message.setText("Preparando sua chegada...");
        message.setTextColor(0xFFBBBBBB);
        message.setTextSize(13);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(24), dp(16), dp(24), dp(12));
        content.addView(message);

        back = new TextView(activity);
        back.setText("VOLTAR AO INÍCIO");
        back.setTextColor(0xFFBB77FF);
        back.setTextSize(15);
        back.setPadding(dp(28), dp(18), dp(28), dp(18));
        back.setGravity(Gravity.CENTER);
        back.setVisibility(GONE);
        back.setOnClickListener(v -> this.activity.goToLauncher());
        content.addView(back);

        addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        // Adds itself straight into the activity's content, filling it, so it covers everything
        // that was added before it.
        activity.addContentView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Starts a full cycle at once, then clears the watch that begin() has just restarted and
        // replaces begin()'s text with the initial game-loading message.
        begin(false, true, true);
        watch.clear();
        message.setText("Carregando o jogo...");
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds, e.g. 28 dp at density 2.0 gives 56 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    boolean isBlocking() {
        return blocking;
    }

    boolean hasFailed() {
        return failed;
    }

    void front() {
        if (blocking) bringToFront();
    }

    /**
     * When the cover is already blocking and takeControl is false, it is only brought to the
     * front. This also holds after a failure, because fail() leaves blocking set.
     */
    void begin(boolean waitForNative, boolean enter, boolean takeControl) {
        if (destroyed) return;
        if (blocking && !takeControl) {
            front();
            return;
        }
        // Stops a running fade-out and any queued polls before the generation is bumped, so that
        // no earlier cycle can hide or reveal this one.
        animate().cancel();
        handler.removeCallbacksAndMessages(null);
        generation++;
        blocking = true;
        visualReady = false;
        failed = false;
        afterReveal = null;
        watch.restart("character", SystemClock.uptimeMillis());
        // The ticket names this attempt in the native status and reveal calls made by poll().
        ticket = nativeBegin(waitForNative, enter);
        setVisibility(VISIBLE);
        setAlpha(1.0f);
        bringToFront();
        spinner.setVisibility(VISIBLE);
        back.setVisibility(GONE);
        message.setText("Preparando sua chegada...");
        poll(generation);
    }

    void networkReady() {
        // Progress updates are ignored unless a cycle is running and has not failed.
        if (destroyed || !blocking || failed) return;
        watch.advance("connection", SystemClock.uptimeMillis());
        message.setText("Conectando ao servidor...");
        nativeReport("connection_started");
    }

    void protocol(String phase) {
        if (destroyed || !blocking || failed) return;
        watch.advance("protocol_" + phase, SystemClock.uptimeMillis());
        spinner.setVisibility(VISIBLE);
        back.setVisibility(GONE);
        // Only the phase "auth" gets the authentication text; every other phase shows the
        // character-preparation text.
        message.setText("auth".equals(phase)
                ? "Autenticando sua conta..."
                : "Preparando seu personagem...");
        nativeReport("protocol_" + phase);
    }

    void report(String phase) {
        nativeReport(phase);
    }

    void visualReady(Runnable afterReveal) {
        // Stores the callback to run at reveal; the poll loop checks visualReady before it asks
        // native code to reveal.
        if (!blocking || failed) return;
        visualReady = true;
        this.afterReveal = afterReveal;
        nativeReport("interface_frame_ready");
    }

    private void poll(int expectedGeneration) {
        // Schedules itself again every 32 ms until it reveals, fails or becomes stale.
        handler.postDelayed(() -> {
            if (destroyed || !blocking || failed || generation != expectedGeneration) return;
            int status = nativeStatus(ticket);
            if (status < 0) {
                fail("Não foi possível preparar o personagem. Verifique os arquivos do jogo.");
                return;
            }
            // Reveal needs all three conditions. The afterReveal callback runs before the 150 ms
            // fade starts, so the game view is already set up when the cover fades.
            if (visualReady && status == 1 && nativeReveal(ticket)) {
                blocking = false;
                watch.clear();
                nativeReport("revealed");
                Runnable reveal = afterReveal;
                afterReveal = null;
                if (reveal != null) reveal.run();
                animate().alpha(0.0f).setDuration(150).withEndAction(() -> {
                    // The fade end action hides the view only if no new cycle has started during
                    // the fade; otherwise a begin() that came in the meantime would have its cover
                    // hidden.
                    if (generation == expectedGeneration && !blocking) setVisibility(GONE);
                }).start();
                return;
            }
            // When the watch reports a warning as due, the spinner gives way to the back button.
            // The message depends on the watch's current phase, or on whether the visual frame has
            // arrived yet, but polling still goes on.
            if (watch.warningDue(SystemClock.uptimeMillis())) {
                String phase = "waiting_" + watch.phase()
                        + "_visual_" + visualReady + "_native_" + status;
                nativeReport(phase);
                CityUpdateLog.w("CHARACTER_LOADING", phase);
                spinner.setVisibility(GONE);
                back.setVisibility(VISIBLE);
                if ("connection".equals(watch.phase())) {
                    message.setText("A conexão com o servidor está demorando.");
                } else if ("protocol_auth".equals(watch.phase())) {
                    message.setText("A autenticação da conta está demorando.");
                } else if (!visualReady) {
                    message.setText("A tela do personagem está demorando para abrir.");
                } else {
                    message.setText("A aparência do personagem está demorando para carregar.");
                }
            }
            poll(expectedGeneration);
        }, 32);
    }

    void fail(String text) {
        if (destroyed) return;
        nativeReport("preparation_failed");
        animate().cancel();
        // Keeps blocking true and sets failed, so that the poll loop, the progress updates and
        // visualReady() all stop. The cover stays up with the error text until begin() is called
        // with takeControl or until cancel().
        blocking = true;
        failed = true;
        visualReady = false;
        afterReveal = null;
        generation++;
        watch.clear();
        handler.removeCallbacksAndMessages(null);
        setAlpha(1.0f);
        setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
        message.setText(text);
        back.setVisibility(VISIBLE);
        front();
    }

    /**
     * Unlike fail(), it resets both flags, tells native code to cancel and hides the cover at
     * once, with no fade.
     */
    void cancel() {
        generation++;
        watch.clear();
        handler.removeCallbacksAndMessages(null);
        animate().cancel();
        blocking = false;
        failed = false;
        afterReveal = null;
        nativeCancel();
        setVisibility(GONE);
    }

    void destroy() {
        cancel();
        destroyed = true;
        // Once destroyed is set, begin() and fail() do nothing, and the cover removes itself from
        // its parent.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    private static native long nativeBegin(boolean waitForNative, boolean enter);
    private static native int nativeStatus(long ticket);
    private static native boolean nativeReveal(long ticket);
    private static native void nativeCancel();
    private static native void nativeReport(String phase);
}
