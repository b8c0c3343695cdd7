/*
 * Turns touches into fly-camera input. A full-screen background view converts finger drags into
 * yaw and pitch deltas, a virtual stick sets forward and strafe, and hold buttons set climb or
 * descent. A toolbar toggles pause, cycles the speed and exits. Every change calls send(), which
 * pushes the complete current state to the Listener. Yaw and pitch are non-zero only for drag
 * moves. Motion event splitting lets one finger steer with the stick while another looks around.
 */
package com.zalrolio.online;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SpcFlyOverlay extends FrameLayout {
    /** Receives fly-camera input and exit requests. */
    public interface Listener {
        void input(float forward, float strafe, float vertical, float yawDelta,
                   float pitchDelta, float metersPerSecond, boolean paused);

        void exit();
    }

    private final Stick stick;
    private final LinearLayout toolbar;
    private final LinearLayout verticalButtons;
    private final Listener listener;
    /**
     * Cycled by speedIndex; index 0 must match the initial "30 m/s" label.
     */
    private final float[] speeds = {30f, 60f, 160f};
    private final TextView speedButton;
    private final TextView pauseButton;
    private final TextView eyeButton;
    private int speedIndex = 0;
    private boolean paused;
    private boolean controlsHidden;
    /**
     * forward and right come from the stick and stay within [-1, 1]. up and down are 0 or 1 each,
     * and vertical input is their difference, so holding both gives 0.
     */
    private float forward;
    private float right;
    private float up;
    private float down;
    /**
     * Last touch position in pixels on the look layer, used to compute per-move deltas.
     */
    private float lookX;
    private float lookY;

    public SpcFlyOverlay(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.TRANSPARENT);
        setMotionEventSplittingEnabled(true);

        // Added first so it sits beneath every control and only receives touches that no button or
        // stick takes.
        View look = new View(context);
        look.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lookX = event.getX();
                    lookY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float density = getResources().getDisplayMetrics().density;
                    // Deltas are converted to dp so the look speed is the same on any density: a
                    // 100 dp drag to the right sends a yaw of -0.5.
                    float dx = (event.getX() - lookX) / density;
                    float dy = (event.getY() - lookY) / density;
                    lookX = event.getX();
                    lookY = event.getY();
                    // Drag delta in dp, inverted and scaled into look input.
                    send(-dx * 0.005f, -dy * 0.005f);
                    return true;
                default:
                    // Returning true for every action keeps the rest of the gesture coming to this
                    // view.
                    return true;
            }
        });
        addView(look, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        stick = new Stick(context);
        LayoutParams stickParams = new LayoutParams(dp(164), dp(164), Gravity.BOTTOM | Gravity.LEFT);
        stickParams.leftMargin = dp(22);
        stickParams.bottomMargin = dp(24);
        addView(stick, stickParams);

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        pauseButton = button("PAUSAR");
        pauseButton.setOnClickListener(unused -> {
            paused = !paused;
            pauseButton.setText(paused ? "CONTINUAR" : "PAUSAR");
            // Sends zero axes together with the new paused flag right away.
            resetAxes();
        });
        speedButton = button("30 m/s");
        speedButton.setOnClickListener(unused -> {
            // Wraps around 30 → 60 → 160 → 30, and the send below reports the new speed at once.
            speedIndex = (speedIndex + 1) % speeds.length;
            speedButton.setText((int) speeds[speedIndex] + " m/s");
            send(0, 0);
        });
        TextView exit = button("SAIR");
        exit.setOnClickListener(unused -> {
            // Zeroes the movement before exit so native code is not left with a held axis.
            resetAxes();
            listener.exit();
        });
        toolbar.addView(pauseButton);
        toolbar.addView(speedButton);
        toolbar.addView(exit);
        LayoutParams toolbarParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        toolbarParams.topMargin = dp(12);
        addView(toolbar, toolbarParams);

        verticalButtons = new LinearLayout(context);
        verticalButtons.setOrientation(LinearLayout.VERTICAL);
        TextView upButton = button("SUBIR");
        TextView downButton = button("DESCER");
        upButton.setOnTouchListener((view, event) -> holdVertical(event, true));
        downButton.setOnTouchListener((view, event) -> holdVertical(event, false));
        verticalButtons.addView(upButton);
        verticalButtons.addView(downButton);
        LayoutParams verticalParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
        verticalParams.rightMargin = dp(24);
        verticalParams.bottomMargin = dp(26);
        addView(verticalButtons, verticalParams);

        eyeButton = button("OCULTAR");
        eyeButton.setOnClickListener(unused -> {
            controlsHidden = !controlsHidden;
            stick.setVisibility(controlsHidden ? GONE : VISIBLE);
            toolbar.setVisibility(controlsHidden ? GONE : VISIBLE);
            verticalButtons.setVisibility(controlsHidden ? GONE : VISIBLE);
            eyeButton.setText(controlsHidden ? "◉" : "OCULTAR");
            // A hidden stick or button can no longer receive the release that would zero it, so
            // all axes are cleared here.
            resetAxes();
        });
        LayoutParams eyeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        eyeParams.topMargin = dp(12);
        eyeParams.rightMargin = dp(12);
        // Added last so it stays on top and remains visible while the other controls are hidden.
        addView(eyeButton, eyeParams);
        // Pushes the initial state (no movement, 30 m/s, not paused) as soon as the overlay
        // exists.
        send(0, 0);
    }

    private int dp(float value) {
        // Rounds to whole pixels; for example, at density 2.75, dp(164) gives 451.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView button(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xA622262B);
        background.setCornerRadius(dp(8));
        background.setStroke(dp(1), 0x55FFFFFF);
        button.setBackground(background);
        button.setClickable(true);
        return button;
    }

    private boolean holdVertical(MotionEvent event, boolean rise) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Vertical buttons are all-or-nothing: pressing sets full input and releasing or
                // cancelling clears it.
                if (rise) up = 1; else down = 1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rise) up = 0; else down = 0;
                break;
            default:
                break;
        }
        send(0, 0);
        // Returning true keeps the button receiving events until the finger lifts; intermediate
        // moves resend the unchanged state.
        return true;
    }

    private void send(float yaw, float pitch) {
        listener.input(forward, right, up - down, yaw, pitch, speeds[speedIndex], paused);
    }

    private void resetAxes() {
        forward = right = up = down = 0;
        stick.center();
        send(0, 0);
    }

    /**
     * Unlike stop(), this also updates the pause label, because the overlay stays on screen.
     */
    public void pauseForBackground() {
        paused = true;
        pauseButton.setText("CONTINUAR");
        resetAxes();
    }

    public void stop() {
        paused = true;
        resetAxes();
    }

    private final class Stick extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Knob offset normalized to the unit disk, with x to the right and y downward.
         */
        private float x;
        private float y;

        Stick(Context context) {
            super(context);
            setContentDescription("Analogico do fly");
        }

        void center() {
            x = y = 0;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            float r = Math.min(centerX, centerY) - dp(4);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x4422262B);
            canvas.drawCircle(centerX, centerY, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0x88FFFFFF);
            canvas.drawCircle(centerX, centerY, r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xBBFFFFFF);
            // The knob travels at most 65% of the ring radius from the center.
            canvas.drawCircle(centerX + x * r * 0.65f, centerY + y * r * 0.65f, dp(25), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Lifting or cancelling the touch recenters the knob and stops horizontal movement;
            // vertical input is left unchanged.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                center();
                right = forward = 0;
                send(0, 0);
                return true;
            }
            // Full deflection is reached at 36% of the smaller side. The floor of 1 avoids
            // dividing by zero before layout.
            float radius = Math.max(1, Math.min(getWidth(), getHeight()) * 0.36f);
            x = (event.getX() - getWidth() / 2f) / radius;
            y = (event.getY() - getHeight() / 2f) / radius;
            float length = (float) Math.sqrt(x * x + y * y);
            // Clamps to the unit circle while keeping the direction: a touch at (200, -200) px
            // from the center becomes about (0.707, -0.707).
            if (length > 1) {
                x /= length;
                y /= length;
            }
            // Values within 0.06 of the center become 0 so a resting thumb does not drift. y is
            // negated so that pushing up moves forward.
            right = Math.abs(x) < 0.06f ? 0 : x;
            forward = Math.abs(y) < 0.06f ? 0 : -y;
            send(0, 0);
            invalidate();
            return true;
        }
    }
}
