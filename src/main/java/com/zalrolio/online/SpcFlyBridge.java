/*
 * Couples the native fly mode to a full-screen touch overlay. Enabling notifies native code and
 * attaches an SpcFlyOverlay whose input callbacks are forwarded to nativeInput. Disabling stops
 * and detaches it. Back presses and the overlay's exit button both lead to requestExit.
 */
package com.zalrolio.online;

import android.view.ViewGroup;
import android.widget.FrameLayout;

final class SpcFlyBridge {
    private final SAMP activity;
    private boolean enabled;
    private SpcFlyOverlay overlay;

    SpcFlyBridge(SAMP activity) {
        this.activity = activity;
    }

    void setEnabled(boolean active) {
        // Repeated calls with the same state do nothing, so native code is not notified twice and
        // a second overlay is never stacked.
        if (active == enabled) return;
        enabled = active;
        nativeEnabled(active);
        if (active) {
            overlay = new SpcFlyOverlay(activity, new SpcFlyOverlay.Listener() {
                @Override
                public void input(float forward, float strafe, float vertical, float yawDelta, float pitchDelta,
                                  float metersPerSecond, boolean paused) {
                    nativeInput(forward, strafe, vertical, yawDelta, pitchDelta, metersPerSecond, paused);
                }

                @Override
                public void exit() {
                    requestExit();
                }
            });
            // The overlay covers the whole window, above the existing content.
            activity.addContentView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            overlay.bringToFront();
        } else if (overlay != null) {
            // stop() sends a final paused, zero-axis input before the view is detached.
            overlay.stop();
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            overlay = null;
        }
    }

    boolean onBack() {
        // Returns true only while fly mode is active, which tells the caller the back press has
        // been consumed.
        if (!enabled) return false;
        requestExit();
        return true;
    }

    void requestExit() {
        // Pausing first makes native code receive a paused, zeroed input before the exit request.
        if (overlay != null) overlay.pauseForBackground();
        nativeExit();
    }

    void pause() {
        if (overlay != null) overlay.pauseForBackground();
    }

    void destroy() {
        setEnabled(false);
    }

    private static native void nativeEnabled(boolean enabled);
    private static native void nativeInput(float forward, float strafe, float vertical,
                                           float yaw, float pitch, float speedMeters, boolean paused);
    private static native void nativeExit();
}
