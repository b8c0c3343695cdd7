/*
 * Parses and validates the JSON file list for a game data update. The data_id must match the
 * expected one, an optional cleanup list may only name folders under SAMP/modloader/, and each
 * file entry carries a relative path, byte size and lowercase SHA-256. Every parse failure
 * surfaces as a DataUpdateFailure. Entry and Cleanup later resolve their paths against a game root
 * with a canonical containment check.
 */
package com.zalrolio.launcher.dataupdate;

import com.zalrolio.launcher.util.DiagnosticText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataManifest {
    public final String dataId;
    public final List<Cleanup> cleanup;
    public final List<Entry> files;
    /**
     * Sum of all entry sizes, accumulated with Math.addExact so an overflowing total fails parsing
     * instead of wrapping.
     */
    public final long totalBytes;

    private DataManifest(String dataId, List<Entry> files, List<Cleanup> cleanup, long totalBytes) {
        this.dataId = dataId;
        this.files = Collections.unmodifiableList(files);
        this.cleanup = Collections.unmodifiableList(cleanup);
        this.totalBytes = totalBytes;
    }

    public static DataManifest parse(String json, String expectedDataId) throws IOException {
        // Position reported in the "Local:" detail of wrapped errors; it moves from the whole file
        // to a cleanup number, an entry number, then the entry path.
        String step = "files.json";
        try {
            JSONObject root = new JSONObject(json);
            String dataId = root.optString("data_id", "");
            // An empty expected id is always rejected, so a manifest lacking data_id can never
            // match it.
            if (expectedDataId.isEmpty() || !expectedDataId.equals(dataId)) {
                throw new DataUpdateFailure(DataUpdateFailure.Code.MANIFEST_VERSION, "A lista recebida pertence a outra versão do jogo.", "data_id esperado: " + DiagnosticText.bounded(expectedDataId, 120) + "\ndata_id recebido: " + (dataId.isEmpty() ? "<ausente>" : DiagnosticText.bounded(dataId, 120)));
            }

            ArrayList<Cleanup> cleanup = new ArrayList<>();
            Set<String> cleanupIds = new HashSet<>();
            JSONArray cleanupArray = root.optJSONArray("cleanup");
            if (cleanupArray != null) {
                if (cleanupArray.length() > 1_000) throw new DataUpdateFailure(DataUpdateFailure.Code.MANIFEST_INVALID, "A lista de limpeza recebida é inválida.", "Quantidade de limpezas: " + cleanupArray.length());
                for (int i = 0; i < cleanupArray.length(); i++) {
                    JSONObject item = cleanupArray.getJSONObject(i);
                    step = "cleanup " + (i + 1);
                    String id = item.getString("id").trim();
                    // Ids are 1-128 letters, digits, dot, underscore or hyphen, unique ignoring
                    // case: "Mod_A" after "mod_a" fails.
                    if (!id.matches("[A-Za-z0-9._-]{1,128}") || !cleanupIds.add(id.toLowerCase(Locale.US))) {
                        throw new IOException("Identificador de limpeza invalido.");
                    }
                    String relativePath = normalizePath(item.getString("path"));
                    String normalized = relativePath.toLowerCase(Locale.US);
                    // The prefix test is case-insensitive, so "SAMP/ModLoader/old" passes and
                    // "SAMP/other" fails; the stored path keeps its original case.
                    if (!normalized.startsWith("samp/modloader/") || normalized.equals("samp/modloader/")) {
                        throw new IOException("A limpeza so pode apontar para uma pasta dentro de SAMP/modloader/.");
                    }
                    cleanup.add(new Cleanup(id, relativePath));
                }
            }

            // Unlike cleanup, files is required; getJSONArray throws JSONException when it is
            // absent.
            JSONArray filesArray = root.getJSONArray("files");
            if (filesArray.length() == 0 || filesArray.length() > 100_000) {
                throw new DataUpdateFailure(DataUpdateFailure.Code.MANIFEST_INVALID, "A lista de arquivos recebida é inválida.", "Quantidade de arquivos: " + filesArray.length());
            }

            ArrayList<Entry> entries = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            long totalBytes = 0L;
            for (int i = 0; i < filesArray.length(); i++) {
                JSONObject item = filesArray.getJSONObject(i);
                step = "entrada " + (i + 1);
                String path = normalizePath(item.getString("path"));
                // Once the path is valid, errors are reported against the path itself
                step = path;
                Object rawSize = item.get("size");
                // The raw value may be a JSON number or string; its text must be all digits, so 12
                // and "12" pass while -1, 1.5 and 1e3 fail. Digit strings too long for a long fail
                // in parseLong with NumberFormatException.
                if (!String.valueOf(rawSize).matches("[0-9]+")) throw new IOException("Tamanho de arquivo invalido.");
                long size = Long.parseLong(String.valueOf(rawSize));
                String hash = item.getString("sha256").toLowerCase(Locale.US);
                // Paths must be unique ignoring case, so "Data/A.txt" and "data/a.TXT" collide;
                // the hash is lowercased first, so uppercase hex is accepted.
                if (size < 0 || !hash.matches("[0-9a-f]{64}") || !paths.add(path.toLowerCase(Locale.US))) {
                    throw new IOException("Lista de arquivos do jogo invalida.");
                }
                totalBytes = Math.addExact(totalBytes, size);
                entries.add(new Entry(path, size, hash));
            }
            return new DataManifest(dataId, entries, cleanup, totalBytes);
        } catch (DataUpdateFailure exception) {
            // DataUpdateFailure is itself an IOException, so it is rethrown here unchanged rather
            // than being rewrapped by the next clause.
            throw exception;
        } catch (IOException exception) {
            // Plain IOExceptions from the checks above and from normalizePath become
            // MANIFEST_INVALID, tagged with the step where they arose.
            throw new DataUpdateFailure(DataUpdateFailure.Code.MANIFEST_INVALID, "A lista de arquivos recebida é inválida.", "Local: " + step, exception);
        } catch (JSONException | ArithmeticException | NumberFormatException exception) {
            throw new DataUpdateFailure(DataUpdateFailure.Code.MANIFEST_INVALID, "Não foi possível ler a lista de arquivos recebida.", "Local: " + step, exception);
        }
    }

    /**
     * Converts backslashes to slashes, then rejects empty or absolute paths, any colon, control
     * characters, and empty, "." or ".." segments. For example, "mods\a.txt" becomes "mods/a.txt",
     * while "a//b" and "a/" fail; null counts as empty.
     */
    public static String normalizePath(String raw) throws IOException {
        String value = raw == null ? "" : raw.replace('\\', '/');
        if (value.isEmpty() || value.startsWith("/") || value.indexOf(':') >= 0) {
            throw new IOException("Caminho de arquivo invalido.");
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x20) throw new IOException("Caminho de arquivo invalido.");
        }
        // The -1 limit keeps trailing empty segments, so a trailing slash is caught.
        String[] parts = value.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IOException("Caminho de arquivo invalido.");
            }
        }
        return value;
    }

    public static final class Entry {
        public final String path;
        public final long size;
        public final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }

        /**
         * Requires the canonical destination to lie strictly inside the canonical root: with root
         * /g and path x, /g/x starts with "/g/". Canonicalisation resolves symbolic links, so a
         * link leading outside the root fails even though normalizePath accepted the text.
         */
        public File destination(File gameRoot) throws IOException {
            File destination = new File(gameRoot, path);
            String root = gameRoot.getCanonicalPath();
            if (!destination.getCanonicalPath().startsWith(root + File.separator)) {
                throw new IOException("Caminho de instalacao invalido.");
            }
            return destination;
        }
    }

    public static final class Cleanup {
        public final String id;
        public final String path;

        Cleanup(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /**
         * Same containment check as Entry.destination, with a cleanup-specific message.
         */
        public File destination(File gameRoot) throws IOException {
            File destination = new File(gameRoot, path);
            String root = gameRoot.getCanonicalPath();
            if (!destination.getCanonicalPath().startsWith(root + File.separator)) {
                throw new IOException("Caminho de limpeza invalido.");
            }
            return destination;
        }
    }
}
