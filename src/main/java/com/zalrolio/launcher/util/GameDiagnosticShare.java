/*
 * Builds a plain-text diagnostic report off the UI thread and hands it to the system share sheet.
 * share disables the trigger view and runs prepare on a background thread, then posts finish back
 * to the UI thread with the report file, or with null if preparing failed. prepare clears out
 * day-old reports in a cache subdirectory and writes the CityUpdateLog snapshot into a fresh temp
 * file there. finish re-enables the trigger, then either shows an error toast or opens a chooser
 * with a FileProvider URI that carries read permission.
 */
package com.zalrolio.launcher.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalrolio.online.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public final class GameDiagnosticShare {
    private GameDiagnosticShare() {}

    public static void share(Activity activity, View trigger) {
        // Keeps a second report from starting while one is in progress; only finish re-enables it,
        // and not if the activity has gone away.
        trigger.setEnabled(false);
        Context appContext = activity.getApplicationContext();
        new Thread(() -> {
            File report;
            try {
                report = prepare(appContext);
            } catch (IOException | RuntimeException e) {
                Log.w("SPC Diagnostics", "Could not prepare report", e);
                // A null report makes finish show the error toast instead of sharing.
                activity.runOnUiThread(() -> finish(activity, trigger, null));
                return;
            }
            activity.runOnUiThread(() -> finish(activity, trigger, report));
        }, "spc-share-diagnostics").start();
    }

    private static File prepare(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "diagnostic-share");
        // The second isDirectory check catches a directory created concurrently after mkdirs
        // returned false.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Diagnostic cache unavailable");
        }
        // Anything last modified more than 86,400,000 ms before now is deleted; a failed delete is
        // ignored and retried on the next share.
        long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        File[] stale = directory.listFiles();
        if (stale != null) for (File item : stale)
            if (item.lastModified() < cutoff) item.delete();

        CityUpdateLog.initialize(context);
        // createTempFile inserts a unique middle part, so overlapping shares never overwrite each
        // other's file.
        File report = File.createTempFile("SPC-diagnostico-", ".txt", directory);
        try {
            Files.write(report.toPath(),
                    CityUpdateLog.gameDiagnosticSnapshot().getBytes(StandardCharsets.UTF_8));
            return report;
        } catch (IOException | RuntimeException e) {
            // A partly written report is removed before rethrowing, so the cache keeps no broken
            // files.
            report.delete();
            throw e;
        }
    }

    private static void finish(Activity activity, View trigger, File report) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        trigger.setEnabled(true);
        if (report == null) {
            Toast.makeText(activity, R.string.share_game_diagnostics_error, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".provider", report);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting ClipData lets the read grant reach whichever app is picked in the chooser.
            send.setClipData(ClipData.newRawUri("SPC diagnóstico", uri));
            activity.startActivity(Intent.createChooser(
                    send, activity.getString(R.string.share_game_diagnostics_title)));
        } catch (RuntimeException e) {
            Log.w("SPC Diagnostics", "Could not open share sheet", e);
            Toast.makeText(activity, R.string.share_game_diagnostics_error, Toast.LENGTH_SHORT).show();
        }
    }
}
