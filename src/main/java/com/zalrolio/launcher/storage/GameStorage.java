/*
 * Owns the game's private data tree under the app's internal files directory (runtime/data, then
 * SAMP and SAMP/modloader), creating each level with owner-only permissions and rejecting symbolic
 * links. initialize must run first: it stores the context that the no-argument accessors read,
 * builds the tree, and copies a few small legacy configuration files from external storage through
 * VerifiedFileMove. The native path accessors return folder paths ending in a separator. The
 * external modloader and both log accessors return an empty string when the context or folder is
 * unavailable, while dataRoot() throws instead.
 */
package com.zalrolio.launcher.storage;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import com.zalrolio.online.SpcAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class GameStorage {
    /**
     * Volatile so a context stored by initialize on one thread is seen by accessors on others;
     * null until initialize runs.
     */
    private static volatile Context application;
    /**
     * Guarded by the class lock through the synchronized installBoombox; set only after all five
     * model files are in place.
     */
    private static boolean speakerReady;

    private GameStorage() {
    }

    public static void initialize(Context context) {
        application = context.getApplicationContext();
        // Falls back to the given context whenever no application context is available.
        if (application == null) application = context;
        // Prepara a pasta privada e importa configurações antigas da pasta externa.
        dataRoot(application);
        importLegacyConfiguration(application);
    }

    private static void importLegacyConfiguration(Context context) {
        File external = context.getExternalFilesDir(null);
        // With no external files directory there is nothing to import.
        if (external == null || !external.isDirectory()) return;
        File privateRoot = GameStorage.dataRoot(context);
        for (String relative : new String[] {
                "SAMP/settings.ini", "SAMP/serv.ini", "NickName.ini", "gta_sa.set"
        }) {
            File source = new File(external, relative);
            File target = new File(privateRoot, relative);
            // The private copy wins when both exist; a missing source or one above 1 MiB
            // (1_048_576 bytes) is skipped.
            if (target.exists() || !source.isFile() || source.length() > 1_048_576L) continue;
            try {
                // Canonical check skips a source that resolves outside the external folder through
                // a link.
                if (!source.getCanonicalPath().startsWith(external.getCanonicalPath() + File.separator)) continue;
                // The expected hash is taken from the source itself, so move verifies the copy
                // against the source as read now; a false result leaves the source in place and is
                // ignored here.
                VerifiedFileMove.move(source, target, source.length(), VerifiedFileMove.hash(source), (copied, total) -> {
                });
            } catch (IOException e) {
                Log.w("PrivateData", "Configuracao anterior nao importada", e);
            }
        }
    }

    public static File dataRoot() {
        Context context = application;
        // The no-argument form needs initialize to have run first.
        if (context == null) throw new IllegalStateException("Armazenamento privado nao inicializado.");
        return dataRoot(context);
    }

    private static void ensurePrivateDirectory(File directory) throws IOException, ErrnoException {
        try {
            // lstat does not follow links, so a link standing where the folder should be is
            // rejected rather than followed.
            if (OsConstants.S_ISLNK(Os.lstat(directory.getAbsolutePath()).st_mode)) {
                throw new IOException("Link invalido na pasta privada.");
            }
        } catch (ErrnoException e) {
            // ENOENT means nothing exists yet, and the folder is created below.
            if (e.errno != OsConstants.ENOENT) throw e;
        }
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Nao foi possivel criar a pasta privada da data.");
        }
        // 0700 allows only the owner; it is applied on every call, including to folders that
        // already existed.
        Os.chmod(directory.getAbsolutePath(), 0700);
    }

    public static synchronized File dataRoot(Context context) {
        try {
            File files = context.getFilesDir().getCanonicalFile();
            File runtime = new File(files, "runtime");
            ensurePrivateDirectory(runtime);
            File directory = new File(runtime, "data");
            ensurePrivateDirectory(directory);
            // The canonical data folder must lie inside the canonical files directory.
            if (!directory.getCanonicalPath().startsWith(files.getPath() + File.separator)) {
                throw new IOException("Pasta privada invalida.");
            }
            File samp = new File(directory, "SAMP");
            ensurePrivateDirectory(samp);
            // Remove um link simbólico deixado no lugar da pasta modloader.
            File mods = new File(samp, "modloader");
            try {
                // Os.remove deletes the link itself, not its target, and the next step recreates a
                // real folder in its place.
                if (OsConstants.S_ISLNK(Os.lstat(mods.getAbsolutePath()).st_mode)) {
                    Os.remove(mods.getAbsolutePath());
                }
            } catch (ErrnoException e) {
                if (e.errno != OsConstants.ENOENT) throw e;
            }
            ensurePrivateDirectory(mods);
            return directory.getCanonicalFile();
        } catch (IOException | ErrnoException e) {
            // Wrapped unchecked, so every caller of dataRoot sees one exception type.
            throw new IllegalStateException("Nao foi possivel preparar o armazenamento privado do jogo.", e);
        }
    }

    public static String nativeModLoaderDirectory() {
        Context context = application;
        if (context == null) return "";
        File external = context.getExternalFilesDir(null);
        if (external == null) return "";
        File directory = new File(external, "SAMP/modloader");
        // Unlike the private tree, this external folder is created without link or permission
        // checks.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return "";
        return directory.getAbsolutePath() + File.separator;
    }

    private static synchronized void installBoombox(File sampRoot) {
        if (speakerReady) return;
        File modelDirectory = new File(sampRoot, "SAMP/spc_audio_assets/SPC_Boombox");
        String[] entries = {"spc_boombox.dff", "spc_boombox.txd", "spc_boombox.col", "boombox.ide", "Loader.txt"};
        File loader = new File(modelDirectory, "Loader.txt");
        try (ZipInputStream zip = new ZipInputStream(SpcAssets.open(application, "spc_boombox.zip"))) {
            if (!modelDirectory.isDirectory() && !modelDirectory.mkdirs() && !modelDirectory.isDirectory()) throw new IOException("JBL folder");
            // Loader.txt is deleted first and is the last entry written, so it only exists again
            // once the other four files are installed.
            if (loader.exists() && !loader.delete()) throw new IOException("JBL loader");
            byte[] buffer = new byte[32768];
            for (String expected : entries) {
                ZipEntry entry = zip.getNextEntry();
                // Entries must arrive in exactly this order with exactly these names; any entry
                // after the fifth is not read.
                if (entry == null || !expected.equals(entry.getName())) throw new IOException("JBL entry");
                // Each file is written under a .part name and then renamed, so a partial write
                // never carries the final name.
                File temporary = new File(modelDirectory, expected + ".part");
                try (OutputStream output = new FileOutputStream(temporary)) {
                    for (int read; (read = zip.read(buffer)) != -1; ) output.write(buffer, 0, read);
                }
                zip.closeEntry();
                if (!temporary.renameTo(new File(modelDirectory, expected))) {
                    throw new IOException("JBL install");
                }
            }
            speakerReady = true;
        } catch (IOException e) {
            // On failure speakerReady stays false, so a later call tries the whole install again.
            Log.e("SPC", "Falha ao instalar modelo da JBL", e);
        }
    }

    public static String nativeDataDirectory() {
        // Throws IllegalStateException before initialize, unlike the other native path accessors.
        return dataRoot().getAbsolutePath() + File.separator;
    }

    public static String nativeLogDirectory() {
        Context context = application;
        if (context == null) return "";
        File external = context.getExternalFilesDir(null);
        if (external == null) return "";
        File logs = new File(external, "logs");
        if (!logs.isDirectory() && !logs.mkdirs() && !logs.isDirectory()) return "";
        return logs.getAbsolutePath() + File.separator;
    }

    public static String nativePrivateLogDirectory() {
        Context context = application;
        if (context == null) return "";
        try {
            // Sits directly under the files directory, outside runtime/data, and is locked to
            // owner-only access like the data tree.
            File logs = new File(context.getFilesDir(), "diagnostics");
            ensurePrivateDirectory(logs);
            return logs.getCanonicalPath() + File.separator;
        } catch (IOException | ErrnoException e) {
            Log.w("PrivateData", "Diagnostico nativo privado indisponivel", e);
            return "";
        }
    }
}
