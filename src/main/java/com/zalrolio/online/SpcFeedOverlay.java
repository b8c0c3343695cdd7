/*
 * Shows a short toast-like card over the activity's content view and plays a synthesized pop sound
 * alongside it. show() repairs mis-decoded text, chooses an error, success or neutral style from
 * keywords in the message, and replaces any card still on screen. A custom-drawn view renders a
 * countdown ring, an icon, a heading and the wrapped message. A 3.5 s animator shrinks the ring
 * and removes the card when it ends. The pop is synthesized and played on a shared single
 * background thread.
 */
package com.zalrolio.online;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class SpcFeedOverlay {
    private View textFeed;
    private ValueAnimator textFeedTimer;
    /**
     * Shared by every instance so pops play one at a time on one background thread.
     */
    private static final ExecutorService popAudio = Executors.newSingleThreadExecutor();
    /**
     * Set while a pop is queued or playing; a pop requested during that time is dropped, not
     * queued.
     */
    private static final AtomicBoolean popBusy = new AtomicBoolean();

    /**
     * Cancelling also runs the animator's end listener, which detaches the view from its parent
     * before both fields are cleared here.
     */
    void clear() {
        if (textFeedTimer != null) textFeedTimer.cancel();
        textFeedTimer = null;
        textFeed = null;
    }

    private static void playPop() {
        // Only the caller that flips the flag from false to true schedules audio, so rapid calls
        // never pile up tasks.
        if (!popBusy.compareAndSet(false, true)) return;
        popAudio.execute(() -> {
            AudioTrack track = null;
            try {
                // Short decaying chirp synthesized into a static buffer.
                final int rate = 22050;
                // 90 ms at 22050 Hz: 1984500 / 1000 truncates to 1984 samples.
                final int samples = 90 * rate / 1000;
                short[] pcm = new short[samples];
                double phase = 0;
                for (int index = 0; index < samples; index++) {
                    double t = index / (double) rate;
                    // Pitch glides from 1410 Hz at t = 0 down toward 360 Hz as the exponential
                    // term decays.
                    double tone = 1050 * Math.exp(-t * 65) + 360;
                    // Phase is accumulated instead of computed as tone * t, so the changing
                    // frequency does not cause jumps in the waveform.
                    phase += 2 * Math.PI * tone / rate;
                    // Linear attack over the first 1/1200 s (about 18 samples) avoids a click,
                    // then decays to about 0.003 of peak by 90 ms.
                    double envelope = Math.min(1, t * 1200) * Math.exp(-t * 65);
                    pcm[index] = (short) (Math.sin(phase) * envelope * 6500);
                }
                track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, samples * 2, AudioTrack.MODE_STATIC);
                // Bails out on a failed init or a short write; the finally block still releases
                // the track and clears the busy flag.
                if (track.getState() != AudioTrack.STATE_INITIALIZED || track.write(pcm, 0, samples) != samples) return;
                track.play();
                // Waits past the 90 ms clip so release() does not cut off playback.
                Thread.sleep(110);
            } catch (Exception ignored) {
            } finally {
                try { if (track != null) track.release(); } catch (Exception ignored) {}
                // Cleared in finally so that an exception cannot block every later pop.
                popBusy.set(false);
            }
        });
    }

    void show(SAMP activity, String message) {
        String fixed = message;
        // Repair UTF-8 text that was decoded as windows-1252.
        if (fixed.contains("Ã") || fixed.contains("Â")) {
            // Re-encoding gives back the original bytes (C3 A9 in that example), and decoding them
            // as UTF-8 restores "é".
            String repaired = new String(fixed.getBytes(Charset.forName("windows-1252")), StandardCharsets.UTF_8);
            // The repair is kept only if it decodes cleanly, so genuine text with these characters
            // is left untouched.
            if (!repaired.contains("\uFFFD")) {
                fixed = repaired;
            }
        }
        String display = fixed;
        String lower = display.toLowerCase(Locale.ROOT);
        // The error check runs first and wins: a message matching both keyword lists is styled as
        // an error.
        boolean error = lower.matches("(?s).*(erro|inválid|não foi possível|sem permissão|falhou|insuficiente|não possui|negado).*");
        boolean success = !error && lower.matches("(?s).*(sucesso|spawnado|concluído|realizado|ativado|desativado|salvo|entregue).*");
        int accent = Color.parseColor(error ? "#FF555B" : success ? "#40DF83" : "#42A5FF");
        String heading = error ? "Erro" : success ? "Sucesso" : "Informação";
        FrameLayout root = activity.findViewById(android.R.id.content);
        // Without a content frame there is nowhere to attach the card, so nothing is shown and no
        // sound plays.
        if (root == null) return;
        // A new message replaces the current card instead of stacking on top of it.
        if (textFeedTimer != null) textFeedTimer.cancel();
        if (textFeed != null) root.removeView(textFeed);

        float density = activity.getResources().getDisplayMetrics().density;
        View view = new View(activity) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float x = getWidth() / 2f, y = 24 * density, radius = 18 * density;
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f * density);
                paint.setColor(0x55777777);
                canvas.drawCircle(x, y, radius, paint);
                paint.setColor(accent); paint.setStrokeCap(Paint.Cap.ROUND);
                // The arc starts at 12 o'clock and sweeps 360 times the animator value stored in
                // the tag, so at 1750 ms it covers 180°. Before the first update there is no tag,
                // and a full ring is drawn.
                canvas.drawArc(x - radius, y - radius, x + radius, y + radius, -90,
                        360 * (getTag() instanceof Float ? (Float) getTag() : 1f), false, paint);
                paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(23 * density);
                canvas.drawText(error ? "×" : success ? "✓" : "i", x, y + 8 * density, paint);
                paint.setColor(Color.WHITE); paint.setShadowLayer(2 * density, 0, density, Color.BLACK);
                paint.setTextSize(15 * density); canvas.drawText(heading, x, 58 * density, paint);
                paint.clearShadowLayer();
                TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                text.setColor(Color.WHITE); text.setTextSize(13 * density);
                text.setShadowLayer(2 * density, 0, density, Color.BLACK);
                // The message wraps inside a 12 dp margin on each side; the floor of 1 keeps
                // StaticLayout valid before layout gives the view a width.
                int width = Math.max(1, getWidth() - (int) (24 * density));
                StaticLayout layout = new StaticLayout(display, text, width,
                        Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                canvas.save(); canvas.translate((getWidth() - width) / 2f, 64 * density);
                layout.draw(canvas); canvas.restore();
            }
            @Override public boolean onTouchEvent(MotionEvent event) { return false; }
        };
        textFeed = view;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.min(root.getWidth() > 0 ? root.getWidth() : activity.getResources().getDisplayMetrics().widthPixels,
                        (int) (420 * density)), (int) (132 * density), Gravity.CENTER);
        root.addView(view, params);
        view.setScaleX(0.88f); view.setScaleY(0.88f);
        // Shifts the card 19% of the root height below center. The posted retry repeats this after
        // layout in case the height was still 0, and skips it if a newer card has replaced this
        // one.
        view.setTranslationY(root.getHeight() * 0.19f);
        root.post(() -> { if (textFeed == view) view.setTranslationY(root.getHeight() * 0.19f); });
        // Together with onTouchEvent returning false, this lets touches pass through the card to
        // the content underneath.
        view.setClickable(false); view.setFocusable(false);

        // Runs from 1 to 0, which both drives the ring and sets the card's 3.5 s lifetime.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f); textFeedTimer = animator;
        animator.setDuration(3500); animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> { view.setTag(animation.getAnimatedValue()); view.invalidate(); });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                root.removeView(view);
                // This view is always removed, but the fields are cleared only if no newer card
                // has replaced it since.
                if (textFeed == view) { textFeed = null; textFeedTimer = null; }
            }
        });
        animator.start(); playPop();
    }
}
