/*
 * Maps a page action and value to a command suffix and returns null for anything outside the fixed
 * list.
 */
package com.zalrolio.online;

/**
 * PT-BR: Traduz somente acoes conhecidas em sufixos de comando.
 * EN: Translates only known actions into command suffixes.
 */
final class SpcJobsCommands {
    private SpcJobsCommands() {}

    static String suffix(String action, String value) {
        if (action == null || value == null || value.length() > 12) return null;
        // start with an empty value gives start, gps with 2 gives gps 2, tray with 0 gives tray 0,
        // and choose with 4 gives null.
        if (action.matches("start|stop|interact")) return value.isEmpty() ? action : null;
        if (action.matches("choose|resign|gps")) {
            return value.matches("[1-3]") ? action + " " + value : null;
        }
        if (action.equals("tray") && value.matches("[0-3]")) return action + " " + value;
        return null;
    }
}
