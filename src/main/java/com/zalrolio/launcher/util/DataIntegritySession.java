/*
 * Holds in process memory the result of a data integrity check and the files it found out of date
 * or unauthorized. savePendingSnapshot stores per-file lists (path, name, size, URL, SHA-256) in
 * the order given, with no check that their lengths match, and sets the flags from their contents.
 * The getters hand out copies, so callers can't change the stored lists. markVerified,
 * clearPendingSnapshot and invalidate reset progressively more of this state. Changes are
 * synchronized on the class, and the two flags are volatile so the unsynchronized readers see
 * current values.
 */
package com.zalrolio.launcher.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Estado da verificação de integridade compartilhado em memória.
 */
public final class DataIntegritySession {
    private static volatile boolean verified = false;
    private static volatile boolean updateRequired = false;
    private static String variantId = "";
    private static final ArrayList<String> pendingPaths = new ArrayList<>();
    private static final ArrayList<String> pendingNames = new ArrayList<>();
    private static final ArrayList<Long> pendingSizes = new ArrayList<>();
    private static final ArrayList<String> pendingUrls = new ArrayList<>();
    private static final ArrayList<String> pendingSha256 = new ArrayList<>();
    private static final ArrayList<String> unauthorizedFiles = new ArrayList<>();
    private static long pendingTotalBytes = 0L;

    private DataIntegritySession() {}

    public static boolean isVerified() {
        return verified;
    }

    public static boolean isUpdateRequired() {
        // Reports an update only once verified, so a stale updateRequired can't leak through after
        // invalidate.
        return verified && updateRequired;
    }

    public static synchronized void markVerified() {
        markVerified(false);
    }

    /**
     * Passing true keeps any stored snapshot; passing false clears it.
     */
    public static synchronized void markVerified(boolean requireUpdate) {
        verified = true;
        updateRequired = requireUpdate;
        if (!requireUpdate)
            clearPendingSnapshotLocked();
    }

    /**
     * Armazena os arquivos divergentes em memória.
     */
    public static synchronized void savePendingSnapshot(String manifestVariant,
                                                       List<String> paths,
                                                       List<String> names,
                                                       List<Long> sizes,
                                                       List<String> urls,
                                                       List<String> sha256,
                                                       List<String> unauthorized,
                                                       long totalBytes) {
        // Clearing first keeps entries from an earlier, longer snapshot from surviving.
        clearPendingSnapshotLocked();
        variantId = normalize(manifestVariant);
        copyStrings(paths, pendingPaths);
        copyStrings(names, pendingNames);
        copyLongs(sizes, pendingSizes);
        copyStrings(urls, pendingUrls);
        copyStrings(sha256, pendingSha256);
        copyStrings(unauthorized, unauthorizedFiles);
        // Negative totals are stored as 0.
        pendingTotalBytes = Math.max(0L, totalBytes);
        verified = true;
        // Verified is set even when nothing is pending; an update is required only if some path or
        // unauthorized file was given.
        updateRequired = !pendingPaths.isEmpty() || !unauthorizedFiles.isEmpty();
    }

    public static synchronized boolean hasPendingSnapshot(String manifestVariant) {
        if (!verified || !updateRequired)
            return false;
        String expected = normalize(manifestVariant);
        // A mismatch counts only when both variants are non-empty, so an empty stored or requested
        // variant matches anything. For example, stored "abc" with " ABC " requested matches, but
        // with "xyz" requested it returns false.
        if (!variantId.isEmpty() && !expected.isEmpty() && !variantId.equals(expected))
            return false;
        return !pendingPaths.isEmpty() || !unauthorizedFiles.isEmpty();
    }

    public static synchronized ArrayList<String> getPendingPaths() {
        return new ArrayList<>(pendingPaths);
    }

    public static synchronized ArrayList<String> getPendingNames() {
        return new ArrayList<>(pendingNames);
    }

    public static synchronized ArrayList<Long> getPendingSizes() {
        return new ArrayList<>(pendingSizes);
    }

    public static synchronized ArrayList<String> getPendingUrls() {
        return new ArrayList<>(pendingUrls);
    }

    public static synchronized ArrayList<String> getPendingSha256() {
        return new ArrayList<>(pendingSha256);
    }

    public static synchronized ArrayList<String> getUnauthorizedFiles() {
        return new ArrayList<>(unauthorizedFiles);
    }

    public static synchronized long getPendingTotalBytes() {
        return pendingTotalBytes;
    }

    /**
     * Leaves verified set, so the state reads as checked with nothing pending.
     */
    public static synchronized void clearPendingSnapshot() {
        clearPendingSnapshotLocked();
        updateRequired = false;
    }

    public static synchronized void invalidate() {
        verified = false;
        updateRequired = false;
        clearPendingSnapshotLocked();
    }

    /**
     * Callers must hold the class lock; every caller here is synchronized.
     */
    private static void clearPendingSnapshotLocked() {
        variantId = "";
        pendingPaths.clear();
        pendingNames.clear();
        pendingSizes.clear();
        pendingUrls.clear();
        pendingSha256.clear();
        unauthorizedFiles.clear();
        pendingTotalBytes = 0L;
    }

    private static String normalize(String value) {
        if (value == null)
            return "";
        return value.trim().toLowerCase(java.util.Locale.US);
    }

    /**
     * A null list adds nothing, and null elements become "" (0L in copyLongs), so the getters
     * never return nulls.
     */
    private static void copyStrings(List<String> input, ArrayList<String> output) {
        if (input == null)
            return;
        for (String value : input)
            output.add(value == null ? "" : value);
    }

    private static void copyLongs(List<Long> input, ArrayList<Long> output) {
        if (input == null)
            return;
        for (Long value : input)
            output.add(value == null ? 0L : value);
    }
}
