/*
 * Drives fly mode through SPC_FLY messages and the overlay's controls, and checks the exact order
 * of fly events the engine receives. The speed button, the up button, a drag on the look area and
 * the exit button each send a complete flyInput state. Turning fly off removes the overlay.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fly mode: the server switches it, the overlay's controls reach the engine, the player asks to leave. */
@RunWith(RobolectricTestRunner.class)
public class SpcFlyBridgeTest extends GameRun {

    private static TextView button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) return (TextView) child;
            if (child instanceof ViewGroup && button((ViewGroup) child, text) != null) return button((ViewGroup) child, text);
        }
        return null;
    }

    private static void touch(View view, int action, float x) {
        // Sends a single-pointer event at (x, 0) with zero times and meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
    }

    @Test
    public void overlayInputReachesTheEngineUntilTheServerEndsFlying() {
        spawn();
        // The value x is ignored, so fly true, from the 1 that follows, is the first fly event.
        message("[SPC_FLY]", "x");
        message("[SPC_FLY]", "1");
        SpcFlyOverlay overlay = topView();
        button(overlay, "30 m/s").performClick();
        touch(button(overlay, "SUBIR"), MotionEvent.ACTION_DOWN, 0);
        View look = overlay.getChildAt(0);
        touch(look, MotionEvent.ACTION_DOWN, 0);
        // A drag of 100 dp to the right, scaled by display density, shows up as -0.5 in the fourth
        // input value.
        touch(look, MotionEvent.ACTION_MOVE, 100 * game.getResources().getDisplayMetrics().density);
        button(overlay, "SAIR").performClick();
        message("[SPC_FLY]", " 1 ");
        // Back while flying asks to leave, as SAIR did, and flyExit is sent again.
        game.onBackPressed();
        message("[SPC_FLY]", "0");
        // Turning fly off removes the overlay from its parent.
        assertNull(overlay.getParent());

        // The tail shared by most expected inputs: the fourth to sixth values.
        String rest = " 0.0 0.0 60.0 ";
        // The last value becomes true once the player asks to leave and stays true afterwards.
        assertEquals(List.of("fly true", "flyInput 0.0 0.0 0.0 0.0 0.0 30.0 false", "flyInput 0.0 0.0 0.0" + rest + "false",
                "flyInput 0.0 0.0 1.0" + rest + "false", "flyInput 0.0 0.0 1.0 -0.5 -0.0 60.0 false",
                "flyInput 0.0 0.0 0.0" + rest + "false", "flyInput 0.0 0.0 0.0" + rest + "true", "flyExit",
                "flyInput 0.0 0.0 0.0" + rest + "true", "flyExit", "fly false", "flyInput 0.0 0.0 0.0" + rest + "true"),
                Engine.events.stream().filter(e -> e.startsWith("fly")).collect(Collectors.toList()));
    }
}
