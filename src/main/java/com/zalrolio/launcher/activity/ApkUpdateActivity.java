/*
 * Downloads a launcher update APK from a URL passed in the starting intent, shows progress in the
 * layout and in an ongoing notification, then hands the file to the system package installer.
 * onCreate stops early if the requested version equals the installed versionName. It goes straight
 * to installUpdate if the update file is already on disk. Only otherwise does it create the
 * channel and notification manager and start the download. The download listener feeds the views
 * and the notification, and on completion calls installUpdate, which refuses any APK whose package
 * or certificates differ from the running app.
 */
package com.zalrolio.launcher.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zalrolio.launcher.util.Util;
import com.zalrolio.online.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class ApkUpdateActivity extends AppCompatActivity {

    private static final String CHANNEL_ID = "launcher_update_channel";
    /**
     * Used as a String.format pattern in three places; each version maps to its own file name in
     * the updates folder.
     */
    private static final String APK_FILENAME = "launcher_update_%s.apk";
    /**
     * The progress notification uses this ID and the completion notification uses ID + 1, so
     * cancelling this one in onDestroy leaves the completion notice shown.
     */
    private static final int NOTIFICATION_ID = 3;
    private static final int PERMISSION_REQUEST_CODE = 1003;

    /**
     * Guards startDownload against starting a second task and tells onDestroy whether there is a
     * running download to pause; the error and completed callbacks clear it.
     */
    private boolean isDownloadInProgress = false;
    /**
     * Static, so it is shared by every instance: while a toast is pending or within 3 s of showing
     * one, further safeShowToast calls are dropped. onDestroy clears it, as it drops the reset.
     */
    private static boolean isToastShown = false;

    private String updateUrl;
    private String newVersion;

    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Bound to the main looper; all view changes, toasts and the delayed finish go through it.
     */
    private Handler mainHandler;

    RoundCornerProgressBar progressbar;
    File folder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first, because safeShowToast and installUpdate below both post to it.
        mainHandler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("update_url") || !intent.hasExtra("new_version")) {
            safeShowToast("Erro: dados de atualização não recebidos");
            finish();
            return;
        }

        updateUrl = intent.getStringExtra("update_url");
        newVersion = intent.getStringExtra("new_version");

        // A matching versionName ends the activity without downloading; any exception in the check
        // counts as not installed.
        if (isVersionAlreadyInstalled(newVersion)) {
            safeShowToast("Esta versão do launcher já está instalada");
            finish();
            return;
        }

        // This path returns before the notification manager and builder are set, so the
        // notification calls inside installUpdate are skipped.
        if (isApkAlreadyDownloaded(newVersion)) {
            safeShowToast("A atualização já foi baixada, iniciando a instalação...");
            installUpdate(newVersion);
            return;
        }

        // Must run before initializeUI, since showStartNotification calls the manager without a
        // null check.
        createNotificationChannel();
        notificationManager = NotificationManagerCompat.from(this);

        initializeUI();
    }

    private void initializeUI() {
        setContentView(R.layout.activity_apkupdate);
        progressbar = findViewById(R.id.progress_bar);

        // FileDownloader is set up with this context before createDownloadTask calls getImpl.
        FileDownloader.setup(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showStartNotification();
        startDownload();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Atualização do launcher",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Notificações de download de atualizações do launcher");

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void showStartNotification() {
        Intent intent = new Intent(this, ApkUpdateActivity.class);
        // Tapping the progress notification brings back this running activity, with its download.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Atualização do launcher")
                .setContentText("Preparando o download...")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true);

        // With notifications turned off the builder is still kept, so later updates simply skip
        // posting.
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Reuses the builder from showStartNotification and reposts under the same ID, so the one
     * notification changes in place, and setOnlyAlertOnce keeps those reposts quiet; does nothing
     * before that builder exists.
     */
    private void updateNotification(String title, String text, int progress, int maxProgress, boolean indeterminate) {
        if (notificationBuilder == null) return;

        notificationBuilder.setContentTitle(title)
                .setContentText(text)
                .setProgress(maxProgress, progress, indeterminate);

        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private void showCompletionNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the completion notice opens MainActivity in a new, cleared task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Atualização concluída")
                .setContentText("Launcher atualizado com sucesso!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // The manager is not set up when an already downloaded APK is installed straight from onCreate
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID + 1, completionBuilder.build());
        }
    }

    public void startDownload() {
        // A second call while a task is active returns without doing anything.
        if (isDownloadInProgress) return;

        isDownloadInProgress = true;
        folder = getExternalFilesDir("updates");

        // getExternalFilesDir returns null when shared storage is unavailable; that, or a folder
        // mkdirs cannot create, ends the activity.
        if (folder == null || (!folder.exists() && !folder.mkdirs())) {
            safeShowToast("Não foi possível criar a pasta de download");
            finish();
            return;
        }

        updateNotification("Baixando atualização", "Iniciando download...", 0, 100, true);
        // newVersion only feeds the file name pattern, so the download lands at
        // folder/launcher_update_<version>.apk.
        createDownloadTask(updateUrl, folder.getPath(), newVersion).start();
    }

    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private BaseDownloadTask createDownloadTask(String url, String path, String version) {
        String fileName = String.format(APK_FILENAME, version.replace("build_", "").replace(".", "_"));

        // Asks for up to 100 progress callbacks and writes straight to the file that installUpdate
        // and isApkAlreadyDownloaded look for.
        return FileDownloader.getImpl().create(url)
                .setPath(path + "/" + fileName)
                .setCallbackProgressTimes(100)
                .setMinIntervalUpdateSpeed(100)
                .setListener(new FileDownloadSampleListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        updateNotification("Baixando atualização", "Preparando o download...", 0, 100, true);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // An unknown or zero total leaves the views and the notification
                        // unchanged, which also avoids dividing by zero.
                        if (totalBytes <= 0) return;

                        // Computed in long because 30,000,000 bytes times 100 is 3,000,000,000,
                        // past the int range; with 7,500,000 of 30,000,000 bytes the result is 25.
                        long progress = 100L * soFarBytes / totalBytes;

                        // The views are looked up on each post, and any view that is missing is
                        // skipped.
                        mainHandler.post(() -> {
                            RoundCornerProgressBar progressBar = findViewById(R.id.progress_bar);
                            TextView percentText = findViewById(R.id.loading_percent);
                            TextView loadingText = findViewById(R.id.loading_text);
                            if (loadingText != null) loadingText.setText("Baixando atualização do launcher...");
                            if (percentText != null) {
                                percentText.setText(Util.bytesIntoHumanReadable(soFarBytes) + " de " + Util.bytesIntoHumanReadable(totalBytes));
                            }
                            if (progressBar != null) progressBar.setProgress((int) progress);
                        });

                        String message = "Download: " + Util.bytesIntoHumanReadable(soFarBytes) + " / " + Util.bytesIntoHumanReadable(totalBytes);
                        updateNotification("Baixando atualização do launcher", message, (int) progress, 100, false);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Cleared before finish so onDestroy does not pause a task that has
                        // already failed.
                        isDownloadInProgress = false;
                        safeShowToast("Ocorreu um erro ao baixar a atualização");
                        updateNotification("Erro", "Erro no download", 0, 100, false);
                        finish();
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        updateNotification("Baixando atualização", "Conectado ao servidor", 0, 100, true);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Cleared first so that onDestroy, reached through the finish in
                        // installUpdate, does not pause the finished task.
                        isDownloadInProgress = false;

                        mainHandler.post(() -> {
                            TextView percentText = findViewById(R.id.loading_percent);
                            TextView loadingText = findViewById(R.id.loading_text);
                            if (loadingText != null) loadingText.setText("Instalando atualização do launcher...");
                            if (percentText != null) percentText.setText("Concluído");
                        });

                        updateNotification("Atualização do launcher", "Download concluído, instalando...", 100, 100, false);
                        // Both this call and the task path resolve to the same file, named after
                        // the version.
                        installUpdate(newVersion);
                    }
                });
    }

    public void installUpdate(String version) {
        // Resolves the same path createDownloadTask wrote to: launcher_update_<version>.apk under
        // the updates folder.
        String fileName = String.format(APK_FILENAME, version.replace("build_", "").replace(".", "_"));
        File file = new File(getExternalFilesDir("updates"), fileName);
        String fileNamePath = file.getAbsolutePath();

        mainHandler.post(() -> {
            TextView loadingText = findViewById(R.id.loading_text);
            if (loadingText != null) loadingText.setText("Instalando atualização do launcher...");
        });

        // A max of 0 with indeterminate set shows an unbounded bar, since install progress is not
        // reported.
        updateNotification("Instalação", "Instalando atualização do launcher...", 0, 0, true);

        if (file.exists()) {
            // An APK whose package name or certificates do not match is deleted, so
            // isApkAlreadyDownloaded will not offer it again.
            if (!hasSameSigner(file)) {
                file.delete();
                safeShowToast("O arquivo de atualização não é válido");
                finish();
                return;
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus .provider and has to match the FileProvider
            // declared for this app.
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            // The read grant lets the installer open the content URI without storage permission of
            // its own.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(fileUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(install);
                // The completion notice is posted as soon as the installer opens, before the user
                // confirms the install.
                showCompletionNotification();
                // The activity stays up one second after the installer starts, then finishes;
                // onDestroy drops any other pending posts.
                mainHandler.postDelayed(() -> finish(), 1000);
            } catch (Exception e) {
                safeShowToast("Não foi possível abrir a instalação do APK: " + e.getMessage());
                finish();
            }
        } else {
            safeShowToast("Arquivo APK não encontrado: " + fileNamePath);
            finish();
        }
    }

    /**
     * Returns true only when the archive parses as this app's package and its certificates match
     * the installed app; an unreadable archive or any exception gives false.
     */
    private boolean hasSameSigner(File apk) {
        PackageManager pm = getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (archive == null || archive.signingInfo == null || !getPackageName().equals(archive.packageName)) return false;
                // With several signers every signer must be known to the installed app; with one
                // signer its rotation history is checked and a single known certificate is enough.
                boolean multiple = archive.signingInfo.hasMultipleSigners();
                Signature[] signers = multiple ? archive.signingInfo.getApkContentsSigners() : archive.signingInfo.getSigningCertificateHistory();
                if (signers == null || signers.length == 0) return false;
                for (Signature signer : signers) {
                    boolean known = pm.hasSigningCertificate(getPackageName(), signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509);
                    if (multiple && !known) return false;
                    if (!multiple && known) return true;
                }
                // Reached only when no early return fired: true when all of several signers were
                // known, false when nothing in a single signer's history was.
                return multiple;
            }
            // Before Android P the whole signature sets are compared, so order does not matter but
            // both sets must be identical.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) return false;
            Signature[] installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return installed != null && new HashSet<>(Arrays.asList(installed)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null versionName makes equals throw, and that or any other failure counts as not
     * installed, so the update goes ahead.
     */
    private boolean isVersionAlreadyInstalled(String version) {
        try {
            return getCurrentVersion().equals(version);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isApkAlreadyDownloaded(String version) {
        // Only a file downloaded for this same version counts.
        String fileName = String.format(APK_FILENAME, version.replace("build_", "").replace(".", "_"));
        File file = new File(getExternalFilesDir("updates"), fileName);
        return file.exists();
    }

    private String getCurrentVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unfound package yields this string; a null versionName is passed through as null.
            return "unknown";
        }
    }

    private void safeShowToast(String message) {
        // The message is dropped, not queued, while another toast is pending or within its
        // 3-second window.
        if (isToastShown) return;

        isToastShown = true;
        mainHandler.post(() -> {
            try {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                // The flag resets 3 s after a toast shows, and at once if showing it throws.
                mainHandler.postDelayed(() -> isToastShown = false, 3000);
            } catch (Exception e) {
                isToastShown = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isDownloadInProgress) {
            // pauseAll pauses every FileDownloader task, not only the one this activity started.
            FileDownloader.getImpl().pauseAll();
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        if (mainHandler != null) {
            // A null token removes every pending post, including the delayed finish, queued
            // view updates and the toast flag's reset, so the flag is cleared here.
            mainHandler.removeCallbacksAndMessages(null);
            isToastShown = false;
        }
    }
}
