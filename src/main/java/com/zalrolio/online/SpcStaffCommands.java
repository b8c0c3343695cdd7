/*
 * Validates one staff action and turns it into the text command lines that carry it. packets
 * rejects unknown kinds through minimum, checks the numeric fields and the text against per-kind
 * rules, then builds three kinds of line sharing the "/spcc <token> staff " prefix: one "form"
 * header, zero or more "text" lines with the encoded text bytes, and a closing "apply" line. Any
 * failed check throws IllegalArgumentException through require, so a caller gets either the whole
 * list or no lines at all.
 */
package com.zalrolio.online;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

final class SpcStaffCommands {
    private SpcStaffCommands() {}

    /**
     * Maps each kind to the lowest staff level allowed to use it. Any kind without a case gets 99,
     * which packets rejects outright, so a new kind needs a case here before any of its range
     * checks can matter.
     */
    static int minimum(String kind) {
        switch (kind) {
            case "ticket_return": case "ticket_close": case "ticket_reply": case "revive_self": case "goto": case "pull": case "kick": case "fly": case "telar": case "telaroff": case "atender": return 1;
            case "return_player": case "return_self": case "prender": case "soltar": return 2;
            case "armour": case "freeze": case "health": case "revive": case "unfreeze": case "unban": case "ban_character": return 3;
            case "set_rank": case "veh": case "repair_vehicle": case "skin": case "time": case "set_leader": case "coords": case "world": case "interior": case "announce": case "trocarnome": case "puxarserver": return 4;
            case "disarm": case "delete_vehicle": return 5;
            case "give_item": case "set_item": return 6;
            case "give_money": case "ban_info": return 8;
            case "create_pickup": case "give_job_xp": case "wipe_inventory": case "job_multiplier": return 9;
            case "give_weapon": case "give_ammo": case "ban_ip": case "ban_account": case "darveh": case "darvip": case "set_slots": case "removermoney": case "set_money": case "weather": case "reniciaserve": case "desligaserve": return 10;
            default: return 99;
        }
    }

    /**
     * The one failure path for every check below; the message is a fixed user-facing text, and
     * callers catch the exception.
     */
    private static void require(boolean ok) { if (!ok) throw new IllegalArgumentException("Confira os dados da ação."); }
    /**
     * Accepts only four dot-separated parts of one to three digits, each at most 255. The -1 limit
     * keeps trailing empty parts, so "1.2.3." splits into four parts and fails on the empty one.
     * Leading zeros such as "010" still pass.
     */
    private static boolean ip(String v) {
        String[] p = v.split("\\.", -1); if (p.length != 4) return false;
        for (String x : p) if (!x.matches("[0-9]{1,3}") || Integer.parseInt(x) > 255) return false;
        return true;
    }

    static String[] packets(int token, int request, String kind, long target, long value, long value2, String text) {
        require(token > 0 && request > 0 && kind != null && minimum(kind) < 99);
        // A negative target gives -1 and is rejected on the next line. Zero means no target, which
        // job_multiplier, weather and an atender reference require. Any positive value means a
        // target.
        int mode = target < 0 ? -1 : target == 0 ? 0 : 1;
        // Every number must lie in 0..2147483647, so it prints as a plain non-negative decimal in
        // the header.
        require(mode >= 0 && target <= Integer.MAX_VALUE && value >= 0 && value <= Integer.MAX_VALUE
                && value2 >= 0 && value2 <= Integer.MAX_VALUE);
        String body = text == null ? "" : text;
        for (int i = 0; i < body.length(); i++) require(!Character.isISOControl(body.charAt(i)));
        boolean cp1252 = kind.equals("ticket_reply");
        // Only ticket_reply text is encoded as windows-1252, and all other text as UTF-8. The
        // 160-byte cap counts encoded bytes: "ação" is 6 bytes in UTF-8 but 4 in windows-1252.
        byte[] bytes = body.getBytes(cp1252 ? Charset.forName("windows-1252") : StandardCharsets.UTF_8);
        require(bytes.length <= 160);
        // ticket_reply, trocarnome, coords, announce, kick, ban_character, ban_account, prender,
        // ban_ip and unban need text that is not blank. Every other kind must send exactly empty
        // text.
        require(cp1252 || kind.equals("trocarnome") || kind.equals("coords") ? !body.trim().isEmpty() : kind.equals("announce") || kind.equals("kick") || kind.equals("ban_character") || kind.equals("ban_account") || kind.equals("prender") || kind.equals("ban_ip") || kind.equals("unban") ? !body.trim().isEmpty() : body.isEmpty());
        // Ticket kinds and atender need value2 == 0. An atender with no target needs value 0. Any
        // other case here needs target >= 1000 and value >= 1.
        if (kind.equals("atender") || kind.startsWith("ticket_")) {
            boolean reference = kind.equals("atender") && mode == 0;
            require(value2 == 0 && (reference ? value == 0 : target >= 1000 && value >= 1));
        } else if (!kind.equals("atender") && !kind.equals("telaroff") && !kind.equals("puxarserver") && !kind.equals("veh") && !kind.equals("reniciaserve") && !kind.equals("desligaserve") && !kind.equals("fly") && !kind.equals("coords") && !kind.equals("announce") && !kind.equals("time") && !kind.equals("job_multiplier") && !kind.equals("weather") && !kind.equals("return_self") && !kind.equals("repair_vehicle") && !kind.equals("delete_vehicle") && !kind.equals("ban_ip") && !kind.equals("create_pickup")) require(target >= (kind.equals("ban_info") ? 1 : 1000));
        switch (kind) {
            case "fly": require(value <= 1); break;
            case "trocarnome": {
                // The limit of 3 keeps any further spaces inside the third part: "Ana Souza motivo
                // longo" gives ["Ana", "Souza", "motivo longo"]. The first two parts must be 2–16
                // letters, and the third must not be blank and must fit in 90 UTF-8 bytes.
                String[] names = body.split(" ", 3);
                require(value == 0 && value2 == 0 && names.length == 3 && names[0].matches("[A-Za-zÀ-ÖØ-öø-ÿ]{2,16}") && names[1].matches("[A-Za-zÀ-ÖØ-öø-ÿ]{2,16}") && !names[2].trim().isEmpty() && names[2].getBytes(StandardCharsets.UTF_8).length <= 90);
                break;
            }
            case "coords": {
                // Needs exactly three numbers separated by spaces, each with an optional minus
                // sign and decimals but no exponent, and each with an absolute value of at most
                // 20000. "100.5 -20 3" passes; "1e3 0 0" fails the pattern.
                String[] parts = body.trim().split(" +"); require(parts.length == 3);
                for (String part : parts) { require(part.matches("-?[0-9]+(?:\\.[0-9]+)?")); double n = Double.parseDouble(part); require(Double.isFinite(n) && Math.abs(n) <= 20000); }
                break;
            }
            case "set_leader": require(value == 1 || value == 2); break;
            case "give_weapon": require(value >= 1 && value <= 46 && (value < 19 || value > 21) && value2 == 0); break;
            // value must be an ammo-using id from weaponUsesAmmo, and value2 must be between 1 and
            // 10000.
            case "give_ammo": require(weaponUsesAmmo(value) && value2 >= 1 && value2 <= 10000); break;
            case "armour": require(value <= 100); break;
            case "health": require(value >= 1 && value <= 100); break;
            case "darveh": case "veh": require(value >= 400 && value <= 611 && value2 <= 65535); break;
            case "skin": require(value <= 311 && value != 74); break;
            case "time": require(value <= 23); break;
            case "removermoney": require(value >= 1 && value <= 1000000000L); break;
            case "interior": require(value <= 255); break;
            case "set_rank": require(value <= 9); break;
            case "give_money": case "set_money": require(value <= 1000000000L); break;
            case "give_job_xp": require(value >= 1 && value <= 50000); break;
            case "job_multiplier": require(mode == 0 && value2 == 0 && value >= 1 && value <= 10); break;
            case "darvip": require(value >= 1 && value <= 3650); break;
            case "set_slots": require(value >= 1 && value <= 4); break;
            case "set_item": require(value >= 1 && value <= 11 && value2 >= 0 && value2 <= 300); break;
            case "give_item": require(value >= 1 && value <= 11 && value2 >= 1 && value2 <= 300); break;
            case "weather": require(mode == 0 && value2 == 0 && value <= 20); break;
            // value must be 1..365. With a target, the target must be at least 1000. Without one,
            // the text must hold a valid dotted quad before its first '|', with at least one
            // character after it.
            case "ban_ip": { int p = body.indexOf('|'); require(value >= 1 && value <= 365); if (mode > 0) { require(target >= 1000); } else { require(p > 0 && p < body.length() - 1 && ip(body.substring(0, p))); } break; }
            case "ban_character": case "ban_account": require(value >= 1 && value <= 365); break;
        }
        // announce and kick have a tighter cap of 128 bytes on top of the general 160.
        if (kind.equals("announce") || kind.equals("kick")) require(bytes.length <= 128);
        String head = "/spcc " + token + " staff ";
        ArrayList<String> out = new ArrayList<>();
        // The header carries every numeric field plus the byte count of the text that the
        // following text lines spell out.
        out.add(head + "form " + request + " " + kind + " " + target + " " + value + " " + value2 + " " + bytes.length);
        char[] hex = "0123456789abcdef".toCharArray();
        // Text goes out hex-encoded, 48 bytes per packet.
        for (int start = 0; start < bytes.length; start += 48) {
            StringBuilder chunk = new StringBuilder();
            // For 100 bytes, the chunks cover 0–47, 48–95 and 96–99, giving text lines with 96, 96
            // and 8 hex digits. Empty text produces no text lines.
            for (int i = start; i < Math.min(start + 48, bytes.length); i++) {
                // The mask turns the signed byte into 0..255 before splitting it into its high and
                // low nibble.
                int b = bytes[i] & 255;
                chunk.append(hex[b >>> 4]).append(hex[b & 15]);
            }
            out.add(head + "text " + request + " " + chunk);
        }
        out.add(head + "apply " + request);
        // Checked after the lines are built, because a large token or request number lengthens
        // every line.
        for (String line : out) require(line.length() <= 180);
        return out.toArray(new String[0]);
    }

    /**
     * True for the inclusive ranges 16–18, 22–39 and 41–43.
     */
    private static boolean weaponUsesAmmo(long weapon) {
        return weapon >= 16 && weapon <= 18 || weapon >= 22 && weapon <= 39 || weapon >= 41 && weapon <= 43;
    }
}
