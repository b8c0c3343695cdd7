/*
 * Shows progress of the download run by DataDownloadService and finishes with RESULT_OK once the
 * service reports COMPLETE. The activity only sends the START action; it observes the service
 * between onStart and onStop and redraws from each Snapshot in render. startDownload records the
 * snapshot seen before the request, so render can skip the old state the service reports until it
 * actually begins. On ERROR, a details button opens a diagnostic report that can be copied or
 * saved through the system document picker, with pending text kept across recreation.
 */
package com.zalrolio.launcher.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.zalrolio.launcher.dataupdate.DataDownloadService;
import com.zalrolio.launcher.util.CityUpdateLog;
import com.zalrolio.launcher.util.DiagnosticText;
import com.zalrolio.online.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Interface visual do instalador dentro do dispositivo.
 */
public class InstallActivity extends AppCompatActivity {
    private AppCompatButton details;
    /**
     * Snapshot current when START was sent; render compares it by identity.
     */
    private DataDownloadService.Snapshot beforeStart;
    /**
     * Set by startDownload and cleared by the first render that is not the old pre-start snapshot.
     */
    private boolean waitingForStart;
    /**
     * Makes the finish sequence run once even if COMPLETE is delivered more than once.
     */
    private boolean completed;
    /**
     * Main-thread handler for the delayed finish and for posting export results back from the
     * worker thread; cleared in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held in a field so the same instance goes to both observe and removeObserver.
     */
    private final DataDownloadService.Listener listener = this::render;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised with the application context, before any report or export reads from
        // CityUpdateLog.
        CityUpdateLog.initialize(getApplicationContext());
        // Restores report text that was waiting on the document picker, since the activity may be
        // recreated while the picker is open.
        if (savedInstanceState != null) pendingExport = savedInstanceState.getString("pendingDiagnostic");
        setContentView(R.layout.activity_install);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        details = findViewById(R.id.data_download_details);
        details.setOnClickListener(v -> showDetails());
        DataDownloadService.Snapshot current = DataDownloadService.current();
        // A fresh launch starts a download unless one is already running. After recreation it
        // restarts only from IDLE or PAUSED, so an ERROR or COMPLETE state is shown rather than
        // retried automatically.
        if (!current.running() && (savedInstanceState == null
                || current.state == DataDownloadService.State.IDLE
                || current.state == DataDownloadService.State.PAUSED)) startDownload();
    }

    @Override protected void onStart() {
        super.onStart();
        DataDownloadService.observe(listener);
        // A paused download resumes whenever the screen becomes visible again, unless a START is
        // still waiting for its first update.
        if (!waitingForStart && DataDownloadService.current().state == DataDownloadService.State.PAUSED)
            startDownload();
        // Draws the current state at once instead of waiting for the next listener event.
        render(DataDownloadService.current());
    }

    @Override protected void onStop() {
        DataDownloadService.removeObserver(listener);
        super.onStop();
    }

    private void startDownload() {
        beforeStart = DataDownloadService.current();
        waitingForStart = true;
        // Details stay hidden until an ERROR snapshot shows them again.
        details.setVisibility(View.GONE);
        ((TextView)findViewById(R.id.loading_text)).setText("Preparando download");
        // Started as a foreground service, so the download can continue while this screen is not
        // visible.
        ContextCompat.startForegroundService(this, new Intent(this, DataDownloadService.class)
                .setAction("com.saopaulocity.data.START"));
    }

    private void render(DataDownloadService.Snapshot snapshot) {
        if (isFinishing() || isDestroyed()) return;
        // While waiting, receiving the very same snapshot object as before START means nothing new
        // was published, so the preparing text stays. Any new snapshot, or a running one, ends the
        // wait.
        if (waitingForStart && snapshot == beforeStart && !snapshot.running()) return;
        waitingForStart = false;
        // For example, current 30 of total 120 gives 25, a zero or negative total gives 0, and
        // values past total are clamped to 100. The file line shows name plus index/count when
        // count is positive, just the name otherwise, and nothing for an empty name.
        int percent = snapshot.total <= 0 ? 0
                : (int)Math.min(100, snapshot.current * 100d / snapshot.total);
        ((TextView)findViewById(R.id.loading_text)).setText(snapshot.stage);
        ((TextView)findViewById(R.id.loading_file)).setText(snapshot.file.isEmpty() ? ""
                : snapshot.file + (snapshot.count > 0
                ? " (" + snapshot.index + "/" + snapshot.count + ")" : ""));
        RoundCornerProgressBar progress = findViewById(R.id.progress_bar);
        progress.setProgress(percent);
        ((TextView)findViewById(R.id.loading_percent)).setText(percent + "%");
        TextView warning = findViewById(R.id.loading_warning_text);
        // The warning follows the state: the service's error text on ERROR, a resume hint on
        // PAUSED, and otherwise the do-not-close notice.
        if (snapshot.state == DataDownloadService.State.ERROR)
            warning.setText(snapshot.error);
        else if (snapshot.state == DataDownloadService.State.PAUSED)
            warning.setText("Download pausado. Reabra a atualização para retomar.");
        else warning.setText("Não feche nem saia do aplicativo durante o download.");
        details.setVisibility(snapshot.state == DataDownloadService.State.ERROR ? View.VISIBLE : View.GONE);
        // The result and the delayed finish happen once; the 650 ms delay keeps the full bar on
        // screen briefly before closing.
        if (snapshot.state == DataDownloadService.State.COMPLETE && !completed) {
            completed = true;
            setResult(RESULT_OK);
            handler.postDelayed(this::finish, 650);
        }
    }

    /**
     * Request code that onActivityResult matches to recognise the save-document result.
     */
    private static final int SAVE_DIAGNOSTIC = 112;
    /**
     * Report text waiting for the document picker; written out in onSaveInstanceState.
     */
    private String pendingExport;

    /**
     * Builds the report from the service's latest snapshot rather than the last rendered one, and
     * sanitizes the whole text.
     */
    private String errorReport() {
        DataDownloadService.Snapshot snapshot = DataDownloadService.current();
        return DiagnosticText.sanitize(
                "São Paulo City — diagnóstico do download\n"
                + "APK: 245\n"
                + "Pacote: " + getPackageName() + "\n"
                + snapshot.error + "\n\n"
                + snapshot.diagnostics + "\n\n"
                + CityUpdateLog.storageStatus());
    }

    private void showDetails() {
        String message = errorReport();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Detalhes do download")
                .setMessage(message)
                .setPositiveButton("Copiar erro", (d, which) -> {
                    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                    // Without a clipboard service, nothing is copied and no toast appears.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                "Diagnóstico São Paulo City", message));
                        Toast.makeText(this, "Erro copiado", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNeutralButton("Salvar log", (d, which) -> saveLog(message))
                .setNegativeButton("Fechar", null)
                .show();
        // The message view exists only after show, so it is made selectable afterwards.
        TextView body = dialog.findViewById(android.R.id.message);
        if (body != null) body.setTextIsSelectable(true);
    }

    private void saveLog(String message) {
        // The text is stored before the picker opens, so it is still there in onActivityResult
        // even after recreation.
        pendingExport = message;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TITLE, "SPC_atualizador_v245.txt");
        try {
            startActivityForResult(create, SAVE_DIAGNOSTIC);
        } catch (ActivityNotFoundException ignored) {
            // With no document picker available, the user is pointed to copying instead.
            Toast.makeText(this, "Não foi possível abrir o gerenciador. Use Copiar erro.", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other requests, cancellations and results with no destination URI are ignored.
        if (request != SAVE_DIAGNOSTIC || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri destination = data.getData();
        // Falls back to a newly built report if the stored text was lost.
        String message = pendingExport != null ? pendingExport : errorReport();
        // The application context's resolver is captured, so the worker thread does not use the
        // activity.
        ContentResolver resolver = getApplicationContext().getContentResolver();
        // Writing runs on a named background thread to keep file I/O off the main thread. The
        // recent log is appended, and the combined text is sanitized again.
        new Thread(() -> {
            String toast;
            try (OutputStream output = resolver.openOutputStream(destination, "w")) {
                // openOutputStream can return null; this is turned into an exception so both kinds
                // of failure share the catch path.
                if (output == null) throw new IOException("Destino indisponível");
                output.write(DiagnosticText.sanitize(
                        message + "\n\nRegistro recente:\n" + CityUpdateLog.diagnosticSnapshot())
                        .getBytes(StandardCharsets.UTF_8));
                toast = "Log salvo";
            } catch (Exception e) {
                CityUpdateLog.e("DIAGNOSTIC", "Falha ao exportar log", e);
                toast = "Não foi possível salvar. Use Copiar erro.";
            }
            String finalToast = toast;
            // The result toast is posted to the main thread and dropped if the activity is already
            // gone; onDestroy removes any post still queued.
            handler.post(() -> {
                if (!isFinishing() && !isDestroyed())
                    Toast.makeText(InstallActivity.this, finalToast, Toast.LENGTH_LONG).show();
            });
        }, "spc-diagnostic-export").start();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingDiagnostic", pendingExport);
    }

    /**
     * Back always cancels and closes, even mid-download; nothing here stops the service.
     */
    @Override public void onBackPressed() { setResult(RESULT_CANCELED); finish(); }
    @Override protected void onDestroy() {
        // Removes the observer again in case onStop did not run, and drops the pending finish and
        // any queued toast.
        DataDownloadService.removeObserver(listener); handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
