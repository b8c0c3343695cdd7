/*
 * Recognises fixed top-level file names, case-insensitively, and reports when an existing local
 * copy should be kept rather than replaced.
 */
package com.zalrolio.launcher.dataupdate;

import java.io.File;
import java.util.Locale;

/**
 * Top-level runtime files that an update must not overwrite once they exist
 * locally.
 */
public final class RuntimeDataFiles {
    private RuntimeDataFiles() {}

    public static boolean isSeed(String path) {
        String name = path.toLowerCase(Locale.US);
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
        return name.equals("gtasatelem.set")
                || name.equals("gta_sa.set")
                || name.matches("gtasamp(?:[1-9]|10)_?\\.b")
                || name.matches("gtasasf(?:[1-9]|10)_?\\.b");
    }

    /**
     * Needs a non-empty file, except gtasatelem.set, which is kept even when empty; an empty
     * gta_sa.set is replaced.
     */
    public static boolean preserveExisting(String path, File destination) {
        return isSeed(path) && destination.isFile()
                && (destination.length() > 0 || path.equalsIgnoreCase("gtasatelem.set"));
    }
}
