/*
 * Decides which game data files need downloading, installs them, and keeps a record of which files
 * were last found correct. check authenticates, reads the bundled source config and resolves and
 * fetches the file list. It runs one-time cleanups and compares each listed file against the
 * stored signatures or a fresh SHA-256, producing a Plan of pending entries. install consumes that
 * Plan, downloads or imports each pending file and re-verifies the whole list. Both steps share
 * the "spc_data_integrity" preferences, the static lastPlan and verifiedAt, and
 * DataIntegritySession state, which isReady and recentlyVerified read afterwards.
 */
package com.zalrolio.launcher.dataupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.auth.GoogleSession;
import com.zalrolio.launcher.storage.VerifiedFileMove;
import com.zalrolio.launcher.util.CitySecureData;
import com.zalrolio.launcher.util.CitySecureTransfer;
import com.zalrolio.launcher.util.CityUpdateLog;
import com.zalrolio.launcher.util.DataIntegritySession;
import com.zalrolio.launcher.util.GameDataVerifier;
import com.zalrolio.launcher.util.HttpFailureReason;
import com.zalrolio.online.SpcAssets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class DataUpdateManager {
    /**
     * Receives progress from every phase; during cleanup and verification the bytes and total
     * arguments carry file counts rather than byte counts.
     */
    public interface Progress { void update(String label, String detail, long bytes, long total, int files, int fileTotal); }
    /**
     * Produced by check and consumed by install; pending is wrapped unmodifiable, and pendingBytes
     * is the sum of the pending entries' sizes, used as the byte total for download progress.
     */
    public static final class Plan { final DataManifest manifest; final String remotePrefix; public final List<DataManifest.Entry> pending; public final long pendingBytes;
        Plan(DataManifest m, String p, List<DataManifest.Entry> e, long b) { manifest = m; remotePrefix = p; pending = Collections.unmodifiableList(e); pendingBytes = b; } }
    /**
     * Last plan from check or install, read by isReady; install replaces it with an empty-pending
     * copy after success.
     */
    private static volatile Plan lastPlan;
    /**
     * SystemClock.uptimeMillis of the last successful check or install, compared by
     * recentlyVerified.
     */
    private static volatile long verifiedAt;
    private DataUpdateManager() {}
    /**
     * Reads the bundled config capped at 64 KiB; an IOException caused by a
     * GeneralSecurityException becomes a SOURCE failure asking for reinstall, other IOExceptions
     * pass through, and parse errors become a SOURCE failure.
     */
    private static JSONObject readSource(Context c) throws IOException { try (InputStream in = SpcAssets.open(c, "data_download.json")) { return new JSONObject(readUtf8(in, 65536)); } catch (IOException e) { if (e.getCause() instanceof GeneralSecurityException) throw new DataUpdateFailure(DataUpdateFailure.Code.SOURCE, "Não foi possível validar a DATA. Reinstale o APK oficial.", "Configuração local de download indisponível.", e); throw e; } catch (Exception e) { throw new DataUpdateFailure(DataUpdateFailure.Code.SOURCE, "A fonte de download não está configurada.", "Arquivo local: data_download.json", e); } }
    private static String readUtf8(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Lets the calling thread cancel a long read by interrupting it.
            if (Thread.currentThread().isInterrupted()) throw new IOException("Verificacao pausada.");
            // Checked before writing so the buffer never exceeds max: with max 65536, 60000
            // buffered plus a 16384-byte read gives 76384 and throws, while exactly max bytes is
            // accepted.
            if (out.size() + read > max) throw new IOException("Lista de arquivos muito grande.");
            out.write(buffer, 0, read);
        }
        // Decoding happens only after the whole body is collected, so a multi-byte character split
        // across two reads is still decoded correctly.
        return out.toString("UTF-8");
    }
    private static String fetch(Context c, String url, String resource, boolean cacheBust) throws IOException {
        // The URL is checked before any connection is opened, so a disallowed address never
        // reaches the network.
        if (!CitySecureData.protectedUrl(c, url)) throw new DataUpdateFailure(DataUpdateFailure.Code.SOURCE, "O endereço recebido para o download não é permitido.", "Recurso: " + resource);
        if (cacheBust) {
            // Appends a timestamp query parameter so caches are bypassed.
            URL parsed = new URL(url);
            // Rebuilds the URL from protocol, host, port and file (path plus query), so
            // "…/files.json?v=1" becomes "…/files.json?v=1&spc_data_check=<millis>"; any fragment
            // is dropped.
            url = new URL(parsed.getProtocol(), parsed.getHost(),
                    parsed.getPort(), parsed.getFile()
                            + (parsed.getQuery() == null ? "?" : "&")
                            + "spc_data_check=" + System.currentTimeMillis()).toString();
        }
        // At most two attempts; the second passes true to authorize and ends in an AUTH failure if
        // it is again refused.
        for (int attempt = 0; attempt < 2; attempt++) {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                con.setConnectTimeout(15000); con.setReadTimeout(30000);
                con.setUseCaches(false);
                con.setRequestProperty("Cache-Control", "no-cache");
                con.setRequestProperty("Pragma", "no-cache");
                // Requests an uncompressed body so the stream read below is the raw payload.
                con.setRequestProperty("Accept-Encoding", "identity");
                CityUpdateLog.i("DATA_META", "REQUEST recurso=" + resource
                        + "; tentativa=" + (attempt + 1));
                try {
                    // A failure to attach authorization is reported as AUTH rather than as a
                    // network error.
                    CitySecureData.authorize(c, con, attempt > 0);
                } catch (IOException e) {
                    throw new DataUpdateFailure(DataUpdateFailure.Code.AUTH,
                            "Não foi possível autorizar o download. Entre novamente com Google.",
                            "Recurso: " + resource, e);
                }
                int status = con.getResponseCode();
                CityUpdateLog.i("DATA_META", "RESPONSE recurso=" + resource
                        + "; HTTP=" + status
                        + "; tipo=" + con.getContentType()
                        + "; cache=" + con.getHeaderField("CF-Cache-Status")
                        + "; idade=" + con.getHeaderField("Age"));
                // The first authorization failure is retried once.
                if ((status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                        && attempt == 0) continue;
                // The server's explanation is read only for non-200 responses and is added to the
                // failure details when non-empty.
                String reason = status == HttpURLConnection.HTTP_OK ? "" : HttpFailureReason.read(con);
                String details = "Recurso: " + resource + "\nHTTP: " + status
                        + (reason.isEmpty() ? "" : "\nResposta: " + reason);
                // Reached only on the second attempt, because the first 401/403 continues the
                // loop.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED
                        || status == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new DataUpdateFailure(DataUpdateFailure.Code.AUTH,
                            "Não foi possível autorizar o download. Entre novamente com Google.",
                            details);
                }
                // A 404 gets its own message; every other non-200 status reports the code.
                if (status != HttpURLConnection.HTTP_OK) throw new DataUpdateFailure(DataUpdateFailure.Code.HTTP,
                        status == HttpURLConnection.HTTP_NOT_FOUND
                                ? "Arquivo de atualização não encontrado no servidor."
                                : "O servidor recusou a atualização (HTTP " + status + ").",
                        details);
                try (InputStream in = con.getInputStream()) {
                    // 24 << 20 caps the body at 25165824 bytes (24 MiB).
                    String result = readUtf8(in, 24 << 20);
                    CityUpdateLog.i("DATA_META", "RECEIVED recurso="
                            + resource + "; caracteres=" + result.length());
                    return result;
                }
            } finally { con.disconnect(); }
        }
        throw new IOException("Nao foi possivel autorizar o download.");
    }

    /**
     * Deletes only paths strictly inside root: the check needs root plus a separator, so root
     * itself is refused. A missing target returns quietly. Each child's canonical path is checked
     * again before recursion, so an entry resolving outside root aborts the cleanup.
     */
    private static void deleteRecursively(File root, File target) throws IOException {
        if (!target.exists()) return;
        String rootPath = root.getCanonicalPath();
        if (!target.getCanonicalPath().startsWith(rootPath + File.separator))
            throw new IOException("Caminho de limpeza fora da data privada.");
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("Nao foi possivel listar a pasta para limpeza: " + target.getAbsolutePath());
            for (File child : children) {
                if (!child.getCanonicalPath().startsWith(rootPath + File.separator))
                    throw new IOException("Item de limpeza fora da data privada.");
                deleteRecursively(root, child);
            }
        }
        if (target.exists() && !target.delete()) throw new IOException("Nao foi possivel apagar: " + target.getAbsolutePath());
    }

    /**
     * Drops stored signatures for the cleaned path and everything under it; the trailing slash
     * keeps "data/a" from matching "data/ab".
     */
    private static void clearIntegrityCacheForPrefix(Context c, String cleanupPath) {
        SharedPreferences prefs = c.getSharedPreferences("spc_data_integrity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String prefix = cleanupPath.endsWith("/") ? cleanupPath : cleanupPath + "/";
        for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
            String key = item.getKey();
            if (key.equals(cleanupPath) || key.startsWith(prefix)) editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Runs each cleanup once per dataId:id key. The marker is committed synchronously only after
     * deletion succeeds, so a failed or interrupted cleanup is retried on the next check.
     */
    private static void applyManifestCleanup(Context c, DataManifest m, File root, Progress progress) throws IOException {
        if (m.cleanup.isEmpty()) return;
        SharedPreferences prefs = c.getSharedPreferences("spc_data_cleanup", Context.MODE_PRIVATE);
        int index = 0;
        for (DataManifest.Cleanup item : m.cleanup) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Verificacao pausada.");
            index++;
            String key = m.dataId + ":" + item.id;
            if (prefs.getBoolean(key, false)) {
                CityUpdateLog.i("DATA_CLEANUP", "SKIP id=" + item.id + "; path=" + item.path + "; motivo=ja_executado");
                continue;
            }
            progress.update("Limpando arquivos antigos", item.path, index, m.cleanup.size(), index, m.cleanup.size());
            File target = item.destination(root);
            CityUpdateLog.i("DATA_CLEANUP", "START id=" + item.id + "; path=" + item.path + "; existe=" + target.exists());
            deleteRecursively(root, target);
            // Removes cached signatures so deleted paths are not later treated as verified.
            clearIntegrityCacheForPrefix(c, item.path);
            if (!prefs.edit().putBoolean(key, true).commit()) throw new IOException("Nao foi possivel registrar a limpeza " + item.id + ".");
            CityUpdateLog.i("DATA_CLEANUP", "DONE id=" + item.id + "; path=" + item.path);
        }
    }

    /**
     * Failures from session check, config, list or verification invalidate DataIntegritySession
     * before propagating; non-IO errors are wrapped in an IOException.
     */
    public static Plan check(Context c, Progress p) throws IOException {
        try { GoogleSession.requireAuthenticatedForDownload(); }
        catch (IOException e) { throw new DataUpdateFailure(DataUpdateFailure.Code.AUTH, "Nao foi possivel confirmar sua conta Google. Volte ao inicio e tente novamente.", "A sessao Google salva nao pode ser revalidada para o download.", e); }
        try {
            JSONObject source = readSource(c);
            String dataId = source.getString("data_id");
            String remote = source.optString("remote_prefix", "");
            // Normalised and given a trailing slash so install can join it directly with each
            // entry path.
            if (!remote.isEmpty()) remote = DataManifest.normalizePath(remote) + "/";
            String listUrl = source.optString("manifest_url", "");
            if (listUrl.isEmpty()) {
                String configUrl = source.optString("client_config_url", CitySecureData.base(c) + "/client_config.json");
                p.update("Buscando configuração", "client_config.json", 0, 0, 0, 0);
                String config = fetch(c, configUrl, "client_config.json", false);
                try {
                    JSONObject client = new JSONObject(config).getJSONObject("client_config");
                    listUrl = new URL(new URL(configUrl), client.getString("url_cache_files")).toString();
                }
                catch (Exception e) { throw new DataUpdateFailure(DataUpdateFailure.Code.CONFIG, "A configuração recebida para o download é inválida.", "Recurso: client_config.json\nEsperado: client_config.url_cache_files", e); }
            }
            p.update("Lendo lista de arquivos", "files.json", 0, 0, 0, 0);
            DataManifest m;
            try {
                m = DataManifest.parse(fetch(c, listUrl, "files.json", false), dataId);
            } catch (DataUpdateFailure first) {
                if (first.code != DataUpdateFailure.Code.MANIFEST_VERSION) throw first;
                // The list belongs to another version; fetch it once more bypassing caches.
                CityUpdateLog.w("DATA_META", "Lista de outra versao; consultando novamente sem reutilizar a URL.", first);
                m = DataManifest.parse(fetch(c, listUrl, "files.json", true), dataId);
            }
            CityUpdateLog.i("DATA_META", "MANIFEST_OK data_id=" + m.dataId + "; arquivos=" + m.files.size() + "; bytes=" + m.totalBytes + "; cleanup=" + m.cleanup.size());
            File root = new File(Api.GAME_CACHE_PATH);
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Armazenamento do jogo indisponivel.");
            // Cleanup runs before verification, so a removed path still listed in the manifest
            // ends up pending and is downloaded again.
            applyManifestCleanup(c, m, root, p);
            SharedPreferences prefs = c.getSharedPreferences("spc_data_integrity", Context.MODE_PRIVATE);
            SharedPreferences.Editor marks = prefs.edit();
            List<DataManifest.Entry> pending = new ArrayList<>(); long total = 0; int index = 0;
            for (DataManifest.Entry e : m.files) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("Verificacao pausada.");
                // Signature joins expected hash, current length and modification time, e.g.
                // "ab12…:1048576:1700000000000"; an unchanged file matches its stored value and
                // skips rehashing.
                File target = e.destination(root); String signature = e.sha256 + ":" + target.length() + ":" + target.lastModified();
                // Short-circuits: preserved seed files are ready outright, a size mismatch is
                // pending without hashing, and SHA-256 is computed only when the stored signature
                // differs.
                boolean ready = RuntimeDataFiles.preserveExisting(e.path, target)
                        || (target.isFile() && target.length() == e.size && (signature.equals(prefs.getString(e.path, "")) || hash(target).equals(e.sha256)));
                // Ready files get a fresh signature and pending ones lose theirs; addExact throws
                // on overflow, which the catch below wraps as a verification failure.
                if (ready) marks.putString(e.path, signature); else { marks.remove(e.path); pending.add(e); total = Math.addExact(total, e.size); }
                p.update("Verificando arquivos", e.path, ++index, m.files.size(), index, m.files.size());
            }
            marks.apply();
            Plan plan = new Plan(m, remote, pending, total);
            CityUpdateLog.i("DATA", "CHECK_OK arquivos=" + m.files.size() + "; pendentes=" + pending.size() + "; bytes=" + total);
            lastPlan = plan;
            // Passes true when any file is pending or required game data is missing.
            DataIntegritySession.markVerified(!pending.isEmpty()
                    || !GameDataVerifier.hasRequiredGameData(c));
            verifiedAt = SystemClock.uptimeMillis();
            return plan;
        } catch (IOException e) { DataIntegritySession.invalidate(); throw e; } catch (Exception e) { DataIntegritySession.invalidate(); throw new IOException("Nao foi possivel verificar os arquivos do jogo.", e); }
    }

    /**
     * Uses uptime rather than wall-clock time, so clock changes do not extend or cut the 60-second
     * window.
     */
    public static boolean recentlyVerified(Context c) {
        return isReady(c) && SystemClock.uptimeMillis() - verifiedAt < 60000L;
    }

     /**
      * All four conditions must hold; an empty pending list alone is not enough.
      */
     public static boolean isReady(Context c) {
        return lastPlan != null && lastPlan.pending.isEmpty()
                && DataIntegritySession.isVerified()
                && !DataIntegritySession.isUpdateRequired()
                && GameDataVerifier.hasRequiredGameData(c);
    }

    /**
     * Expects a Plan from check. Session state is invalidated first, so an interrupted or failed
     * install never leaves data marked verified.
     */
    public static void install(Context c, Plan plan, Progress p) throws IOException {
        File root = new File(Api.GAME_CACHE_PATH); if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Armazenamento do jogo indisponivel.");
        DataIntegritySession.invalidate();
        SharedPreferences prefs = c.getSharedPreferences("spc_data_integrity", Context.MODE_PRIVATE);
        SharedPreferences.Editor marks = prefs.edit();
        long done = 0; int index = 0;
        for (DataManifest.Entry e : plan.pending) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Download pausado.");
            File out = e.destination(root);
            // Seed files that already exist are skipped but still counted as done, keeping
            // progress aligned with pendingBytes.
            if (RuntimeDataFiles.preserveExisting(e.path, out)) {
                done += e.size; index++;
                CityUpdateLog.i("DATA", "RUNTIME_PRESERVED path=" + e.path);
                continue;
            }
            index++;
            String url = CitySecureData.fileUrl(c, plan.remotePrefix + e.path);
            p.update("Baixando arquivos", e.path, done, plan.pendingBytes, index, plan.pending.size());
            CityUpdateLog.i("DATA", "FILE path=" + e.path + "; tamanhoEsperado=" + e.size);
            // A copy already present in external storage is moved in after verification
            // instead of being downloaded again.
            boolean imported = false;
            // A copy under external app storage is tried first; getExternalFilesDir returns null
            // when that storage is unavailable.
            File legacyRoot = c.getExternalFilesDir(null);
            if (legacyRoot != null && legacyRoot.isDirectory()) {
                try {
                    File legacy = e.destination(legacyRoot);
                    // Copies of done and index are taken because the lambda needs effectively
                    // final values.
                    long copied = done; int doneIndex = index;
                    imported = VerifiedFileMove.move(legacy, out, e.size, e.sha256, (moved, total) -> p.update("Movendo para pasta privada", e.path, copied + moved, plan.pendingBytes, doneIndex, plan.pending.size()));
                } catch (IOException failure) {
                    // Interruption is rethrown; any other import failure is logged and falls back
                    // to downloading.
                    if (Thread.currentThread().isInterrupted()) throw failure;
                    CityUpdateLog.w("DATA", "Arquivo anterior nao importado: " + e.path);
                }
            }
            if (!imported) try { final long copied = done; final int doneIndex = index;
                CitySecureTransfer.download(c, url, out, e.size, e.sha256,
                        (b, t) -> p.update("Baixando arquivos", e.path, copied + b, plan.pendingBytes, doneIndex, plan.pending.size()));
            } catch (IOException ex) { throw new DataUpdateFailure(DataUpdateFailure.Code.FILE, "Falha ao baixar " + e.path + ". Toque em DETALHES.", "Arquivo: " + e.path + "\nTamanho esperado: " + e.size, ex); }
            // The signature is stored after each file, with an async apply, so completed files are
            // recognised without rehashing if the install stops later.
            marks.putString(e.path, e.sha256 + ":" + out.length() + ":" + out.lastModified());
            marks.apply(); done += e.size;
        }
        // Re-verifies every manifest file, not just pending ones, using the signatures written
        // above so fresh downloads are not hashed again.
        int check = 0; for (DataManifest.Entry e : plan.manifest.files) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("Verificacao pausada.");
            File out = e.destination(root); String signature = e.sha256 + ":" + out.length() + ":" + out.lastModified();
            if (!RuntimeDataFiles.preserveExisting(e.path, out)
                    && (!out.isFile() || out.length() != e.size || (!signature.equals(prefs.getString(e.path, "")) && !hash(out).equals(e.sha256)))) {
                throw new DataUpdateFailure(DataUpdateFailure.Code.INTEGRITY, "Um arquivo não passou na conferência. Reabra a atualização para tentar novamente.", "Arquivo: " + e.path + "\nTamanho esperado: " + e.size + "\nTamanho instalado: " + out.length());
            }
            marks.putString(e.path, e.sha256 + ":" + out.length() + ":" + out.lastModified());
            p.update("Conferindo arquivos", e.path, ++check, plan.manifest.files.size(), check, plan.manifest.files.size()); }
        marks.apply();
        // Passing the list check is not enough; the required-data check must also pass before
        // success is recorded.
        if (!GameDataVerifier.hasRequiredGameData(c)) {
            throw new DataUpdateFailure(DataUpdateFailure.Code.INTEGRITY,
                    "Ainda faltam arquivos essenciais para abrir o jogo.",
                    "A lista foi instalada, mas a conferência dos arquivos essenciais não passou.");
        }
        // An empty pending list lets isReady succeed for this manifest.
        lastPlan = new Plan(plan.manifest, plan.remotePrefix, new ArrayList<>(), 0);
        DataIntegritySession.markVerified();
        verifiedAt = SystemClock.uptimeMillis();
    }

    /**
     * Streams the file in 64 KiB chunks and returns 64 lowercase hex characters; interruption
     * aborts, and non-IO errors such as a missing algorithm are wrapped in an IOException.
     */
    public static String hash(File f) throws IOException { try { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(f)) { byte[] b = new byte[65536]; int n; while ((n = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new IOException("Verificacao pausada."); d.update(b, 0, n); } } StringBuilder s = new StringBuilder(); for (byte x : d.digest()) s.append(String.format(Locale.US, "%02x", x & 0xff)); return s.toString(); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("Nao foi possivel conferir um arquivo do jogo.", e); } }
}
