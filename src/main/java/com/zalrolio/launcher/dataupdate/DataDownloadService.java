/*
 * Runs the game data update in a foreground service: on com.saopaulocity.data.START it runs
 * DataUpdateManager.check and then install on a worker thread, and publishes every step as an
 * immutable Snapshot. current() always holds the latest one; observers get each on the main
 * thread. Stopping the service interrupts the worker, which ends PAUSED.
 */
package com.zalrolio.launcher.dataupdate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zalrolio.launcher.util.CityUpdateLog;
import com.zalrolio.online.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State is kept in static fields, so callers read current() and register observers without binding
 * to the service. The worker thread is the only writer apart from onStartCommand.
 */
public class DataDownloadService extends Service {
    public static final String ACTION_START = "com.saopaulocity.data.START";
    private static final String CHANNEL = "spc_data_download";
    /**
     * The same id is used by startForeground and by every progress notify, so progress updates
     * replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4107;

    /**
     * IDLE is only the initial value of current; a run always ends in COMPLETE, PAUSED or ERROR.
     */
    public enum State { IDLE, RUNNING, PAUSED, ERROR, COMPLETE }

    public interface Listener {
        void onSnapshot(Snapshot snapshot);
    }

    /** One published step; current and total are bytes while downloading, file counts otherwise. */
    public static final class Snapshot {
        public final State state;
        public final String stage;
        public final String file;
        public final int index;
        public final int count;
        public final long current;
        public final long total;
        /**
         * error is the short message for the player; diagnostics carries the exception detail and
         * its cause. Both are empty unless the state is ERROR.
         */
        public final String error;
        public final String diagnostics;

        Snapshot(State state, String stage, String file, int index, int count, long current, long total,
                 String error, String diagnostics) {
            this.state = state;
            // Null strings become "" so observers can use every text field without null checks.
            this.stage = stage == null ? "" : stage;
            this.file = file == null ? "" : file;
            this.index = index;
            this.count = count;
            this.current = current;
            this.total = total;
            this.error = error == null ? "" : error;
            this.diagnostics = diagnostics == null ? "" : diagnostics;
        }

        public boolean running() {
            return state == State.RUNNING;
        }
    }

    /**
     * Starts as an empty IDLE snapshot, so current() never returns null. It is volatile because
     * the worker writes it and the main thread reads it.
     */
    private static volatile Snapshot current = new Snapshot(State.IDLE, "", "", 0, 0, 0, 0, "", "");
    /**
     * Copy-on-write lets a listener call observe or removeObserver while snapshots are being
     * dispatched, without a ConcurrentModificationException.
     */
    private static final List<Listener> observers = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private Thread worker;

    public static Snapshot current() {
        return current;
    }

    /**
     * A listener that is already registered is not added again, so it gets each snapshot once.
     * Registering does not replay the current snapshot; only later publishes reach the listener.
     */
    public static void observe(Listener listener) {
        if (!observers.contains(listener)) observers.add(listener);
    }

    public static void removeObserver(Listener listener) {
        observers.remove(listener);
    }

    private void publish(Snapshot snapshot) {
        // current is updated before the post, so current() can already be newer than the snapshot
        // a listener is still receiving.
        current = snapshot;
        main.post(() -> {
            for (Listener listener : observers) listener.onSnapshot(snapshot);
        });
        if (snapshot.running()) {
            // For example, current 512 and total 2048 give 25. A total of 0 or less gives 0, and
            // Math.min caps the value at 100 if current overshoots total.
            int percent = snapshot.total <= 0 ? 0 : (int) Math.min(100, snapshot.current * 100 / snapshot.total);
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(snapshot.stage, percent));
        }
    }

    /**
     * setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private Notification notification(String text, int percent) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Atualizando os dados do jogo")
                .setContentText(text)
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Download dos dados", NotificationManager.IMPORTANCE_LOW));
        // This runs before any early return, so every start command puts the service in the
        // foreground, even one that is then ignored.
        startForeground(NOTIFICATION_ID, notification("Preparando download", 0));
        // A null intent, a different action or a worker that is still alive all return here, so a
        // second START never launches a second worker.
        if (intent == null || !ACTION_START.equals(intent.getAction()) || (worker != null && worker.isAlive())) {
            return START_NOT_STICKY;
        }
        // RUNNING is published before the thread starts, so current() reports the run at once.
        publish(new Snapshot(State.RUNNING, "Preparando download", "", 0, 0, 0, 0, "", ""));
        worker = new Thread(this::run, "spc-data-download");
        worker.start();
        return START_NOT_STICKY;
    }

    private void run() {
        // Maps the progress arguments onto a snapshot: label becomes stage, detail becomes file,
        // files/fileTotal become index/count and bytes/total become current/total.
        DataUpdateManager.Progress progress = (label, detail, bytes, total, files, fileTotal) -> publish(
                new Snapshot(State.RUNNING, label, detail, files, fileTotal, bytes, total, "", ""));
        Snapshot end;
        try {
            CityUpdateLog.initialize(getApplicationContext());
            DataUpdateManager.Plan plan = DataUpdateManager.check(getApplicationContext(), progress);
            DataUpdateManager.install(getApplicationContext(), plan, progress);
            // current 1 of total 1 makes the finished snapshot read as a full ratio.
            end = new Snapshot(State.COMPLETE, "Download concluído", "", 0, 0, 1, 1, "", "");
        } catch (Exception e) {
            // onDestroy interrupts the worker. Any exception raised while that flag is set ends
            // the run as PAUSED and is not logged as a failure.
            if (Thread.currentThread().isInterrupted()) {
                end = new Snapshot(State.PAUSED, "Download pausado", "", 0, 0, 0, 0, "", "");
            } else {
                CityUpdateLog.e("DATA", "Falha na atualização dos dados", e);
                String message = e.getMessage() == null ? "Falha na atualização dos dados." : e.getMessage();
                // DataUpdateFailure supplies its own detail; any other exception uses toString. A
                // cause, if there is one, is added on its own line.
                String detail = (e instanceof DataUpdateFailure ? ((DataUpdateFailure) e).detail : e.toString())
                        + (e.getCause() == null ? "" : "\nCausa: " + e.getCause());
                end = new Snapshot(State.ERROR, "Falha no download", "", 0, 0, 0, 0, message, detail);
            }
        }
        publish(end);
        // The final snapshot is not RUNNING, so publish posts no notification. Stopping is posted
        // to the main thread, and STOP_FOREGROUND_REMOVE drops the progress notification.
        main.post(() -> {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    @Override
    public void onDestroy() {
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the static current() and observe are the only interface.
        return null;
    }
}
