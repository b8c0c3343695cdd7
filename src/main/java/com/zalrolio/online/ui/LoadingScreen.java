/*
 * Builds a full-screen overlay on top of the activity's content, hidden until show(). It shows a
 * status line, a banner and a small music player with a volume slider. The status text follows a
 * LoadingProgress object: startLoadingSequence, onNetworkReady and onGameReady feed it events on
 * the UI thread, and refreshProgress re-posts itself on the main handler after the delay that
 * object returns. Music goes through one MediaPlayer that is created lazily, prepared
 * asynchronously and released whenever the track, playlist or visibility changes. show() samples
 * the music-stream volume so hide() can restore it.
 */
package com.zalrolio.online.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrolio.online.R;

import java.io.File;

public class LoadingScreen {
    public static final String STATUS_CONNECTING   = "Conectando ao Servidor...";
    public static final String STATUS_AUTHENTICATING = "Autenticando...";
    public static final String STATUS_RESOURCES    = "Carregando Recursos...";

    private static final String DEFAULT_TRACK = "music/loading_bg.opus";

    private final Activity activity;
    private final LoadingBannerView banner;
    private View mainLayout;
    private TextView loadingStatusText, musicTitle;
    private ImageButton btnPlayPause, btnPrev, btnNext;
    private SeekBar musicSeekbar;

    private MediaPlayer mediaPlayer;
    private Handler handler;
    /**
     * Both flags must be true before playMusic does anything or the prepared listener starts
     * playback; show/hide and suspend/resume each flip one of them.
     */
    private boolean showing, inForeground = true;

    private String[] playlist = {DEFAULT_TRACK};
    private int currentTrackIndex = 0;
    /**
     * musicRequested is the user's wish and drives the play/pause icon, while musicPrepared marks
     * that the current player finished prepareAsync, which start and pause depend on.
     */
    private boolean musicRequested;
    private boolean musicPrepared;

    private AudioManager audioManager;
    private boolean volumeAdjusted;
    /**
     * Stays -1 until show() samples the volume, and hide() skips the restore while it is negative.
     */
    private int initialVolume = -1;

    private final LoadingProgress progress = new LoadingProgress();
    /**
     * One shared Runnable instance lets removeCallbacks cancel a pending tick by identity.
     */
    private final Runnable progressTick = this::refreshProgress;

    public LoadingScreen(Activity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        // Inflated without a parent and added with MATCH_PARENT params so it covers the
        // whole content area; INVISIBLE keeps it laid out while hidden.
        mainLayout = activity.getLayoutInflater().inflate(R.layout.loadingscreen, null);
        mainLayout.setVisibility(View.INVISIBLE);
        activity.addContentView(mainLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        loadingStatusText = mainLayout.findViewById(R.id.loadingStatusText);
        banner = mainLayout.findViewById(R.id.loadingBackground);
        musicTitle = mainLayout.findViewById(R.id.musicTitle);
        btnPlayPause = mainLayout.findViewById(R.id.btnPlayPause);
        btnPrev = mainLayout.findViewById(R.id.btnPrev);
        btnNext = mainLayout.findViewById(R.id.btnNext);
        musicSeekbar = mainLayout.findViewById(R.id.musicSeekbar);
        setupMusicControls();
    }

    private void setupMusicControls() {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (musicSeekbar != null && audioManager != null) {
            musicSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            musicSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } else if (musicSeekbar != null) {
            musicSeekbar.setMax(15);
            musicSeekbar.setProgress(10);
        }
        btnPlayPause.setOnClickListener(v -> { if (musicRequested) pauseMusic(); else playMusic(); });
        btnPrev.setOnClickListener(v -> changeTrack(-1));
        btnNext.setOnClickListener(v -> changeTrack(1));
        musicSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int volume, boolean fromUser) {
                // Only user drags (fromUser true) touch the system volume, so the setProgress in
                // show() never sets volumeAdjusted.
                if (fromUser && audioManager != null) { 
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0); 
                    volumeAdjusted = true;
                }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
    }

    public void startLoadingSequence() {
        activity.runOnUiThread(() -> {
            // Repeated calls are ignored while progress is active; the start time uses
            // uptimeMillis, the same clock refreshProgress passes to advance and delay.
            if (progress.active()) return;
            progress.start(SystemClock.uptimeMillis());
            refreshProgress();
        });
    }

    public void onGameReady() {
        activity.runOnUiThread(() -> { progress.gameReady(); refreshProgress(); });
    }

    public void onNetworkReady() {
        activity.runOnUiThread(() -> { progress.networkReady(); refreshProgress(); });
    }

    private void refreshProgress() {
        // Cancelling first means an event arriving between ticks never leaves two timers pending.
        handler.removeCallbacks(progressTick);
        if (!progress.active()) return;
        long now = SystemClock.uptimeMillis();
        progress.advance(now);
        int state = progress.state();
        if (state == LoadingProgress.CONNECTING) updateStatusUI(STATUS_CONNECTING);
        else if (state == LoadingProgress.AUTHENTICATING) updateStatusUI(STATUS_AUTHENTICATING);
        else updateStatusUI(STATUS_RESOURCES);
        long delay = progress.delay(now);
        // A negative delay ends the ticking until the next event calls this again.
        if (delay >= 0) handler.postDelayed(progressTick, delay);
    }

    public void skipToAuthenticating() {
        onNetworkReady();
    }

    private void updateStatusUI(String status) {
        if (activity == null) return;
        // runOnUiThread runs at once when already on the UI thread, so calls from refreshProgress
        // update the text synchronously.
        activity.runOnUiThread(() -> { if (loadingStatusText != null) loadingStatusText.setText(status); });
    }

    private void changeTrack(int step) {
        // With a single track the prev/next buttons do nothing.
        if (playlist.length < 2) return;
        // Adding playlist.length keeps the index non-negative when stepping back: with 3 tracks at
        // index 0, (0 - 1 + 3) % 3 = 2.
        currentTrackIndex = (currentTrackIndex + step + playlist.length) % playlist.length;
        // Releasing first forces playMusic to build a fresh player for the new index.
        releaseTrack();
        if (musicRequested) playMusic();
    }

    private void playMusic() {
        // Returns silently when hidden or backgrounded, leaving musicRequested and the icon
        // unchanged.
        if (!showing || !inForeground) return;
        musicRequested = true; updateMusicButton();
        try {
            if (mediaPlayer == null) {
                String track = playlist[currentTrackIndex];
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(true);
                // URI strings go through the Context; otherwise an existing file path is used, and
                // anything else is opened as an asset, whose descriptor try-with-resources closes
                // after setDataSource.
                if (track.startsWith("file://") || track.startsWith("android.resource://")) {
                    mediaPlayer.setDataSource(activity, Uri.parse(track));
                } else {
                    File f = new File(track);
                    if (f.exists()) mediaPlayer.setDataSource(f.getAbsolutePath());
                    else try (AssetFileDescriptor fd = activity.getAssets().openFd(track)) {
                        mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    }
                }
                mediaPlayer.setOnPreparedListener(mp -> {
                    // Comparing mp with the field ignores callbacks from a player already released
                    // and replaced; the flags are rechecked because the user may have paused or
                    // the screen hidden during preparation.
                    if (mp == mediaPlayer) { musicPrepared = true; if (musicRequested && showing && inForeground) mp.start(); }
                });
                // Returning true marks the error handled, and the screen falls back to the stopped
                // state.
                mediaPlayer.setOnErrorListener((mp, w, e) -> { if (mp == mediaPlayer) resetMusic(); return true; });
                mediaPlayer.prepareAsync();
            } else if (musicPrepared) mediaPlayer.start();
        } catch (Exception e) { resetMusic(); }
    }

    private void pauseMusic() {
        musicRequested = false;
        // Pausing an unprepared player is skipped; clearing musicRequested is enough to keep the
        // prepared listener from starting it.
        if (mediaPlayer != null && musicPrepared) mediaPlayer.pause();
        updateMusicButton();
    }

    public void stopMusic() { activity.runOnUiThread(this::resetMusic); }

    private void updateMusicButton() {
        btnPlayPause.setImageResource(musicRequested ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        btnPlayPause.setContentDescription(musicRequested ? "Pausar música" : "Reproduzir música");
    }

    private void releaseTrack() {
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        musicPrepared = false;
    }

    private void resetMusic() {
        musicRequested = false;
        releaseTrack();
        updateMusicButton();
    }

    public void suspend() {
        inForeground = false;
        banner.setActive(false);
        // The player is released rather than paused, so music stays off after resume until play is
        // pressed again.
        resetMusic();
    }

    public void resume() {
        inForeground = true;
        banner.setActive(showing);
    }

    public void updateStatus(String status) {
        if (activity == null) return;
        activity.runOnUiThread(() -> { if (loadingStatusText != null) loadingStatusText.setText(status); });
    }

    public void setMusicTitle(String title) {
        if (activity == null) return;
        activity.runOnUiThread(() -> { if (musicTitle != null) musicTitle.setText(title); });
    }

    public void setPlaylist(String[] tracks, String title) {
        activity.runOnUiThread(() -> {
            // A null or empty array falls back to the default track; cloning keeps later changes
            // to the caller's array out of the playlist.
            playlist = (tracks != null && tracks.length > 0) ? tracks.clone() : new String[]{DEFAULT_TRACK};
            currentTrackIndex = 0;
            if (title != null) setMusicTitle(title);
            releaseTrack();
            if (musicRequested) playMusic();
        });
    }

    public void hide() {
        progress.stop();
        handler.removeCallbacks(progressTick);
        showing = false;
        banner.setActive(false);
        resetMusic();
        // Restores the volume sampled in show() only if the user actually moved the slider.
        if (volumeAdjusted && audioManager != null && initialVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
            volumeAdjusted = false;
        }
        mainLayout.setVisibility(View.INVISIBLE);
    }

    public void show() {
        // A second show() returns early, so initialVolume keeps the value from before the first
        // show.
        if (showing) return;
        showing = true;
        if (audioManager != null) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            musicSeekbar.setProgress(initialVolume);
        }
        mainLayout.setVisibility(View.VISIBLE);
        banner.setActive(inForeground);
        startLoadingSequence();
    }

    public View getView() { return mainLayout; }
}
