/*
 * Checks the mapping from a page action and its value to a command suffix. Known actions with
 * values in range give the suffix. Unknown names, out-of-range values such as tray 4 or choose 4,
 * names with extra characters and null inputs all give null.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Only the known job page actions, with their allowed values, become command suffixes. */
public class SpcJobsCommandsTest {

    @Test
    public void mapsKnownActionsAndRefusesTheRest() {
        // start takes the empty value and its suffix is the bare name.
        assertEquals("start", SpcJobsCommands.suffix("start", ""));
        assertEquals("gps 2", SpcJobsCommands.suffix("gps", "2"));
        assertEquals("tray 0", SpcJobsCommands.suffix("tray", "0"));
        assertNull(SpcJobsCommands.suffix("interact", "1"));
        assertNull(SpcJobsCommands.suffix("choose", "4"));
        assertNull(SpcJobsCommands.suffix("tray", "4"));
        assertNull(SpcJobsCommands.suffix("quit", ""));
        assertNull(SpcJobsCommands.suffix("start;kick", ""));
        assertNull(SpcJobsCommands.suffix(null, ""));
        assertNull(SpcJobsCommands.suffix("start", null));
    }
}
