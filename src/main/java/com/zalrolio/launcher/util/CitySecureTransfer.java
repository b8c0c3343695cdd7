/*
 * Downloads a file over HTTP into a resumable partial file in the app's no-backup storage, checks
 * its length and SHA-256 against expected values, and only then puts it at the target path.
 * download drives the whole flow: it validates the inputs, derives the partial file's name, and
 * makes up to two attempts. Each attempt resumes or restarts the transfer, verifies the bytes with
 * hash and moves the file into place, reporting byte counts through Progress. Interrupting the
 * calling thread stops reading, hashing and retrying but leaves the partial file for a later
 * resume. Every failure surfaces as an IOException.
 */
package com.zalrolio.launcher.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CitySecureTransfer {
    private CitySecureTransfer() {
    }

    /**
     * When mkdirs fails, the folder is checked again, so a folder that appeared in the meantime is
     * accepted and only a real failure throws.
     */
    private static void ensurePartsFolder(File folder) throws IOException {
        if (folder.isDirectory()) {
            return;
        }

        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Nao foi possivel criar a pasta privada do download");
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters.
     * The interrupt check on every chunk lets hashing of a large file be cancelled.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;

            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Download pausado");
                }
                digest.update(buffer, 0, read);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking with 0xff makes a negative byte such as -1 print as "ff" instead of a
            // sign-extended value.
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }

        return builder.toString();
    }

    public static void download(
            Context context,
            String protectedUrl,
            File target,
            long expectedSize,
            String expectedSha256,
            Progress progress
    ) throws IOException {
        // The URL must pass CitySecureData.protectedUrl before anything is created or requested.
        if (!CitySecureData.protectedUrl(context, protectedUrl)) {
            throw new IOException("Destino fora do Worker autorizado");
        }

        // The checksum must be exactly 64 hex digits in either case, because it is later compared
        // case-insensitively with the output of hash. A size of zero is allowed.
        if (expectedSize < 0 || expectedSha256 == null || !expectedSha256.matches("(?i)[0-9a-f]{64}")) {
            throw new IOException("Metadados de integridade invalidos");
        }

        File privateDir = context.getNoBackupFilesDir();
        if (privateDir == null) {
            throw new IOException("Armazenamento privado do download indisponivel");
        }

        File tempFolder = new File(privateDir, "city_secure_parts");
        ensurePartsFolder(tempFolder);

        // The partial file is named after the target path and expected checksum so a resume only
        // continues a transfer of the same content.
        StringBuilder nameBuilder = new StringBuilder();
        try {
            MessageDigest nameDigest = MessageDigest.getInstance("SHA-256");
            byte[] nameBytes = nameDigest.digest(
                    (target.getAbsolutePath() + "|" + expectedSha256).getBytes("UTF-8")
            );

            for (byte value : nameBytes) {
                nameBuilder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
        } catch (Exception error) {
            throw new IOException("Falha preparando arquivo temporario", error);
        }

        File temporary = new File(tempFolder, nameBuilder.toString() + ".part");
        File legacyTemporary = null;
        // The cache directory is checked for a partial file under the same derived name, so an
        // earlier partial stored there can still be resumed.
        File legacyParent = context.getCacheDir();
        if (legacyParent != null) {
            legacyTemporary = new File(
                    new File(legacyParent, "city_secure_parts"),
                    nameBuilder.toString() + ".part"
            );
        }

        // Carry over a partial download left in the cache directory.
        if (!temporary.exists() && legacyTemporary != null && legacyTemporary.isFile()) {
            legacyTemporary.renameTo(temporary);
        }

        // Holds the error from the most recent attempt, which is rethrown when no attempt
        // succeeds.
        IOException lastFailure = null;

        // Two attempts are made; the second passes true to CitySecureData.authorize.
        for (int tentativa = 0; tentativa < 2; tentativa++) {
            HttpURLConnection connection = null;

            try {
                ensurePartsFolder(tempFolder);

                // For a zero-byte file no request is made, because resumeFrom 0 is not below
                // expectedSize 0. An empty file is created so that hashing and moving still have
                // something to work on.
                if (expectedSize == 0 && !temporary.exists() && !temporary.createNewFile()) {
                    throw new IOException("Nao foi possivel preparar arquivo vazio");
                }

                // Example: with expectedSize 1000 and a 400-byte partial file, resumeFrom is 400
                // and the request asks for "bytes=400-".
                long resumeFrom = temporary.isFile() ? temporary.length() : 0L;

                // A partial file longer than the expected size cannot belong to this content, so
                // it is discarded and the transfer starts from zero.
                if (resumeFrom > expectedSize) {
                    if (!temporary.delete()) {
                        throw new IOException("Cache parcial invalido");
                    }
                    resumeFrom = 0L;
                }

                // When the partial file already has the full size, the network step is skipped and
                // the file goes straight to verification, for example after an earlier run was
                // interrupted before the move.
                if (resumeFrom < expectedSize) {
                    connection = (HttpURLConnection) new URL(protectedUrl).openConnection();
                    connection.setConnectTimeout(30_000);
                    connection.setReadTimeout(30_000);
                    connection.setUseCaches(false);
                    // Asking for identity encoding keeps the received bytes equal to the file's
                    // bytes, so the size checks and Range offsets refer to the raw content.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Cache-Control", "no-cache");

                    if (resumeFrom > 0) {
                        connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                    }

                    CitySecureData.authorize(context, connection, tentativa > 0);

                    int status = connection.getResponseCode();
                    CityUpdateLog.i(
                            "SECURE_DOWNLOAD",
                            "arquivo=" + target.getName()
                                    + "; HTTP=" + status
                                    + "; retomada=" + resumeFrom
                    );

                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                            || status == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new IOException(
                                "HTTP " + status + ": acesso negado; " + HttpFailureReason.read(connection)
                        );
                    }

                    // A rejected range deletes the partial file, so the next attempt requests the
                    // whole file.
                    if (status == 416) {
                        temporary.delete();
                        throw new IOException("Faixa parcial recusada");
                    }

                    if (status != HttpURLConnection.HTTP_OK
                            && status != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException(
                                "HTTP " + status + " no download protegido; "
                                        + HttpFailureReason.read(connection)
                        );
                    }

                    if (status == HttpURLConnection.HTTP_PARTIAL) {
                        String contentRange = connection.getHeaderField("Content-Range");
                        // The header must describe exactly the rest of the file. With resumeFrom
                        // 400 and expectedSize 1000, only "bytes 400-999/1000" passes. A missing
                        // header becomes the text "null" and fails the match.
                        Matcher matcher = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                                .matcher(String.valueOf(contentRange));

                        if (!matcher.matches()
                                || Long.parseLong(matcher.group(1)) != resumeFrom
                                || Long.parseLong(matcher.group(2)) != expectedSize - 1
                                || Long.parseLong(matcher.group(3)) != expectedSize) {
                            throw new IOException("Content-Range inconsistente");
                        }
                    } else {
                        // A full response restarts the file from the beginning.
                        resumeFrom = 0L;
                    }

                    // Bytes are appended only when resuming; after a 200 response the partial file
                    // is truncated and rewritten.
                    try (
                            InputStream input = connection.getInputStream();
                            FileOutputStream output = new FileOutputStream(temporary, resumeFrom > 0)
                    ) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        long downloaded = resumeFrom;
                        long lastUpdate = 0L;

                        while ((read = input.read(buffer)) != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new IOException("Download interrompido");
                            }

                            downloaded += read;
                            // More bytes than expected means the content is wrong, so the partial
                            // file is deleted rather than kept for a resume.
                            if (downloaded > expectedSize) {
                                temporary.delete();
                                throw new IOException("Resposta maior que o manifesto");
                            }

                            output.write(buffer, 0, read);

                            // Progress is reported at most once per 150 ms. Because lastUpdate
                            // starts at 0, the first chunk is always reported.
                            if (System.currentTimeMillis() - lastUpdate >= 150) {
                                progress.update(downloaded, expectedSize);
                                lastUpdate = System.currentTimeMillis();
                            }
                        }
                    }

                    // A short stream keeps the partial file, so the next attempt resumes from its
                    // current length.
                    if (temporary.length() != expectedSize) {
                        throw new IOException(
                                "Transferencia incompleta: " + temporary.length() + "/" + expectedSize
                        );
                    }
                }

                String actualSha256 = hash(temporary);
                // A checksum mismatch deletes the partial file, since resuming corrupt data could
                // never produce the right hash.
                if (!actualSha256.equalsIgnoreCase(expectedSha256)) {
                    temporary.delete();
                    throw new IOException(
                            "SHA256 divergente; esperado=" + expectedSha256
                                    + "; recebido=" + actualSha256
                    );
                }

                // The interrupt is checked one last time before the target is touched, so a paused
                // download never replaces the installed file.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Download pausado");
                }

                File destinationFolder = target.getParentFile();
                if (destinationFolder == null
                        || (!destinationFolder.isDirectory() && !destinationFolder.mkdirs())) {
                    throw new IOException("Pasta de instalacao indisponivel");
                }

                // When a rename is not possible (e.g. across file systems), copy next to the target,
                // verify the copy and move it into place atomically.
                if (!temporary.renameTo(target)) {
                    File workingDirectory = target.getParentFile();
                    if (workingDirectory == null
                            || (!workingDirectory.isDirectory() && !workingDirectory.mkdirs())) {
                        throw new IOException("Pasta de instalacao indisponivel");
                    }

                    // The copy is created in the target's own directory, so the Files.move below
                    // stays on one file system and can be atomic.
                    File local = File.createTempFile(
                            ".city-install-",
                            ".tmp",
                            workingDirectory
                    );

                    try {
                        try (
                                InputStream source = new FileInputStream(temporary);
                                FileOutputStream destination = new FileOutputStream(local)
                        ) {
                            byte[] buffer = new byte[64 * 1024];
                            int read;
                            while ((read = source.read(buffer)) != -1) {
                                destination.write(buffer, 0, read);
                            }
                            // Syncing forces the copy to disk before it is verified and moved into
                            // place.
                            destination.getFD().sync();
                        }

                        // The copy is checked again for size and hash, so only verified bytes
                        // replace the target.
                        if (local.length() != expectedSize
                                || !hash(local).equalsIgnoreCase(expectedSha256)) {
                            throw new IOException(
                                    "Integridade da copia de instalacao divergente"
                            );
                        }

                        Files.move(
                                local.toPath(),
                                target.toPath(),
                                StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE
                        );

                        // The partial file is removed only after the target is in place; if
                        // deleting it fails, this is only logged.
                        if (!temporary.delete()) {
                            CityUpdateLog.w(
                                    "SECURE_DOWNLOAD",
                                    "Parte validada permaneceu no cache: " + temporary.getName()
                            );
                        }
                    } finally {
                        // Removes the copy whenever a step failed; after a successful move the
                        // copy no longer exists under its temporary name.
                        if (local.exists() && !local.delete()) {
                            CityUpdateLog.w(
                                    "SECURE_DOWNLOAD",
                                    "Falha removendo temporario local"
                            );
                        }
                    }
                }

                // A final report of expectedSize out of expectedSize covers cases where throttling
                // skipped the last update or no bytes were transferred.
                progress.update(expectedSize, expectedSize);
                return;
            } catch (Exception error) {
                // Errors that are not IOExceptions, such as a NumberFormatException from an
                // oversized Content-Range number, are wrapped so that callers see only
                // IOException.
                lastFailure = error instanceof IOException
                        ? (IOException) error
                        : new IOException(
                        "Falha no download protegido",
                        error
                );

                CityUpdateLog.w("SECURE_DOWNLOAD", lastFailure.getMessage());
            } finally {
                // The connection is closed on both success and failure paths, because the return
                // inside the try still runs this block.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // An interrupted thread gets no further attempt; the error from the current attempt is
            // rethrown below.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
        }

        throw lastFailure == null ? new IOException("Falha no download protegido") : lastFailure;
    }

    /**
     * Receives the bytes written so far and the expected total, on the thread that is running
     * download.
     */
    public interface Progress {
        void update(long downloaded, long total);
    }
}
