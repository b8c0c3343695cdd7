/*
 * Copies a file to a new location, checks the copy's length and SHA-256 against expected values,
 * renames it atomically into place and deletes the source only if it looks unchanged. hash streams
 * a file into a lowercase hex SHA-256 string, and move uses it on both the temporary file and the
 * final target. Both methods abort with an IOException once the calling thread is interrupted, and
 * move reports bytes copied through the Progress callback.
 */
package com.zalrolio.launcher.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

public final class VerifiedFileMove {
    public interface Progress {
        void update(long done, long total);
    }

    private VerifiedFileMove() {
    }

    public static String hash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Transferencia pausada.");
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff keeps negative bytes to two hex digits, so -1 becomes "ff" and the
            // 32-byte digest gives 64 characters.
            for (byte value : digest.digest()) hex.append(String.format(Locale.US, "%02x", value & 0xff));
            return hex.toString();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Checked failures such as a missing algorithm are wrapped so callers only handle
            // IOException.
            throw new IOException("Nao foi possivel conferir o arquivo.", e);
        }
    }

    public static boolean move(
            File source, File target, long length, String expectedSha256, Progress progress) throws IOException {
        // Returns false without throwing when the source is missing, differs from the expected
        // length or is the target itself.
        if (!source.isFile() || source.length() != length
                || source.getCanonicalFile().equals(target.getCanonicalFile())) {
            return false;
        }
        File directory = target.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Pasta privada indisponivel.");
        }
        long sourceModifiedAt = source.lastModified();
        // The temporary file lives in the target's folder, so the atomic rename stays on one
        // filesystem.
        File temporary = File.createTempFile(".private-move-", ".tmp", directory);
        try {
            try (FileInputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                long copied = 0L;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Transferencia pausada.");
                    copied += read;
                    // A source that grew past the expected length since the check gives false, and
                    // finally removes the partial copy.
                    if (copied > length) return false;
                    output.write(buffer, 0, read);
                    progress.update(copied, length);
                }
                // Flushes the copy to storage before it is verified and renamed.
                output.getFD().sync();
            }
            // A length or hash mismatch returns false, and the temporary file is deleted in
            // finally.
            if (temporary.length() != length || !hash(temporary).equalsIgnoreCase(expectedSha256)) return false;
            if (Thread.currentThread().isInterrupted()) throw new IOException("Transferencia pausada.");
            // REPLACE_EXISTING overwrites any target; ATOMIC_MOVE throws rather than falling back
            // to a non-atomic copy.
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (target.length() != length || !hash(target).equalsIgnoreCase(expectedSha256)) {
                throw new IOException("Falha conferindo a copia privada.");
            }
            // The source is deleted only if its length and modification time match the values read
            // before copying; otherwise it is kept and true is still returned.
            if (source.isFile() && source.length() == length && source.lastModified() == sourceModifiedAt) {
                source.delete();
            }
            return true;
        } finally {
            // After a successful rename the temporary path no longer exists, so this only removes
            // leftovers from failed runs.
            if (temporary.exists()) temporary.delete();
        }
    }
}
