/*
 * Sends tagged diagnostic messages to logcat and appends them, with a timestamp, to a log file in
 * the app's private files directory and, when available, in its external files directory.
 * initialize must run first to set both directories. Every message is sanitized and bounded
 * through DiagnosticText. Each file rotates at 2 MiB into a single previous file. The status each
 * append returns feeds storageStatus, which the snapshot methods put in front of the log tails
 * they read back.
 */
package com.zalrolio.launcher.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CityUpdateLog {
    /**
     * Size in bytes, 2 MiB, at which append renames the active log to the previous-log file; the
     * check runs before writing, so a file can pass this by one line.
     */
    private static final long LIMIT = 2 * 1024 * 1024;
    /**
     * Stays null until initialize; while null, write still reaches logcat but append only returns
     * an error string.
     */
    private static File PRIVATE;
    /**
     * Null when getExternalFilesDir returns null or throws, and write then skips it entirely.
     */
    private static File EXTERNAL;
    /**
     * Result of the last append to each directory: empty after success, otherwise a bounded error
     * text that storageStatus shows instead of the available label.
     */
    private static String PRIVATE_ERROR = "";
    private static String EXTERNAL_ERROR = "";
    /**
     * Makes the session banner appear once per process even if initialize runs again.
     */
    private static boolean SESSION = false;
    private CityUpdateLog() {}
    public static synchronized void initialize(Context context) {
        PRIVATE = new File(context.getFilesDir(), "diagnostics");
        try {
            File base = context.getExternalFilesDir(null);
            EXTERNAL = base == null ? null : new File(base, "logs");
            if (EXTERNAL == null) EXTERNAL_ERROR = "Pasta externa indisponível.";
        } catch (RuntimeException error) {
            EXTERNAL = null;
            EXTERNAL_ERROR = DiagnosticText.bounded(error.toString(), 400);
        }
        if (!SESSION) {
            SESSION = true;
            i("SESSION", "Inicio de diagnostico; APK=Beta 1.0.0.0" +
                    "; versionCode=245" + "; Android=" + Build.VERSION.RELEASE +
                    "; SDK=" + Build.VERSION.SDK_INT + "; modelo=" + Build.MODEL);
        }
    }
    static String sanitize(String value) {
        return DiagnosticText.sanitize(value);
    }
    public static int d(String tag, String message) { return write(Log.DEBUG, tag, message, null); }
    public static int i(String tag, String message) { return write(Log.INFO, tag, message, null); }
    public static int w(String tag, String message) { return write(Log.WARN, tag, message, null); }
    public static int e(String tag, String message) { return write(Log.ERROR, tag, message, null); }
    public static int d(String tag, String message, Throwable error) { return write(Log.DEBUG, tag, message, error); }
    public static int i(String tag, String message, Throwable error) { return write(Log.INFO, tag, message, error); }
    public static int w(String tag, String message, Throwable error) { return write(Log.WARN, tag, message, error); }
    public static int e(String tag, String message, Throwable error) { return write(Log.ERROR, tag, message, error); }
    /**
     * Calls the diagnostic getters by name through reflection, so any object can be passed. A
     * missing getter, or one that throws, raises a ReflectiveOperationException and is skipped. A
     * Throwable result is logged with its stack trace.
     */
    public static void downloadError(String operation, Object downloadException) {
        e("DOWNLOAD", "Falha em " + operation);
        if (downloadException == null) return;
        for (String name : new String[] {
                "getResponseCode", "isConnectionError", "isServerError", "getConnectionException" }) {
            try {
                Object value = downloadException.getClass().getMethod(name).invoke(downloadException);
                if (value instanceof Throwable) e("DOWNLOAD", name, (Throwable) value);
                else e("DOWNLOAD", name + "=" + value);
            } catch (ReflectiveOperationException ignored) {
                // Métodos diagnósticos ausentes são ignorados.
            }
        }
    }
    /**
     * Shares the class lock with initialize and the snapshots, so lines from different threads
     * never interleave and rotation can't race an append.
     */
    private static synchronized int write(int priority, String tag, String message, Throwable error) {
        String value = message;
        if (error != null) {
            StringWriter writer = new StringWriter();
            error.printStackTrace(new PrintWriter(writer));
            value += "\n" + writer;
        }
        // Bounding after the stack trace is added also sanitizes it, so logcat and both files get
        // the same text, at most 65,536 chars plus an ellipsis.
        value = DiagnosticText.bounded(value, 65_536);
        int result = Log.println(priority, tag, value);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date()) +
                " | " + priority + " | " + tag + " | " + value + "\n";
        PRIVATE_ERROR = append(PRIVATE, line);
        if (EXTERNAL != null) EXTERNAL_ERROR = append(EXTERNAL, line);
        return result;
    }
    /**
     * Never throws: returns an empty string on success, or a bounded error text that write stores
     * as that directory's status.
     */
    private static String append(File directory, String line) {
        if (directory == null) return "Pasta de diagnóstico ainda não disponível.";
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Não foi possível criar a pasta de logs.");
            File current = new File(directory, "atualizador.log");
            // Keeps at most two files per directory: an existing previous file is deleted, then
            // the active one is renamed over it and a fresh one starts.
            if (current.length() >= LIMIT) {
                File previous = new File(directory, "atualizador-anterior.log");
                if (previous.exists() && !previous.delete()) throw new IOException("Falha ao rotacionar o log anterior.");
                if (!current.renameTo(previous)) throw new IOException("Falha ao rotacionar o log ativo.");
            }
            try (FileOutputStream output = new FileOutputStream(current, true)) {
                output.write(line.getBytes("UTF-8"));
            }
            return "";
        } catch (Exception error) {
            Log.w("CityUpdateLog", "Falha ao gravar diagnostico", error);
            return DiagnosticText.bounded(error.toString(), 400);
        }
    }
    public static synchronized String storageStatus() {
        return "Log interno: " + (PRIVATE == null ? "não iniciado" : PRIVATE_ERROR.isEmpty() ? "disponível" : PRIVATE_ERROR) +
                "\nLog em Android/data: " + (EXTERNAL == null ? "pasta indisponível" : EXTERNAL_ERROR.isEmpty() ? "disponível" : EXTERNAL_ERROR);
    }
    /**
     * Prefers the private active log and falls back to the external one, reading only the last 128
     * KiB: a 300 KiB file is read from offset 172 KiB, a 10 KiB file from 0.
     */
    public static synchronized String diagnosticSnapshot() {
        File selected = PRIVATE == null ? null : new File(PRIVATE, "atualizador.log");
        if (selected == null || !selected.isFile()) selected = EXTERNAL == null ? null : new File(EXTERNAL, "atualizador.log");
        if (selected == null || !selected.isFile()) return storageStatus();
        try (RandomAccessFile reader = new RandomAccessFile(selected, "r")) {
            byte[] bytes = new byte[(int) Math.min(reader.length(), 128 * 1024)];
            reader.seek(reader.length() - bytes.length);
            reader.readFully(bytes);
            return storageStatus() + "\n\n" + sanitize(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception error) {
            return storageStatus() + "\n" + DiagnosticText.bounded(error.toString(), 400);
        }
    }

    /**
     * Each tail takes the first non-empty candidate, private before external, and samp_log.txt is
     * looked for only in the external directory. The assembled report is sanitized again and
     * capped at 512 KiB chars.
     */
    public static synchronized String gameDiagnosticSnapshot() {
        StringBuilder output = new StringBuilder();
        output.append("São Paulo City — diagnóstico do jogo\n");
        output.append("APK: 245 (OFICIAL)\n");
        output.append("Android: ").append(Build.VERSION.RELEASE).append("\n");
        output.append("Processo atual do aplicativo: ").append(android.os.Process.is64Bit() ? "64 bits" : "32 bits").append("\n");
        output.append("Aparelho: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        output.append("\nHistórico nativo (inclui inicializações e pode conter versões anteriores):\n");
        output.append(DiagnosticFiles.tail(96 * 1024,
                PRIVATE == null ? null : new File(PRIVATE, "native_crash.log"),
                EXTERNAL == null ? null : new File(EXTERNAL, "native_crash.log")));
        output.append("\n\nRegistro anterior de falha nativa:\n");
        output.append(DiagnosticFiles.tail(96 * 1024,
                PRIVATE == null ? null : new File(PRIVATE, "native_crash-anterior.log"),
                EXTERNAL == null ? null : new File(EXTERNAL, "native_crash-anterior.log")));
        output.append("\n\nsamp_log.txt (trecho recente):\n");
        output.append(DiagnosticFiles.tail(96 * 1024,
                EXTERNAL == null ? null : new File(EXTERNAL, "samp_log.txt")));
        output.append("\n\nVoIP (svlog.txt):\n");
        output.append(DiagnosticFiles.tail(48 * 1024,
                PRIVATE == null ? null : new File(PRIVATE, "svlog.txt"),
                EXTERNAL == null ? null : new File(EXTERNAL, "svlog.txt")));
        output.append("\n\nAtualizador:\n");
        output.append(diagnosticSnapshot());
        return DiagnosticText.bounded(output.toString(), 512 * 1024);
    }
}
