/*
 * Downloads a game update archive from the URL passed in the launching intent, unpacks it into the
 * game cache folder, records the new version and finishes with RESULT_OK or RESULT_CANCELED.
 * Control runs from onCreate to initializeUI and startDownload, then through the FileDownloader
 * listener; its completed callback calls installUpdate, which extracts on a worker thread and
 * posts afterUpdate back to the main thread. Progress goes to the layout views, through posts on
 * mainHandler, and to one ongoing notification whose builder is reused across calls.
 * isDownloadInProgress blocks a second start and tells onDestroy whether to pause downloads.
 */
package com.zalrolio.launcher.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.util.Util;
import com.zalrolio.online.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateActivity extends AppCompatActivity {
    // Notification constants
    private static final String CHANNEL_ID = "game_update_channel";
    /**
     * The ongoing progress notification uses this id, and onDestroy cancels it; the completion
     * notification uses NOTIFICATION_ID + 1, so cancelling this id leaves it in place.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int PERMISSION_REQUEST_CODE = 1002;

    // Handler da thread principal e controle de exibição de toasts
    private Handler mainHandler;
    /**
     * Static, so one flag is shared by every instance of this activity. While it is true,
     * safeShowToast drops new messages. It is cleared 2 seconds after a toast is shown, at once if
     * showing fails, or in onDestroy.
     */
    private static boolean isToastShown = false;

    // Update information
    private String updateUrl;
    /**
     * Written as is into version.txt once extraction has succeeded.
     */
    private String newVersion;

    // Notification components
    private NotificationManagerCompat notificationManager;
    /**
     * Assigned in showStartNotification and changed in place by updateNotification. While it is
     * null, updateNotification does nothing.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Control variables
    private boolean isDownloadInProgress = false;

    // UI components and download folder
    RoundCornerProgressBar progressbar;
    /**
     * Set in startDownload from Api.GAME_CACHE_PATH; installUpdate builds the same path from the
     * constant instead of reading this field.
     */
    File folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Download callbacks and the extraction thread post all view work through this main-looper
        // handler, and onDestroy clears its queue.
        mainHandler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        // Both extras are required. If either is missing, no channel, notification or layout is
        // set up, and the activity ends with a toast and RESULT_CANCELED.
        if (intent != null && intent.hasExtra("update_url") && intent.hasExtra("new_version")) {
            updateUrl = intent.getStringExtra("update_url");
            newVersion = intent.getStringExtra("new_version");

            // The channel has to exist before showStartNotification posts on CHANNEL_ID.
            // notificationManager must be assigned before initializeUI, because
            // showStartNotification calls areNotificationsEnabled on it.
            createNotificationChannel();
            notificationManager = NotificationManagerCompat.from(this);
            initializeUI();
        } else {
            safeShowToast("Erro: dados de atualização não recebidos");
            returnToMainActivity();
        }
    }

    /**
     * Initializes the UI components and starts the download process
     */
    private void initializeUI() {
        setContentView(R.layout.activity_update);
        progressbar = findViewById(R.id.progress_bar);

        // Initializes the download library before createDownloadTask calls
        // FileDownloader.getImpl().
        FileDownloader.setup(this);
        // Keeps the screen on while this activity downloads and extracts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show initial notification before starting download
        showStartNotification();

        // Start download automatically after UI initialization
        startDownload();
    }

    private void createNotificationChannel() {
        CharSequence name = "Atualização do jogo";
        String description = "Notificações de download de atualizações do jogo";
        // Low importance posts the channel's notifications without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showStartNotification() {
        Intent notificationIntent = new Intent(this, UpdateActivity.class);
        // Tapping the ongoing notification opens this activity; SINGLE_TOP reuses an instance
        // already at the top instead of stacking a new one. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setProgress(0, 0, true) shows an indeterminate bar until the first real progress value
        // arrives. Ongoing keeps the user from swiping the notification away during the update.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Atualização do jogo")
                .setContentText("Preparando o download...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true) // Mantém a notificação fixa
                .setOnlyAlertOnce(true) // Alerta apenas na primeira exibição
                .setProgress(0, 0, true);

        // When notifications are disabled, nothing is posted, but the builder is still kept for
        // later updates, which repeat this check.
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Each call changes the shared builder and reposts it under NOTIFICATION_ID, replacing the
     * previous state. The parameter order is progress then max, while setProgress takes max first;
     * for example, updateNotification(t, c, 45, 100, false) shows 45 of 100.
     */
    private void updateNotification(String title, String content, int progress, int max, boolean indeterminate) {
        if (notificationBuilder == null) {
            return;
        }
        notificationBuilder
                .setContentTitle(title)
                .setContentText(content)
                .setProgress(max, progress, indeterminate);
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private void showCompletionNotification() {
        // Tapping the completion notification opens MainActivity in a new task and clears the
        // existing one. AutoCancel removes the notification on tap.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Atualização concluída")
                .setContentText("Jogo atualizado com sucesso!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID + 1, completionBuilder.build());
        }
    }

    private void returnToMainActivity() {
        // Used on every failure path: missing extras, unavailable storage, a folder that cannot be
        // created, a download error and an install error.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void returnToMainActivityWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Zero or negative byte counts, as reported before the size is known, show as "0 MB"; any
     * other value goes to Util.bytesIntoHumanReadable.
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0 MB";
        return Util.bytesIntoHumanReadable(bytes);
    }

    private void updateInstallProgress(final String title, final String fileName, final int percent, final long bytesLoaded, final long bytesTotal) {
        // Posted to the main looper because extraction calls this from a worker thread. Views are
        // looked up on each call and null-checked, so a layout without one of them only skips that
        // view.
        mainHandler.post(() -> {
            TextView loadingText = findViewById(R.id.loading_text);
            TextView loadingFile = findViewById(R.id.loading_file);
            TextView loadingPercent = findViewById(R.id.loading_percent);
            RoundCornerProgressBar progressBar = findViewById(R.id.progress_bar);

            if (loadingText != null) {
                loadingText.setText(title);
            }

            if (loadingFile != null) {
                String safeFile = (fileName == null || fileName.trim().isEmpty()) ? "preparando..." : fileName;
                // Clamps the shown percentage, for example 105 to 100 and -3 to 0.
                int safePercent = Math.max(0, Math.min(100, percent));
                loadingFile.setText("Baixando: " + safeFile + " (" + safePercent + "%)");
            }

            if (loadingPercent != null) {
                loadingPercent.setText(formatBytes(bytesLoaded) + " de " + formatBytes(bytesTotal));
            }

            if (progressBar != null) {
                int safePercent = Math.max(0, Math.min(100, percent));
                progressBar.setProgress(safePercent);
            }
        });
    }

    private void updateExtractionProgress(final String fileName, final int percent, final long bytesLoaded, final long bytesTotal) {
        // Extraction reuses the download views with a fixed title, so one progress bar covers both
        // phases.
        updateInstallProgress("Atualizando arquivos", fileName, percent, bytesLoaded, bytesTotal);
    }

    public void startDownload() {
        // Ignores a repeated call while a download runs; the listener's error and completed
        // callbacks clear the flag.
        if (isDownloadInProgress) {
            return;
        }
        isDownloadInProgress = true;
        // When Api reports no usable storage, the update ends with RESULT_CANCELED before any
        // download starts.
        if (!Api.isStorageAvailable()) {
            safeShowToast("Armazenamento externo indisponível");
            returnToMainActivity();
            return;
        }
        folder = new File(Api.GAME_CACHE_PATH);
        // mkdirs runs only when the folder is missing; if it fails, the update is cancelled.
        if (!folder.exists() && !folder.mkdirs()) {
            safeShowToast("Não foi possível criar a pasta de download");
            returnToMainActivity();
            return;
        }
        // Resets the views to 0% and "0 MB de 0 MB" through formatBytes.
        updateInstallProgress("Atualizando arquivos", "update.zip", 0, 0, 0);
        updateNotification("Baixando atualização", "Iniciando download...", 0, 100, true);
        createDownloadTask(updateUrl, folder.getPath()).start();
    }

    // Creates the download task that saves the update as update.zip in the given folder
    private BaseDownloadTask createDownloadTask(String url, String path) {
        // setPath takes the full file path, so the archive is saved as update.zip inside the cache
        // folder, the same path installUpdate reads. setCallbackProgressTimes limits how many
        // progress callbacks the library sends for the task.
        return FileDownloader.getImpl().create(url)
                .setPath(path + "/update.zip")
                .setCallbackProgressTimes(100)
                .setMinIntervalUpdateSpeed(100) // Minimum update interval for speed
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFar, int total) {
                        updateNotification("Baixando atualização", "Preparando o download...", 0, 100, true);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFar, int total) {
                        // The total is zero or negative when the server gives no length. Returning
                        // here avoids dividing by zero and leaves the indeterminate bar showing.
                        if (total <= 0) return;
                        // Multiplying by 100L keeps the product in long. For example, soFar =
                        // 30,000,000 times 100 would go past int range; with total = 60,000,000
                        // the result is 50.
                        int percent = (int) ((soFar * 100L) / total);
                        updateInstallProgress("Atualizando arquivos", "update.zip", percent, soFar, total);
                        updateNotification("Baixando atualização",
                                "Download: " + formatBytes(soFar) + " / " + formatBytes(total),
                                percent, 100, false);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Clearing the flag stops onDestroy from pausing downloads. The error
                        // notification stays ongoing until onDestroy cancels it.
                        isDownloadInProgress = false;
                        safeShowToast("Ocorreu um erro ao baixar a atualização");
                        updateNotification("Erro", "Erro no download", 0, 100, false);
                        returnToMainActivity();
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFar, int total) {
                        updateNotification("Baixando atualização", "Conectado ao servidor", 0, 100, true);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Cleared before installUpdate starts, so closing the activity during
                        // extraction does not call pauseAll.
                        isDownloadInProgress = false;
                        updateInstallProgress("Atualizando arquivos", "preparando arquivos", 0, 0, 0);
                        updateNotification("Atualização do jogo", "Download concluído, instalando...", 100, 100, false);
                        installUpdate();
                    }
                });
    }

    public void installUpdate() {
        // Must match the path given to setPath in createDownloadTask.
        final String zipPath = Api.GAME_CACHE_PATH + "/update.zip";
        final String updatePath = Api.GAME_CACHE_PATH;

        // Zip reading and file writes run on this named thread. Every result is posted back
        // through mainHandler before any activity method finishes it.
        new Thread(() -> {
            try {
                File zipFile = new File(zipPath);
                if (!zipFile.exists()) {
                    throw new Exception("Arquivo ZIP não encontrado: " + zipPath);
                }

                File updateDir = new File(updatePath);
                if (!updateDir.exists() && !updateDir.mkdirs()) {
                    throw new Exception("Não foi possível criar o diretório de destino: " + updatePath);
                }

                // Returns the summed declared sizes, used below for the final "X de X" display.
                long totalExtractedUncompressedSize = extractZipWithProgress(zipFile, updateDir);

                // Runs only after extraction succeeds. Errors here are caught inside
                // updateVersionFile, so a failed write still ends in the success path.
                updateVersionFile(updatePath);

                // If the archive cannot be deleted, that is only logged; the update still counts
                // as installed.
                if (zipFile.exists() && !zipFile.delete()) {
                    Log.w("UpdateActivity", "Não foi possível remover o update.zip após a extração");
                }

                mainHandler.post(() -> {
                    updateInstallProgress("Atualização concluída", "Download concluído", 100,
                            totalExtractedUncompressedSize, totalExtractedUncompressedSize);
                    updateNotification("Sucesso", "Atualização instalada", 100, 100, false);
                    afterUpdate();
                });

            } catch (Exception e) {
                // Any exception above, including a rejected entry path, ends with the message, an
                // error notification and RESULT_CANCELED. Files already extracted before the
                // failure stay on disk.
                mainHandler.post(() -> {
                    safeShowToast("Erro ao instalar a atualização: " + e.getMessage());
                    updateNotification("Erro", "Erro na instalação", 0, 100, false);
                    returnToMainActivity();
                });
            }
        }, "ZalrolioCacheUpdateExtraction").start();
    }

    //Extracts updateZipFile to targetDirectory with progress indication and returns total uncompressed size
    private long extractZipWithProgress(File updateZipFile, File targetDirectory) throws Exception {
        // The first pass sums declared sizes. Entries with size 0 or an unknown size (-1) add
        // nothing, so the percentage follows only the sizes the archive declares.
        long totalUncompressedBytes = 0;
        // Starting at -1 makes the first computed percentage, even 0, trigger an update.
        int lastPercent = -1;

        // The trailing separator stops a sibling folder whose name starts with the target's name
        // from passing the prefix check below.
        String targetParent = targetDirectory.getCanonicalPath() + File.separator;
        // Entries are collected so the second pass can iterate them after the total size is known.
        List<ZipEntry> entries = new ArrayList<>();

        try (ZipFile zip = new ZipFile(updateZipFile)) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                entries.add(entry);
                if (!entry.isDirectory() && entry.getSize() > 0) {
                    totalUncompressedBytes += entry.getSize();
                }
            }

            long writtenBytes = 0;
            for (ZipEntry entry : entries) {
                String entryName = entry.getName();
                File outputFile = new File(targetDirectory, entryName);
                String canonicalPath = outputFile.getCanonicalPath();

                // Rejects entries that would be written outside the target directory
                if (!canonicalPath.equals(targetDirectory.getCanonicalPath())
                        && !canonicalPath.startsWith(targetParent)) {
                    throw new IOException("Entrada ZIP inválida: " + entryName);
                }

                // Directory entries only create their folder and write nothing.
                if (entry.isDirectory()) {
                    if (!outputFile.exists() && !outputFile.mkdirs()) {
                        throw new IOException("Não foi possível criar: " + canonicalPath);
                    }
                    continue;
                }

                // Parent folders are created here for files whose directory entries are missing
                // from the archive or come after them.
                File parent = outputFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Não foi possível criar: " + parent.getAbsolutePath());
                }

                try (InputStream input = new BufferedInputStream(zip.getInputStream(entry));
                     OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        writtenBytes += read;

                        int percent = 0;
                        if (totalUncompressedBytes > 0) {
                            // Capped at 99, so 100 is only reported after every entry is written.
                            // For example, 40 MB written of 80 MB gives 50.
                            percent = (int) Math.min(99, (writtenBytes * 100L) / totalUncompressedBytes);
                        }
                        // writtenBytes only grows, so the percentage never goes down. Reporting
                        // only on a change limits the posts to at most 100 values rather than one
                        // per 64 KiB chunk; with a zero total, it stays at a single 0% update.
                        if (percent != lastPercent) {
                            // Backslashes become forward slashes only in the displayed name; the
                            // written path uses entryName unchanged.
                            String shortName = entryName.replace('\\', '/');
                            updateExtractionProgress(shortName, percent, writtenBytes, totalUncompressedBytes);
                            updateNotification("Extração", "Baixando: " + shortName, percent, 100, false);
                            lastPercent = percent;
                        }
                    }
                    output.flush();
                }
            }

            // The final 100% is reported here, after all entries are written and before the zip is
            // closed.
            updateExtractionProgress("concluindo arquivos", 100, totalUncompressedBytes, totalUncompressedBytes);
            updateNotification("Extração", "Arquivos extraídos", 100, 100, false);
        }

        return totalUncompressedBytes;
    }

    /**
     * Overwrites version.txt in the cache folder with newVersion. Any exception is printed and
     * swallowed, so the caller cannot tell whether the write failed.
     */
    private void updateVersionFile(String updatePath) {
        try {
            File versionFile = new File(updatePath, "version.txt");
            try (FileWriter writer = new FileWriter(versionFile)) {
                writer.write(newVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After queuing the toast, the activity finishes with RESULT_OK one second later. onDestroy
     * clears the handler queue, so if the activity is destroyed first, that delayed finish is
     * dropped.
     */
    public void afterUpdate() {
        showCompletionNotification();
        safeShowToast("Jogo atualizado com sucesso!");

        mainHandler.postDelayed(() -> {
            returnToMainActivityWithSuccess();
        }, 1000);
    }

    // Método seguro para mostrar toasts que previne duplicação
    private void safeShowToast(String message) {
        // A message arriving while the flag is set is dropped, not queued. For example, an install
        // error shown within 2 seconds of an earlier toast is lost.
        if (isToastShown) {
            // Toast já está sendo mostrado, ignorar esta chamada
            return;
        }

        // The flag is set before the post, so a second call made before the first toast appears is
        // also dropped.
        isToastShown = true;

        mainHandler.post(() -> {
            try {
                Toast.makeText(UpdateActivity.this, message, Toast.LENGTH_SHORT).show();
                // Clears the flag 2000 ms after showing; the catch below clears it at once if the
                // toast cannot be shown.
                mainHandler.postDelayed(() -> isToastShown = false, 2000);
            } catch (Exception e) {
                isToastShown = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses only while a download is running. pauseAll pauses every running FileDownloader
        // task, not only the one created here.
        if (isDownloadInProgress) {
            FileDownloader.getImpl().pauseAll();
        }
        if (notificationManager != null) {
            // Removes the ongoing progress notification; the completion notification under
            // NOTIFICATION_ID + 1 is left in place.
            notificationManager.cancel(NOTIFICATION_ID);
        }

        // Limpar handler
        if (mainHandler != null) {
            // Removing all callbacks also drops the delayed reset of isToastShown, so the static
            // flag is reset by hand here.
            mainHandler.removeCallbacksAndMessages(null);
            isToastShown = false;
        }
    }
}
