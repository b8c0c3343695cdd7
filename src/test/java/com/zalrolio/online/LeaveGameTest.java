/*
 * Checks the ways out of the game activity: the order in which back is handled, exiting, returning
 * to the launcher, and the transition cover. The cover either lifts, offers a way back after a
 * long wait, or shows a failure. System.exit is intercepted by a temporary SecurityManager, so the
 * test process survives and the exit status can be asserted. Helpers search the content view tree
 * for the cover and for text views by their exact text.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrolio.launcher.activity.MainActivity;

import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

/** Back, exit, back to launcher, and the transition cover that lifts or offers the way back. */
@RunWith(RobolectricTestRunner.class)
public class LeaveGameTest extends GameRun {
    /**
     * Holds the status passed to System.exit by the last trapped exit. It is null until an exit
     * happens and is reset by hand between two exits in one test.
     */
    private static Integer exitStatus;

    /** Stops System.exit and keeps its status; left uninstrumented, as Robolectric's calls check permissions too. */
    @DoNotInstrument
    static final class ExitTrap extends SecurityManager {
        /**
         * Allows every other permission, so only exit is stopped.
         */
        @Override public void checkPermission(Permission permission) {}
        /**
         * Records the status first, then throws so the exit never completes. The throw unwinds to
         * untilExit.
         */
        @Override public void checkExit(int status) { exitStatus = status; throw new SecurityException("exit"); }
    }

    /** Runs what ends the process. */
    private void untilExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // The trap is installed before the action, so an exit is caught whether it happens inside
        // the action or inside the idle that follows.
        System.setSecurityManager(new ExitTrap());
        try {
            action.run();
            idle();
        } catch (SecurityException stopped) {
        } finally {
            // Puts the previous manager back even when the action threw, so later tests run
            // without the trap.
            System.setSecurityManager(previous);
        }
    }

    private void assertBackToLauncher() {
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must match exactly: new task, clear top and single top, and nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        assertTrue(game.isFinishing());
        // Going back to the launcher still ends the process with status 0.
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    private SpcTransitionCover cover() {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof SpcTransitionCover) return (SpcTransitionCover) content.getChildAt(i);
        // Fails the test when no SpcTransitionCover is a direct child of the content view.
        throw new AssertionError("no cover");
    }

    private TextView text(ViewGroup group, String value) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && value.contentEquals(((TextView) child).getText())) return (TextView) child;
            // Searches depth first and returns the first TextView whose text equals value, or null
            // if none does.
            if (child instanceof ViewGroup && text((ViewGroup) child, value) != null) return text((ViewGroup) child, value);
        }
        return null;
    }

    @Test
    public void backGoesToTheKeyboardThenThePanelsThenTheEngine() {
        game.onBackPressed();
        // While the loading cover is up, back reaches nothing in the engine.
        assertFalse("the loading cover holds back", Engine.events.contains("back"));
        spawn();
        assertEquals(View.GONE, cover().getVisibility());
        // Engine.modal records each modal state that is set; after spawn the latest one is false.
        assertEquals(Boolean.FALSE, Engine.modal.get(Engine.modal.size() - 1));

        engineCalls("showKeyboard");
        game.onBackPressed();
        // With the keyboard shown, back goes to the engine once and does not finish the activity.
        assertEquals(1, Engine.events.stream().filter("back"::equals).count());
        assertFalse(game.isFinishing());
        engineCalls("hideKeyboard");

        message("[SPC_CHAR]", "{\"type\":\"hospital\",\"op\":\"begin\",\"seq\":1,\"token\":5,\"show\":1,\"me\":{\"id\":1000,\"rank\":2}}");
        game.onBackPressed();
        // With the hospital panel open, back closes it through the session's token 5 instead of
        // reaching the engine, so the back count stays at 1.
        assertEquals(List.of("/spcc 5 hospital close"), Engine.commands.subList(Engine.commands.size() - 1, Engine.commands.size()));
        assertEquals(1, Engine.events.stream().filter("back"::equals).count());

        game.onBackPressed();
        // Nothing is left open, so this back reaches the engine.
        assertEquals(2, Engine.events.stream().filter("back"::equals).count());
    }

    @Test
    public void exitEndsTheGameAndBackToLauncherStartsTheLauncher() {
        untilExit(game::exitGame);
        assertTrue(game.isFinishing());
        assertEquals(Integer.valueOf(0), exitStatus);

        exitStatus = null;
        untilExit(game::goToLauncher);
        // Going to the launcher hides the game surface before leaving.
        assertEquals(View.GONE, game.GetSurfaceView().getVisibility());
        assertBackToLauncher();
    }

    @Test
    public void theCoverWarnsWithAWayBackWhenTheEngineIsNotReady() {
        // With coverStatus 0, the network-ready call leaves the cover blocking. After 22100 ms it
        // shows a warning and a back button.
        Engine.coverStatus = 0;
        engineCalls("onNetworkReady");
        SpcTransitionCover cover = cover();
        assertTrue(cover.isBlocking());
        later(22_100);
        TextView back = text(cover, "VOLTAR AO INÍCIO");
        assertEquals(View.VISIBLE, back.getVisibility());
        assertTrue(text(cover, "A conexão com o servidor está demorando.") != null);
        untilExit(back::performClick);
        assertBackToLauncher();
    }

    @Test
    public void theCoverFailsWhenTheEngineCannotPrepareTheCharacter() {
        // With coverStatus -1, a close message leads after 100 ms to the cover's failed state. The
        // cover stays visible with an error and reports preparation_failed to the engine.
        Engine.coverStatus = -1;
        message("[SPC_CHAR]", "{\"type\":\"close\"}");
        later(100);
        assertTrue(cover().hasFailed());
        assertEquals(View.VISIBLE, cover().getVisibility());
        assertTrue(text(cover(), "Não foi possível preparar o personagem. Verifique os arquivos do jogo.") != null);
        assertTrue(Engine.events.contains("report preparation_failed"));
    }
}
