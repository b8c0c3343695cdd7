/*
 * Times one named loading phase at a time and reports at most one warning per phase, once 22,000
 * units of the caller's clock have passed.
 */
package com.zalrolio.online;

/** PT-BR: Vigia as fases de carregamento e avisa uma vez quando uma demora demais. EN: Watches loading phases and warns once when one takes too long. */
final class SpcLoadWatch {
    private long started;
    private boolean armed;
    private boolean warned;
    private String phase = "game";

    void restart(String value, long now) {
        phase = value;
        started = now;
        armed = true;
        warned = false;
    }

    void advance(String value, long now) {
        // The same armed phase keeps its start time: started at 1000, warningDue(23000) returns
        // true once and then false.
        if (!armed || !phase.equals(value)) restart(value, now);
    }

    boolean warningDue(long now) {
        if (!armed || warned || now - started < 22_000L) return false;
        warned = true;
        return true;
    }

    void clear() {
        armed = false;
        warned = false;
        phase = "game";
    }

    String phase() { return phase; }
}
