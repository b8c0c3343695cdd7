/*
 * Checks SpcStaffCommands.packets, which turns one staff action into command lines or throws
 * IllegalArgumentException. An accepted action becomes a form line, then text lines, then an apply
 * line. The form line carries the request number, form id, kind, target, two values and the text's
 * byte length. The text lines carry the text in hex. Each kind sets its own rules for target,
 * values and text, and the tests probe them just inside and just outside those rules.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Staff actions: the checks they pass, and the form, text and apply lines that carry them. */
public class SpcStaffCommandsTest {

    /**
     * Arguments are request 1 and form id 1. Only IllegalArgumentException counts as a refusal;
     * any other exception fails the test.
     */
    private static boolean ok(String kind, long target, long value, long value2, String text) {
        try {
            SpcStaffCommands.packets(1, 1, kind, target, value, value2, text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void buildsFormHexTextAndApplyLines() {
        // 48 bytes per text line: the 100 bytes of "a" split as 48, 48 and 4.
        String a = "61".repeat(48);
        assertArrayEquals(new String[] {"/spcc 7 staff form 3 announce 0 0 0 100", "/spcc 7 staff text 3 " + a,
                "/spcc 7 staff text 3 " + a, "/spcc 7 staff text 3 61616161", "/spcc 7 staff apply 3"},
                SpcStaffCommands.packets(7, 3, "announce", 0, 0, 0, "a".repeat(100)));
        // ticket_reply text goes out in windows-1252, so "ação" is 4 bytes, not 6.
        assertArrayEquals(new String[] {"/spcc 2 staff form 5 ticket_reply 1000 1 0 4", "/spcc 2 staff text 5 61e7e36f",
                "/spcc 2 staff apply 5"}, SpcStaffCommands.packets(2, 5, "ticket_reply", 1000, 1, 0, "ação"));
        // With null text the length is 0 and no text line is sent.
        assertArrayEquals(new String[] {"/spcc 1 staff form 1 goto 1000 0 0 0", "/spcc 1 staff apply 1"},
                SpcStaffCommands.packets(1, 1, "goto", 1000, 0, 0, null));
    }

    @Test
    public void refusesBadRequestsTargetsAndText() {
        // Request number 0 is refused as well.
        assertThrows(IllegalArgumentException.class, () -> SpcStaffCommands.packets(0, 1, "goto", 1000, 0, 0, ""));
        assertFalse(ok("unknown", 1000, 0, 0, ""));
        assertFalse(ok("goto", -1, 0, 0, ""));
        // 2147483648 is one past the largest int value.
        assertFalse(ok("fly", 1000, 2147483648L, 0, ""));
        assertFalse(ok("announce", 0, 0, 0, "a\nb"));
        assertFalse(ok("ban_account", 1000, 1, 0, "ç".repeat(81)));
        assertFalse(ok("kick", 1000, 0, 0, "  "));
        // goto takes no text at all.
        assertFalse(ok("goto", 1000, 0, 0, "x"));
        // 128 bytes of kick text pass and 129 fail.
        assertTrue(ok("kick", 1000, 0, 0, "a".repeat(128)));
        assertFalse(ok("kick", 1000, 0, 0, "a".repeat(129)));
        // Player targets start at 1000.
        assertFalse(ok("goto", 999, 0, 0, ""));
        assertTrue(ok("ban_info", 1, 0, 0, ""));
        assertFalse(ok("ban_info", 0, 0, 0, ""));
        assertTrue(ok("atender", 0, 0, 0, ""));
        // atender with target 0 only passes with value 0.
        assertFalse(ok("atender", 0, 1, 0, ""));
        assertTrue(ok("atender", 1000, 1, 0, ""));
        assertFalse(ok("ticket_close", 1000, 1, 1, ""));
    }

    @Test
    public void checksTheTextOfNameCoordinateAndIpKinds() {
        // trocarnome text is a first and last name followed by a reason. A one-letter first name,
        // a missing reason or a 91-character reason is refused.
        assertTrue(ok("trocarnome", 1000, 0, 0, "Ana Souza motivo longo"));
        assertFalse(ok("trocarnome", 1000, 0, 0, "A Souza motivo"));
        assertFalse(ok("trocarnome", 1000, 0, 0, "Ana Souza"));
        assertFalse(ok("trocarnome", 1000, 0, 0, "Ana Souza " + "m".repeat(91)));
        // Three plain decimals with any spacing pass. Exponent notation and values past 20000 do
        // not.
        assertTrue(ok("coords", 0, 0, 0, " 100.5  -20 3 "));
        assertFalse(ok("coords", 0, 0, 0, "1e3 0 0"));
        assertFalse(ok("coords", 0, 0, 0, "20000.1 0 0"));
        // ban_ip takes "address|reason" with target 0. A bad octet, an empty reason or value 366
        // is refused. With a player target it takes only the reason.
        assertTrue(ok("ban_ip", 0, 30, 0, "10.0.0.255|motivo"));
        assertFalse(ok("ban_ip", 0, 30, 0, "10.0.0.256|motivo"));
        assertFalse(ok("ban_ip", 0, 30, 0, "10.0.0.1|"));
        assertFalse(ok("ban_ip", 0, 366, 0, "10.0.0.1|motivo"));
        assertTrue(ok("ban_ip", 1000, 30, 0, "motivo"));
        assertFalse(ok("ban_ip", 999, 30, 0, "motivo"));
    }

    @Test
    public void checksPerKindNumberRanges() {
        // Values outside each kind's allowed set are refused, as are ammo amounts that do not fit
        // the weapon.
        assertTrue(ok("give_weapon", 1000, 46, 0, ""));
        assertFalse(ok("give_weapon", 1000, 20, 0, ""));
        assertTrue(ok("give_ammo", 1000, 41, 10000, ""));
        assertFalse(ok("give_ammo", 1000, 40, 10, ""));
        assertFalse(ok("give_ammo", 1000, 22, 0, ""));
        assertFalse(ok("skin", 1000, 74, 0, ""));
        assertFalse(ok("set_leader", 1000, 3, 0, ""));
        // job_multiplier is global: it takes target 0 and refuses a player target.
        assertTrue(ok("job_multiplier", 0, 10, 0, ""));
        assertFalse(ok("job_multiplier", 1000, 10, 0, ""));
    }
}
