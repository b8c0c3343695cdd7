/*
 * Drives the load watch with explicit millisecond times. Each phase arms one warning that falls
 * due 22 000 ms after the phase began and is reported once; a restart or a new phase arms it
 * again.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading watch warns once per phase after 22 s. */
public class SpcLoadWatchTest {

    @Test
    public void warnsOncePerPhaseAfter22Seconds() {
        SpcLoadWatch watch = new SpcLoadWatch();
        assertFalse(watch.warningDue(100_000));
        watch.restart("connection", 1_000);
        watch.advance("connection", 20_000);
        assertFalse(watch.warningDue(22_999));
        // Advancing within the same phase at 20 000 does not move the start, so the warning falls
        // due at 1 000 + 22 000 = 23 000.
        assertTrue(watch.warningDue(23_000));
        // Already reported, so later checks in the phase stay false.
        assertFalse(watch.warningDue(90_000));
        watch.advance("protocol_auth", 50_000);
        assertEquals("protocol_auth", watch.phase());
        assertFalse(watch.warningDue(71_999));
        assertTrue(watch.warningDue(72_000));
        watch.restart("protocol_auth", 80_000);
        // The restart at 80 000 re-arms it: 80 000 + 22 000 = 102 000.
        assertTrue(watch.warningDue(102_000));
    }

    @Test
    public void clearDisarmsUntilTheNextPhase() {
        SpcLoadWatch watch = new SpcLoadWatch();
        watch.restart("character", 0);
        // After clear the phase reads game and no warning comes, yet advancing to that same name
        // re-arms it at 200 000 + 22 000 = 222 000.
        watch.clear();
        assertEquals("game", watch.phase());
        assertFalse(watch.warningDue(100_000));
        watch.advance("game", 200_000);
        assertFalse(watch.warningDue(221_999));
        assertTrue(watch.warningDue(222_000));
    }
}
