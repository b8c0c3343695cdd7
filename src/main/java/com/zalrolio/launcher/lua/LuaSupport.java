/*
 * Prepares a Lua script folder under the app's first external media directory, seeds it with a
 * readme and an example script from bundled assets, and starts or stops a native Lua runtime over
 * the top-level .lua files found there. prepare builds the folder tree and returns its canonical
 * path. start calls prepare, gathers the scripts sorted by name, loads the two native libraries
 * once, and passes the root, the private data root, two log file paths and the script list to
 * nativeStart. The loaded flag is read and written only inside the synchronized start and stop, so
 * nativeStop is never called before the libraries are loaded.
 */
package com.zalrolio.launcher.lua;

import android.content.Context;

import com.zalrolio.launcher.storage.GameStorage;
import com.zalrolio.launcher.util.CityUpdateLog;
import com.zalrolio.online.SpcAssets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public final class LuaSupport {
    /**
     * Becomes true only after both libraries load; if the second load fails it stays false, and
     * the next start retries both.
     */
    private static boolean loaded;

    private LuaSupport() {
    }

    public static File prepare(Context context) throws IOException {
        File[] roots = context.getExternalMediaDirs();
        // Android can report a null entry when the media volume is not mounted, so both the empty
        // and the null case are rejected.
        if (roots.length == 0 || roots[0] == null) throw new IOException("Pasta de scripts Lua indisponível.");
        File root = new File(roots[0], "lua");
        directory(root);
        directory(new File(root, "lib"));
        directory(new File(root, "examples"));
        copyIfMissing(context, "LEIA_PRIMEIRO.txt", new File(root, "LEIA_PRIMEIRO.txt"));
        copyIfMissing(context, "examples/teste_spc.lua", new File(root, "examples/teste_spc.lua"));
        return root.getCanonicalFile();
    }

    private static void directory(File directory) throws IOException {
        // Checking isDirectory again after a failed mkdirs treats a folder created concurrently as
        // success.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Não foi possível preparar " + directory.getName());
        }
    }

    private static void copyIfMissing(Context context, String asset, File destination) throws IOException {
        // An existing file is never overwritten, so user edits to the readme or example survive
        // every prepare.
        if (destination.exists()) return;
        try (InputStream input = SpcAssets.open(context, "lua/" + asset);
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (IOException e) {
            // Removes the partial copy; otherwise the next call would see it as present and skip
            // it for good.
            destination.delete();
            throw e;
        }
    }

    public static synchronized void start(Context context) {
        try {
            File root = prepare(context);
            // Only files directly in the root count, so scripts under lib and examples are never
            // started on their own.
            File[] files = root.listFiles(file -> file.isFile() && file.getName().endsWith(".lua"));
            if (files == null) throw new IOException("Não foi possível listar os scripts Lua.");
            // Sorting by name gives a fixed start order, and it is case-sensitive: "B.lua" comes
            // before "a.lua".
            Arrays.sort(files, Comparator.comparing(File::getName));
            ArrayList<String> paths = new ArrayList<>();
            // root is already canonical, so a .lua link whose canonical path resolves outside the
            // folder fails this prefix test and is skipped.
            String safePrefix = root.getPath() + File.separator;
            for (File file : files) {
                String path = file.getCanonicalPath();
                if (path.startsWith(safePrefix)) paths.add(path);
            }
            if (paths.isEmpty()) {
                // With no scripts left, any scripts started earlier are stopped.
                if (loaded) nativeStop();
                CityUpdateLog.i("LUA", "Nenhum script .lua na pasta " + root);
                return;
            }
            if (!loaded) {
                System.loadLibrary("luajit-5.1");
                System.loadLibrary("citylua");
                loaded = true;
            }
            String nativeLogDirectory = GameStorage.nativeLogDirectory();
            String scriptLogDirectory = GameStorage.nativePrivateLogDirectory();
            // An empty log directory is passed as an empty string, not as a bare "lua.log"
            // relative path.
            int count = nativeStart(root.getPath(), GameStorage.dataRoot().getAbsolutePath(),
                    nativeLogDirectory.isEmpty() ? "" : nativeLogDirectory + "lua.log",
                    scriptLogDirectory.isEmpty() ? "" : scriptLogDirectory + "lua.log",
                    paths.toArray(new String[0]));
            CityUpdateLog.i("LUA", "Scripts iniciados=" + count + "; pasta=" + root);
            // Only a warning; every path is still handed to nativeStart, and count shows how many
            // actually started.
            if (paths.size() > 32) CityUpdateLog.w("LUA", "Limite de 32 scripts simultâneos atingido.");
        } catch (Exception | LinkageError e) {
            CityUpdateLog.w("LUA", "Não foi possível iniciar Lua. " + e.getMessage());
        }
    }

    public static synchronized void stop() {
        if (loaded) nativeStop();
    }

    private static native int nativeStart(String root, String dataRoot, String path, String privatePath, String[] scripts);

    private static native void nativeStop();
}
