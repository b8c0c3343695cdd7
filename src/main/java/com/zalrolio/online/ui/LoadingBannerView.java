/*
 * Plays a looping, muted loading video from a raw resource into a transparent TextureView, but
 * only while it is active. Playback starts when it is activated and the surface is available,
 * whichever happens last. It stops and frees the player and surface when it is deactivated, when
 * the surface is destroyed or when the player reports an error.
 */
package com.zalrolio.online.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.zalrolio.online.R;

public final class LoadingBannerView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer player;
    private Surface surface;
    private boolean active;

    public LoadingBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * Activating before the surface exists does nothing here; onSurfaceTextureAvailable starts
     * playback later because the active flag stays set.
     */
    void setActive(boolean enabled) {
        active = enabled;
        if (enabled && isAvailable()) start(getSurfaceTexture());
        if (!enabled) release();
    }

    private void start(SurfaceTexture texture) {
        // The existing-player check prevents a second player when both the activation path and the
        // surface callback reach this method.
        if (!active || texture == null || player != null) return;
        // The descriptor is closed when the try block ends, after setDataSource has been given its
        // offset and length.
        try (AssetFileDescriptor asset =
                getResources().openRawResourceFd(R.raw.spc_loading_banner)) {
            surface = new Surface(texture);
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                    asset.getLength());
            player.setOnPreparedListener(prepared -> {
                // The identity check ignores a late prepare callback from a player that has since
                // been released, and the active check covers deactivation during preparation.
                if (player == prepared && active) {
                    prepared.setVideoScalingMode(
                            MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    prepared.setLooping(true);
                    prepared.setVolume(0.0f, 0.0f);
                    prepared.start();
                }
            });
            player.setOnErrorListener((broken, what, extra) -> {
                // Only the current player is released; returning true marks the error as handled.
                if (player == broken) release();
                Log.w("SPCLoading", "Loading video error " + what + "/" + extra);
                return true;
            });
            player.prepareAsync();
        } catch (Exception exception) {
            release();
            Log.w("SPCLoading", "Could not open the loading video", exception);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        start(texture);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells the view that the texture can be released now that the player and
        // surface are freed.
        release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
