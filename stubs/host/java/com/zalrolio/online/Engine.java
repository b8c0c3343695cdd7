/*
 * Stand-in for the game engine's native side in this host (the engine itself is not rebuilt): the
 * Robolectric shadows below answer the native methods of the project's classes. They record what
 * the Java side sends (commands, dialog answers, chat lines, the open/close of modal UI and the
 * other calls, in `events`) and answer what it waits for (the transition cover's ticket, status and
 * reveal, HUD visibility, the engine's radial menu, inventory and RG pages, item pictures, camera
 * frame state, radar values and the live game surface). Registered in src/test/resources/robolectric.properties;
 * a run or test calls reset() first, since Robolectric does not reset custom shadows.
 */
package com.zalrolio.online;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

public final class Engine {
    /** nativeSendCommand lines. */
    public static final List<String> commands = new ArrayList<>();
    /** Dialog answers as "id button item text". */
    public static final List<String> dialogs = new ArrayList<>();
    /** Chat lines the player submitted. */
    public static final List<String> chat = new ArrayList<>();
    /** nativeSetOpen values: true while a panel holds the game's input. */
    public static final List<Boolean> modal = new ArrayList<>();
    /** Every other call, as "name args". */
    public static final List<String> events = new ArrayList<>();
    /** Answers: whether a command is accepted, the cover's status (1 ready, 0 waiting, -1 failed). */
    public static boolean accept;
    public static int coverStatus;
    public static boolean hudVisible;
    public static int cameraState;
    private static long ticket;
    private static int shot;

    private Engine() {}

    public static void reset() {
        commands.clear(); dialogs.clear(); chat.clear(); modal.clear(); events.clear();
        accept = true; coverStatus = 1; hudVisible = true; cameraState = 2; ticket = 0; shot = 0;
    }

    static { reset(); }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    @Implements(className = "com.zalrolio.online.SAMP")
    public static class Samp extends ShadowActivity {
        @Implementation protected void initializeSAMP() { events.add("initializeSAMP"); }
        @Implementation protected void onInputEnd(byte[] text) { chat.add(new String(text, StandardCharsets.UTF_8)); }
        @Implementation protected void sendDialogResponse(int id, int button, int item, byte[] input) {
            dialogs.add(id + " " + button + " " + item + " " + new String(input, StandardCharsets.UTF_8));
        }
        @Implementation protected void onEventBackPressed() { events.add("back"); }
        @Implementation protected void nativeSetKeyboardOffset(int offset) { events.add("keyboardOffset " + offset); }
        @Implementation protected void nativeUpdateKeyboardInput(String input) { events.add("keyboardInput " + input); }
    }

    @Implements(className = "com.zalrolio.online.SpcCharacterBridge")
    public static class Character {
        @Implementation protected void nativeBind() { events.add("bind"); }
        @Implementation protected static boolean nativeSendCommand(String command) { commands.add(command); return accept; }
        @Implementation protected static void nativeSetOpen(boolean open) { modal.add(open); }
        @Implementation protected static void nativeSetIdentity(int player, int flags, String city) { events.add("identity " + player + " " + flags + " " + city); }
        @Implementation protected static void nativeSetStaffAccess(boolean allowed) { events.add("staffAccess " + allowed); }
        @Implementation protected static void nativeSetUniform(int team, int rank, int skin, int free) { events.add("uniform " + team + " " + rank + " " + skin + " " + free); }
        @Implementation protected static void nativeSetAppearance(int player, int flags, int item, String name) { events.add("look " + player + " " + flags + " " + item + " " + name); }
        @Implementation protected static void nativeArrival(int generation) { events.add("arrival " + generation); }
    }

    @Implements(className = "com.zalrolio.online.SpcTransitionCover")
    public static class Cover extends ShadowViewGroup {
        @Implementation protected static long nativeBegin(boolean waitForNative, boolean enter) { return ++ticket; }
        @Implementation protected static int nativeStatus(long ticket) { return coverStatus; }
        @Implementation protected static boolean nativeReveal(long ticket) { return coverStatus == 1; }
        @Implementation protected static void nativeCancel() { events.add("coverCancel"); }
        @Implementation protected static void nativeReport(String phase) { events.add("report " + phase); }
    }

    @Implements(className = "com.zalrolio.online.SpcAnimacoesBridge")
    public static class Animations {
        @Implementation protected static boolean nativeHudVisible() { return hudVisible; }
    }

    @Implements(className = "com.zalrolio.online.SpcRadialBridge")
    public static class Radial {
        @Implementation protected static String nativePage(boolean help) {
            if (help) return page("Ajuda", "<textarea id=\"d\"></textarea><button onclick=\"RadialNative.help(d.value)\">Pedir ajuda</button>"
                    + "<p id=\"s\"></p><button onclick=\"RadialNative.returnToRadial()\">Voltar</button><script>RadialNative.requestHelpStatus();"
                    + "window.renderHelpStatus=function(o,f,n){s.textContent=o+' staff / '+f+' livres';};window.retryHelp=function(){};</script>");
            StringBuilder menu = new StringBuilder();
            for (String option : new String[]{"animacoes", "animacoes_jogador", "ajuda", "reportar", "inventario", "celular", "identidade", "tablet", "missoes"})
                menu.append("<button onclick=\"RadialNative.select('").append(option).append("')\">").append(option).append("</button>");
            return page("Menu", menu + "<button onclick=\"RadialNative.close()\">Fechar</button><script>window.closeRadial=function(){RadialNative.close();};</script>");
        }
    }

    @Implements(className = "com.zalrolio.online.SpcInventoryBridge")
    public static class Inventory {
        @Implementation protected static String nativePage() {
            return page("Mochila", "<pre id=\"s\"></pre><button onclick=\"InvNative.close()\">Fechar</button>"
                    + "<script>window.state=function(s,w,r){document.getElementById('s').textContent=JSON.stringify(s);};</script>");
        }

        /** An item's picture, 128x128 RGBA: a placeholder, one solid disc on a clear ground, in a colour of its own. */
        @Implementation protected static byte[] nativePixels(int item) {
            int color = android.graphics.Color.HSVToColor(new float[]{item * 137.5f % 360, 0.75f, 0.9f});
            byte[] rgba = new byte[128 * 128 * 4];
            for (int i = 0; i < 128 * 128; i++) {
                int x = i % 128 - 64, y = i / 128 - 64;
                if (x * x + y * y > 56 * 56) continue;
                rgba[i * 4] = (byte) (color >> 16);
                rgba[i * 4 + 1] = (byte) (color >> 8);
                rgba[i * 4 + 2] = (byte) color;
                rgba[i * 4 + 3] = (byte) 255;
            }
            return rgba;
        }
    }

    @Implements(className = "com.zalrolio.online.SpcRgBridge")
    public static class Rg {
        @Implementation protected static String nativePage() {
            return page("RG", "<pre id=\"d\"></pre><script>window.atualizarRG=function(d){document.getElementById('d').textContent=JSON.stringify(d);};</script>");
        }
    }

    /** Fly mode: its switch, the overlay's input and the exit request. */
    @Implements(className = "com.zalrolio.online.SpcFlyBridge")
    public static class Fly {
        @Implementation protected static void nativeEnabled(boolean enabled) { events.add("fly " + enabled); }
        @Implementation protected static void nativeInput(float forward, float strafe, float vertical, float yaw, float pitch, float speed, boolean paused) {
            events.add("flyInput " + forward + " " + strafe + " " + vertical + " " + yaw + " " + pitch + " " + speed + " " + paused);
        }
        @Implementation protected static void nativeExit() { events.add("flyExit"); }
    }

    /** The Grotti showroom scene: the vehicle shown, its turn and doors. */
    @Implements(className = "com.zalrolio.online.SpcGrottiBridge")
    public static class Grotti {
        @Implementation protected static void scene(int vehicle, int model, int first, int second) { events.add("scene " + vehicle + " " + model + " " + first + " " + second); }
        @Implementation protected static void move(int control, float speed) { events.add("rotate " + control + " " + speed); }
        @Implementation protected static void toggle(int control, int state) { events.add("door " + control + " " + state); }
    }

    /** The phone camera: state 2 ready, 3 once a shot (capture 1) is taken, back to ready at its end (-1). */
    @Implements(className = "com.zalrolio.online.SpcPhoneBridge")
    public static class Phone {
        @Implementation protected static int nativeFrame(int serial, int capture) {
            if (capture == 1) shot = serial;
            else if (capture == -1) shot = 0;
            return serial != 0 && serial == shot && cameraState >= 2 ? 3 : cameraState;
        }
        @Implementation protected static float[] nativeRadar() { return new float[]{0f, 0f, 0f}; }
        @Implementation protected static void nativePhone(boolean enabled) { events.add("phone " + enabled); }
    }

    /** The game surface the engine renders into: its holder has a live Surface of the view's size, so a copy of it can be taken. */
    @Implements(SurfaceView.class)
    public static class GameSurface extends ShadowSurfaceView {
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
            @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
        };
        @RealObject private SurfaceView view;
        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    }
}
