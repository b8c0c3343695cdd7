/*
 * Tracks a loading screen that moves from resources to connecting to authenticating. Each step
 * needs its ready flag and a minimum time in the current state, and AUTHENTICATING is the last
 * state. stop() clears the flags but keeps the state.
 */
package com.zalrolio.online.ui;

final class LoadingProgress {
    static final int RESOURCES = 0;
    static final int CONNECTING = 1;
    static final int AUTHENTICATING = 2;

    static final long RESOURCES_TIME = 3000L;
    static final long CONNECTING_TIME = 2500L;

    private int state = RESOURCES;
    private boolean active;
    private long since;
    private boolean networkReady;
    private boolean gameReady;

    void start(long now) {
        active = true;
        networkReady = false;
        gameReady = false;
        state = RESOURCES;
        since = now;
    }

    void stop() {
        active = false;
        networkReady = false;
        gameReady = false;
    }

    boolean active() {
        return active;
    }

    int state() {
        return state;
    }

    void gameReady() {
        if (active) gameReady = true;
    }

    void networkReady() {
        if (active) networkReady = true;
    }

    /**
     * Advances at most one step per call, restarting the timer at each step.
     */
    void advance(long now) {
        if (!active) return;
        if (state == RESOURCES && gameReady
                && now - since >= RESOURCES_TIME) {
            state = CONNECTING;
            since = now;
        } else if (state == CONNECTING && networkReady
                && now - since >= CONNECTING_TIME) {
            state = AUTHENTICATING;
            since = now;
        }
    }

    /**
     * Returns the milliseconds until the next step becomes possible, or -1 if no step is pending.
     * For example, with gameReady set, since = 1000 and now = 2200 in RESOURCES, it returns 3000 -
     * 1200 = 1800.
     */
    long delay(long now) {
        if (!active) return -1L;
        if (state == RESOURCES && gameReady) {
            return Math.max(0L, RESOURCES_TIME - (now - since));
        }
        if (state == CONNECTING && networkReady) {
            return Math.max(0L, CONNECTING_TIME - (now - since));
        }
        return -1L;
    }
}
