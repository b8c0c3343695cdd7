package com.zalrolio.online;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Starts the game activity as the launcher's play does, with the engine stand-in reset. */
abstract class GameRun {
    SAMP game;

    @Before
    public void startGame() {
        Engine.reset();
        game = Robolectric.buildActivity(SAMP.class).setup().get();
        idle();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void later(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A typed message from the server, handed over as the engine does: a dialog whose caption is the type. */
    void message(String type, String payload) {
        send(type, payload);
        idle();
    }

    /** The same, without running the looper (which plays animations to their end). */
    void send(String type, String payload) {
        game.showDialog(0, 0, type.getBytes(StandardCharsets.UTF_8), payload.getBytes(StandardCharsets.UTF_8), new byte[0], new byte[0]);
    }

    void dialog(int id, int style, String caption, String info, String button1, String button2) {
        game.showDialog(id, style, caption.getBytes(StandardCharsets.UTF_8), info.getBytes(StandardCharsets.UTF_8),
                button1.getBytes(StandardCharsets.UTF_8), button2.getBytes(StandardCharsets.UTF_8));
        idle();
    }

    /** The server closes the character screen; the cover lifts once the engine is ready. */
    void spawn() {
        message("[SPC_CHAR]", "{\"type\":\"close\"}");
        later(100);
    }

    /** The view the game shows on top: the panel or overlay opened last. */
    @SuppressWarnings("unchecked")
    <T extends View> T topView() {
        ViewGroup content = game.findViewById(android.R.id.content);
        return (T) content.getChildAt(content.getChildCount() - 1);
    }

    /** Calls a method of the game activity that the engine calls through JNI. */
    void engineCalls(String method) {
        ReflectionHelpers.callInstanceMethod(game, method);
        idle();
    }
}
