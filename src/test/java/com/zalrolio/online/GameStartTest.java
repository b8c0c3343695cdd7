/*
 * Runs the game activity under Robolectric and checks its start. The loading screen's status text
 * advances as the engine reports readiness and time passes, and the screen hides once a
 * character-slots message arrives. The music button and slider are also checked. Both tests drive
 * the activity through inherited helpers and read what reached the engine from Engine's recorded
 * events.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest extends GameRun {

    @Test
    public void loadingScreenRunsItsSequenceUntilTheCharacterScreen() {
        TextView status = game.findViewById(R.id.loadingStatusText);
        // The visibility checked is that of the loading background's parent, which is the whole
        // loading screen, not the background image alone.
        View screen = (View) game.findViewById(R.id.loadingBackground).getParent();
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertEquals("Carregando Recursos...", status.getText().toString());
        assertTrue(Engine.events.contains("initializeSAMP"));

        engineCalls("onGameReady");
        // Each stage needs both the engine callback and a wait before the next status text shows.
        later(3000);
        assertEquals("Conectando ao Servidor...", status.getText().toString());
        engineCalls("onNetworkReady");
        later(2500);
        assertEquals("Autenticando...", status.getText().toString());

        // A slots message with a token ends the loading, and the screen becomes INVISIBLE rather
        // than GONE.
        message("[SPC_CHAR]", "{\"type\":\"slots\",\"token\":4}");
        assertEquals(View.INVISIBLE, screen.getVisibility());
    }

    @Test
    public void musicPlaysAndPausesAndTheSliderSetsTheVolumeUntilHidden() {
        // Gives every media source a 2000 ms duration so the shadow player can prepare and start
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ImageButton play = game.findViewById(R.id.btnPlayPause);
        play.performClick();
        // Lets the asynchronous start finish before the button's description is read.
        idle();
        assertEquals("Pausar música", play.getContentDescription());
        play.performClick();
        assertEquals("Reproduzir música", play.getContentDescription());

        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        SeekBar volume = game.findViewById(R.id.musicSeekbar);
        // Calls the slider's listener directly with progress 1 and fromUser true, as a drag would,
        // and expects the music stream volume to equal that progress.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 1, true);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Hiding the loading screen restores the music volume that was set before the slider
        // moved.
        message("[SPC_CHAR]", "{\"type\":\"slots\",\"token\":4}");
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
