/*
 * Plays one locally chosen audio track plus up to three tracks announced by nearby sources, each
 * held in a Track that owns its MediaPlayer, timers and state flags. Local playback is reported to
 * the event consumer as playback JSON and announced through the command function as /spcmedia play
 * and stop commands. Nearby tracks follow remote envelopes that set gain and target position, and
 * they must keep arriving within three seconds or the track is removed. All timers and player
 * callbacks run on the main-thread Handler, while bundled files are read on a shared single-thread
 * decoder; suspend and resume save and restore the local key and position.
 */
package com.zalrolio.online;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class SpcMediaPlayer {
   /**
    * A key is either L plus one digit 0 to 8, which selects a bundled file, or A plus 1 to 16
    * alphanumerics, which is used as the id in the streaming URL.
    */
   private static final Pattern KEY = Pattern.compile("L[0-8]|A[a-zA-Z0-9]{1,16}");
   /**
    * Positions above one day (86,400,000 ms) are rejected as invalid.
    */
   private static final int MAX_MS = 24 * 60 * 60 * 1000;
   /**
    * A nearby track that gets no new envelope within this many milliseconds is removed by its
    * expire runnable.
    */
   private static final int EXPIRE_MS = 3000;
   private static final int MAX_NEARBY = 3;
   /**
    * Shared by every instance, so only one bundled file is decoded at a time.
    */
   private static final ExecutorService decoder = Executors.newSingleThreadExecutor();

   private final Context context;
   private final Consumer<JSONObject> event;
   private final Function<String, Boolean> command;
   private final Handler ui = new Handler(Looper.getMainLooper());
   /**
    * Keyed by the envelope's source number, 0 to 999, and never holds more than MAX_NEARBY
    * entries.
    */
   private final Map<Integer, Track> nearby = new HashMap<>();
   /**
    * The current local track, or null when nothing is playing; finish clears it only if it is
    * still this track.
    */
   private Track local;
   private boolean paired;
   /**
    * These defaults are restored by reset.
    */
   private int phoneVolume = 50, boxVolume = 58, attenuation = 100;
   private boolean suspended;
   /**
    * Set by suspend and cleared by stop, so a stop issued while suspended stops resume from
    * restarting playback.
    */
   private String resumeKey;
   private int resumeMs;

   SpcMediaPlayer(SAMP samp, Consumer<JSONObject> event,
                  Function<String, Boolean> command) {
      this.context = samp.getApplicationContext();
      this.event = event;
      this.command = command;
   }

   /**
    * Clamps to 0..100, for example 130 becomes 100 and -5 becomes 0.
    */
   private static int percent(int value) {
      return Math.max(0, Math.min(value, 100));
   }

   private static boolean valid(String key, int ms) {
      return key != null && KEY.matcher(key).matches() && ms >= 0 && ms <= MAX_MS;
   }

   void play(String key, int ms) {
      // Only A keys can be played locally, and nothing plays while suspended; the previous track
      // is closed first so its pending callbacks and timers stop.
      if (suspended || !valid(key, ms) || key.charAt(0) != 'A') return;
      if (local != null) local.close();
      local = new Track(-1, key, ms);
      local.report("loading");
      local.prepare();
   }

   void seek(int ms) {
      if (local != null && ms >= 0 && ms <= MAX_MS) local.seek(ms);
   }

   void stop() {
      resumeKey = null;
      if (local != null) local.finish("paused");
   }

   void volumes(int speaker, int subwoofer) {
      int nextSpeaker = percent(speaker), nextSub = percent(subwoofer);
      // An unchanged pair returns early, so no extra broadcast is scheduled.
      if (phoneVolume == nextSpeaker && boxVolume == nextSub) return;
      phoneVolume = nextSpeaker;
      boxVolume = nextSub;
      if (local != null) local.volume();
      // Schedules a debounced broadcast so the new volumes are also sent out in the play command.
      if (local != null) local.changed();
   }

   /**
    * Changes only the local output level; unlike volumes, it schedules no broadcast.
    */
   void route(boolean nextPaired, int nextAttenuation) {
      paired = nextPaired;
      attenuation = percent(nextAttenuation);
      if (local != null) local.volume();
   }

   void remote(JSONObject envelope) {
      if (suspended) return;
      // A missing field becomes -1, which the range checks below reject.
      int part = envelope.optInt("p", -1), gain = envelope.optInt("g", -1), ms = envelope.optInt("ms", -1);
      if (part < 0 || part >= 1000 || gain < 0 || gain > 100) return;
      Track track = nearby.get(part);
      // Gain 0 means the source has stopped, so its track is dropped.
      if (gain == 0) {
         if (track != null) track.remove();
         return;
      }
      String key = envelope.optString("k");
      if (!valid(key, ms)) return;
      long now = SystemClock.elapsedRealtime();
      // The existing track is replaced when the source switched keys, or when it has closed and
      // its retry delay has passed; a closed track inside that delay is kept, so the source is not
      // reloaded.
      if (track != null && (!track.key.equals(key) || track.closed && now >= track.retryAt)) {
         track.remove();
         track = null;
      }
      if (track == null) {
         // Once three sources are tracked, new ones are ignored until one is removed.
         if (nearby.size() >= MAX_NEARBY) return;
         track = new Track(part, key, ms);
         nearby.put(part, track);
         track.prepare();
      }
      track.target = ms;
      track.updated = now;
      track.gain = gain;
      // Each envelope pushes the expiry another EXPIRE_MS into the future.
      ui.removeCallbacks(track.expire);
      ui.postDelayed(track.expire, EXPIRE_MS);
      track.volume();
      // Resync a nearby track only when it has drifted noticeably and no seek happened recently
      if (track.started && !track.closed && !track.buffering && !track.seeking
              && now - track.lastSeek >= 2500 && Math.abs(ms - track.position()) > 900)
         track.seek(ms);
   }

   void suspend() {
      if (suspended) return;
      suspended = true;
      if (local != null) {
         resumeKey = local.key;
         // The position is read before finish, because finish closes the player.
         resumeMs = local.position();
         local.finish("paused");
      }
      clearNearby();
   }

   void resume() {
      if (!suspended) return;
      suspended = false;
      String key = resumeKey;
      resumeKey = null;
      // play checks the saved key again, and it is not suspended any more, so it starts from
      // resumeMs.
      if (key != null) play(key, resumeMs);
   }

   void reset() {
      // stop also clears resumeKey, so a later resume starts nothing.
      stop();
      clearNearby();
      paired = false;
      attenuation = 100;
      phoneVolume = 50;
      boxVolume = 58;
   }

   private void clearNearby() {
      for (Track track : nearby.values()) track.close();
      nearby.clear();
   }

   /**
    * A local track has source -1 (mine) and any other source is a nearby part number. ready is set
    * once the player has prepared, started once playback first begins, and closed is never
    * cleared.
    */
   private final class Track {
      final int source;
      final String key;
      final boolean mine;
      MediaPlayer player;
      Future<?> decoding;
      /**
       * These runnables are kept as fields so the same instance can be cancelled with
       * removeCallbacks.
       */
      final Runnable expire = this::remove;
      final Runnable timeout = () -> finish("error");
      final Runnable publish = Track.this::broadcast;
      final Runnable progress = this::tick;
      int gain;
      int target;
      int duration;
      long updated;
      long retryAt;
      long lastSeek;
      /**
       * -1 means no seek is queued.
       */
      int nextSeek = -1;
      boolean ready;
      boolean started;
      boolean seeking;
      boolean buffering;
      boolean closed;
      boolean sent;
      boolean changePending;

      Track(int source, String key, int ms) {
         this.source = source;
         this.key = key;
         mine = source < 0;
         target = ms;
         updated = SystemClock.elapsedRealtime();
      }

      void prepare() {
         // If start is not reached within 20 s, timeout finishes the track with error.
         ui.postDelayed(timeout, 20000);
         if (key.charAt(0) == 'A') {
            open(null);
            return;
         }
         // Bundled tracks are read fully into memory on the decoder thread, up to 8 MiB, and then
         // opened on the main thread; any failure posts timeout so the track fails at once.
         decoding = decoder.submit(() -> {
            try (InputStream in = SpcAssets.open(context, "spc_phone/track" + key.charAt(1) + ".mp3")) {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               byte[] data = new byte[16384];
               for (int n; (n = in.read(data)) != -1; ) {
                  // close cancels with interruption, so decoding stops at the next chunk.
                  if (Thread.currentThread().isInterrupted()) return;
                  if (out.size() + n > 8 * 1024 * 1024) throw new IOException("Track too large");
                  out.write(data, 0, n);
               }
               byte[] audio = out.toByteArray();
               ui.post(() -> open(audio));
            } catch (IOException | RuntimeException ex) {
               ui.post(timeout);
            }
         });
      }

      void open(byte[] audio) {
         // The decode may finish after the track was closed, so the result is dropped then.
         if (closed) return;
         try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setOnPreparedListener(mp -> prepared());
            player.setOnCompletionListener(mp -> finish("ended"));
            player.setOnErrorListener((mp, code, detail) -> {
               finish("error"); return true;
            });
            player.setOnSeekCompleteListener(mp -> seekComplete());
            player.setOnInfoListener((mp, code, detail) -> {
               // Buffering events before the first start are ignored, because the load timeout
               // already covers that phase.
               if (!closed && started) {
                  if (code == MediaPlayer.MEDIA_INFO_BUFFERING_START) buffer(true);
                  if (code == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffer(false);
               }
               return false;
            });
            // Decoded bytes are served from memory through Clip; A keys stream from the remote API
            // using the key without its first letter.
            if (audio != null) player.setDataSource(new Clip(audio));
            else player.setDataSource("https://api.audius.co/v1/tracks/"
                    + key.substring(1) + "/stream?app_name=YOUR_APP_NAME");
            player.prepareAsync();
         } catch (IOException | RuntimeException ex) {
            finish("error");
         }
      }

      void prepared() {
         if (closed) return;
         try {
            ready = true;
            duration = Math.max(0, player.getDuration());
            // For a nearby track, the time spent loading is added to the target, for example
            // 10,000 ms plus 1,200 ms of loading gives 11,200. If loading took EXPIRE_MS or
            // longer, the track is removed, and a target past the end finishes it as ended.
            if (!mine) {
               long elapsed = SystemClock.elapsedRealtime() - updated;
               if (elapsed >= EXPIRE_MS) { remove(); return; }
               target += (int) elapsed;
               if (duration > 0 && target >= duration) { finish("ended"); return; }
            }
            // When seeking, start runs later from seekComplete, because the track is not started
            // yet.
            if (target > 0) seek(target);
            else start();
         } catch (RuntimeException ex) {
            finish("error");
         }
      }

      void start() {
         if (closed) return;
         try {
            ui.removeCallbacks(timeout);
            started = true;
            volume();
            // volume can finish the track when setVolume fails, so this check stops start on a
            // released player.
            if (closed) return;
            player.start();
            if (mine) { tick(); broadcast(); }
         } catch (RuntimeException ex) {
            finish("error");
         }
      }

      void volume() {
         if (closed || !started) return;
         // A paired local track uses boxVolume times attenuation over 10000 (58 and 100 give
         // 0.58), an unpaired one uses phoneVolume times 0.0018 (50 gives 0.09), and a nearby
         // track uses gain over 100.
         float value = mine
                 ? (paired ? boxVolume * attenuation / 10000f : phoneVolume * 0.0018f)
                 : gain / 100f;
         try { player.setVolume(value, value); }
         catch (RuntimeException ex) { finish("error"); }
      }

      int position() {
         // Before start, while seeking or after close, this returns the requested target instead
         // of asking the player.
         if (!started || seeking || closed) return target;
         try { return Math.max(0, Math.min(MAX_MS, player.getCurrentPosition())); }
         catch (RuntimeException ex) { return target; }
      }

      void seek(int ms) {
         if (closed) return;
         // Clamps to the last millisecond, for example duration 180,000 and ms 200,000 give
         // 179,999.
         if (duration > 0) ms = Math.min(duration - 1, ms);
         target = ms;
         // Before prepare, only the target is stored; prepared seeks to it.
         if (!ready) return;
         // While a seek is running, only the latest request is kept and seekComplete issues it.
         if (seeking) { nextSeek = ms; return; }
         try {
            seeking = true;
            lastSeek = SystemClock.elapsedRealtime();
            player.seekTo(target, MediaPlayer.SEEK_CLOSEST_SYNC);
         } catch (RuntimeException ex) {
            finish("error");
         }
      }

      void seekComplete() {
         if (closed) return;
         seeking = false;
         int next = nextSeek;
         // A queued seek runs first, then the first start, and only later seeks announce a local
         // position change.
         if (next >= 0) { nextSeek = -1; seek(next); }
         else if (!started) start();
         else if (mine) changed();
      }

      void buffer(boolean waiting) {
         if (buffering == waiting) return;
         buffering = waiting;
         // The start of buffering re-arms the 20 s timeout and sends stop; the end cancels it and,
         // for a local track, broadcasts again at once.
         ui.removeCallbacks(timeout);
         if (waiting) {
            ui.postDelayed(timeout, 20000);
            silence();
         } else if (mine) broadcast();
      }

      void changed() {
         // changePending merges every change within 250 ms into one broadcast.
         if (!mine || closed || !started || buffering || changePending) return;
         changePending = true;
         ui.removeCallbacks(publish);
         ui.postDelayed(publish, 250);
      }

      void broadcast() {
         changePending = false;
         ui.removeCallbacks(publish);
         if (closed || !started || buffering) return;
         // Sends the key, the current position and both volumes, then repeats every 4 s while
         // playback continues.
         command.apply("/spcmedia play " + key + " " + position() + " "
                 + phoneVolume + " " + boxVolume);
         sent = true;
         ui.postDelayed(publish, 4000);
      }

      void silence() {
         changePending = false;
         ui.removeCallbacks(publish);
         // A stop goes out only when a play was sent since the last silence.
         if (!sent) return;
         sent = false;
         command.apply("/spcmedia stop");
      }

      void tick() {
         if (closed) return;
         // Only local tracks call tick, which reports progress every 750 ms until close removes
         // the callback.
         report(buffering ? "loading" : "playing");
         ui.postDelayed(progress, 750);
      }

      void report(String state) {
         try {
            event.accept(new JSONObject().put("op", "playback").put("k", key)
                    .put("state", state)
                    .put("ms", "ended".equals(state) ? duration : position())
                    .put("duration", duration));
         } catch (JSONException ignored) {}
      }

      void finish(String state) {
         if (closed) return;
         if (mine) {
            // Only the current local track reports and clears local.
            if (local != this) return;
            local = null;
            report(state);
         }
         close();
         if (!mine) {
            // A finished nearby track stays in the map while closed; remote can replace it after
            // 30 s following an error or 1.5 s otherwise, and expire removes it after EXPIRE_MS
            // unless a new envelope reschedules it.
            retryAt = SystemClock.elapsedRealtime()
                    + ("error".equals(state) ? 30000 : 1500);
            ui.postDelayed(expire, EXPIRE_MS);
         }
      }

      void remove() {
         // The map entry is removed only if it still points here, so an old track cannot evict its
         // replacement.
         if (nearby.get(source) == this) nearby.remove(source);
         close();
      }

      void close() {
         closed = true;
         ui.removeCallbacks(expire);
         ui.removeCallbacks(timeout);
         ui.removeCallbacks(progress);
         // silence sends stop if a play was announced, before the player is released.
         silence();
         if (decoding != null) { decoding.cancel(true); decoding = null; }
         if (player != null) { player.release(); player = null; }
      }
   }

   /**
    * Serves an in-memory audio buffer to MediaPlayer; after close drops the buffer, reads return
    * -1 and the size is 0.
    */
   private static final class Clip extends MediaDataSource {
      private volatile byte[] audio;
      Clip(byte[] audio) { this.audio = audio; }
      @Override public int readAt(long position, byte[] buffer, int off, int size) {
         byte[] current = audio;
         if (size == 0) return 0;
         if (current == null || position < 0 || position >= current.length) return -1;
         // For example, with 1,000 bytes, position 900 and size 4,096 this copies 100 bytes.
         int n = Math.min(size, current.length - (int) position);
         System.arraycopy(current, (int) position, buffer, off, n);
         return n;
      }
      @Override public long getSize() {
         byte[] current = audio;
         return current == null ? 0 : current.length;
      }
      @Override public void close() { audio = null; }
   }
}
