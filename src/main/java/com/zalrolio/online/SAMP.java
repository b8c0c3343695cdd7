/*
 * Hosts the game activity on top of GTASA and links native callbacks to Android UI. onCreate
 * builds a dialog manager, a character bridge, a custom keyboard and a loading screen, publishes
 * the static instance, then starts the native side. Dialog, keyboard and loading-screen requests
 * are moved onto the UI thread with runOnUiThread, while keyboard text goes back to native through
 * onInputEnd and nativeUpdateKeyboardInput. Lifecycle events are forwarded to the loading screen
 * and the character bridge, and back presses go to the keyboard first, then the bridge, then
 * native code.
 */
package com.zalrolio.online;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.launcher.auth.GoogleSession;
import com.zalrolio.launcher.lua.LuaSupport;
import com.zalrolio.launcher.ui.SpcDisplay;
import com.zalrolio.online.ui.CustomKeyboard;
import com.zalrolio.online.ui.LoadingScreen;
import com.zalrolio.online.ui.dialog.DialogManager;

public class SAMP extends GTASA implements CustomKeyboard.InputListener, HeightProvider.HeightListener {
    private static final String TAG = "SAMP";
    private CustomKeyboard mKeyboard;
    private SpcCharacterBridge mCharacters;
    private DialogManager mDialog;
    private HeightProvider mHeightProvider;
    private LoadingScreen mLoadingScreen;
    /**
     * Returned by getInstance; it is set in onCreate just before initializeSAMP, so it is null
     * before that, and nothing in this class resets it.
     */
    private static SAMP instance = null;

    public static SAMP getInstance() {
        return instance;
    }

    public String getGoogleAccountId() {
        return GoogleSession.getLegacyGoogleId();
    }

    /**
     * Only logs, so an edit-object request has no effect on the Java side; hideEditObject behaves
     * the same way.
     */
    public void showEditObject() {
        Log.d("SAMP_JNI_FIX", "showEditObject() called from native code. Doing nothing.");
    }

    public void hideEditObject() {
        Log.d("SAMP_JNI_FIX", "hideEditObject() called from native code. Doing nothing.");
    }

    /**
     * The layout change is posted to the UI thread, so the keyboard appears after this method has
     * returned.
     */
    private void showKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AXL", "showKeyboard()");
                mKeyboard.ShowInputLayout();
            }
        });
    }

    private void hideKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mKeyboard.HideInputLayout();
            }
        });
    }

    /**
     * Each byte array is decoded with the platform default charset. The caption and the raw info
     * bytes go to the character bridge first, and if it handles them no dialog is shown. Otherwise
     * the strings are built on the calling thread and only the show call runs on the UI thread.
     */
    public void showDialog(final int dialogId, final int style, byte[] caption, byte[] info, byte[] button1, byte[] button2) {
        final String captionStr = new String(caption);
        if (mCharacters != null && mCharacters.handle(captionStr, info)) {
            return;
        }
        final String text = new String(info);
        final String button1Str = new String(button1);
        final String button2Str = new String(button2);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.show(dialogId, style, captionStr, text, button1Str, button2Str);
            }
        });
    }

    @Override
    public void onHeightChanged(int newHeight, int width) {}

    private native void initializeSAMP();
    private native void onInputEnd(byte[] text);
    public native void sendDialogResponse(int dialogId, int button, int listItem, byte[] input);

    /**
     * Passes the text straight to native code; unlike OnInputEnd, it does not catch
     * UnsatisfiedLinkError.
     */
    public void updateKeyboardInput(String text){
        nativeUpdateKeyboardInput(text);
    }

    private void clearTab(){
    }

    private void setTab(int i, String text, int fontType, int align){
    }

    private void hideTab(){
    }

    private void showTab(){
    }

    @Override
    public void OnInputEnd(String s){
        // Encodes with the platform default charset. A missing native method is logged here, so
        // the error does not reach the keyboard that called this listener.
        byte[] data = s.getBytes();
        try{
            onInputEnd(data);
        }
        catch(UnsatisfiedLinkError e){
            Log.e("SAMP", e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "**** onCreate");
        super.onCreate(savedInstanceState);
        // Order matters: the helpers are created before initializeSAMP, so any native callback
        // made during initialization finds mDialog, mCharacters, mKeyboard and mLoadingScreen
        // already set.
        mDialog = new DialogManager(this);
        mCharacters = new SpcCharacterBridge(this);
        mKeyboard = new CustomKeyboard(this);

        // Inicializar tela de carregamento
        mLoadingScreen = new LoadingScreen(this);
        // showLoadingScreen posts to the UI thread, whereas updateLoadingStatus runs directly on
        // this thread.
        showLoadingScreen();
        updateLoadingStatus("Carregando Recursos...");

        instance = this;
        try {
            // A missing native library is only logged, and the activity carries on without native
            // initialization.
            initializeSAMP();
        } catch(UnsatisfiedLinkError e) {
            Log.e("SAMP", e.getMessage());
        }
        LuaSupport.start(this);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "**** onStart");
        super.onStart();
    }

    @Override
    public void onRestart() {
        Log.i(TAG, "**** onRestart");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "**** onResume");
        super.onResume();
        // Display settings are applied again on every resume. The helpers are null-checked because
        // onDestroy drops mLoadingScreen.
        SpcDisplay.apply(this);

        if (mLoadingScreen != null) {
            mLoadingScreen.resume();
        }
        if (mCharacters != null) {
            mCharacters.resume();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mCharacters != null) {
            // Only the request code reaches the bridge's phone; the permissions and grant results
            // are not passed on.
            mCharacters.phone.permissionResult(requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * The keyboard comes first: if it is open, the press only notifies native code. Next the
     * character bridge may consume the press. Otherwise the default behavior runs and native code
     * is notified afterwards.
     */
    @Override
    public void onBackPressed() {
        if (mKeyboard != null && mKeyboard.IsShowing()) {
            this.onEventBackPressed();
            return;
        }
        if (mCharacters != null && mCharacters.onBack()) {
            return;
        }
        super.onBackPressed();
        this.onEventBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors onBackPressed for KEYCODE_BACK. When neither the keyboard nor the bridge
        // consumes the key, native code is notified and the event still goes on to
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mKeyboard != null && mKeyboard.IsShowing()) {
                this.onEventBackPressed();
                return true;
            }
            if (mCharacters != null && mCharacters.onBack()) {
                return true;
            }
            this.onEventBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public native void onEventBackPressed();

    @Override
    public void onPause() {
        Log.i(TAG, "**** onPause");
        // The helpers are suspended before super.onPause, the reverse of onResume, which calls
        // super first.
        if (mLoadingScreen != null) {
            mLoadingScreen.suspend();
        }
        if (mCharacters != null) {
            mCharacters.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "**** onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "**** onDestroy");
        // The bridge is destroyed and the loading screen is hidden and dropped before
        // super.onDestroy; later loading-screen calls then do nothing.
        if (mCharacters != null) {
            mCharacters.destroy();
        }
        if (mLoadingScreen != null) {
            mLoadingScreen.hide();
            mLoadingScreen = null;
        }
        LuaSupport.stop();
        super.onDestroy();
    }

    /**
     * Package-private; loading ends by hiding the loading screen on the UI thread.
     */
    void finishCharacterLoading() {
        hideLoadingScreen();
    }

    private void showLoadingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingScreen != null) {
                    mLoadingScreen.show();
                }
            }
        });
    }

    /**
     * This and the loading-screen forwarders below run on the calling thread, unlike
     * showLoadingScreen and hideLoadingScreen, and do nothing once mLoadingScreen is null.
     */
    private void skipToAuthenticating() {
        if (mLoadingScreen != null) {
            mLoadingScreen.skipToAuthenticating();
        }
    }

    private void onGameReady() {
        if (mLoadingScreen != null) {
            mLoadingScreen.onGameReady();
        }
    }

    /**
     * The character bridge is told before the loading screen.
     */
    private void onNetworkReady() {
        if (mCharacters != null) {
            mCharacters.networkReady();
        }
        if (mLoadingScreen != null) {
            mLoadingScreen.onNetworkReady();
        }
    }

    private void hideLoadingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingScreen != null) {
                    mLoadingScreen.hide();
                }
            }
        });
    }

    private void updateLoadingStatus(String text) {
        if (mLoadingScreen != null) {
            mLoadingScreen.updateStatus(text);
        }
    }

    private void startLoadingSequence() {
        if (mLoadingScreen != null) {
            mLoadingScreen.startLoadingSequence();
        }
    }

    private void setMusicPlaylist(String[] playlist, String subtitle) {
        if (mLoadingScreen != null) {
            mLoadingScreen.setPlaylist(playlist, subtitle);
        }
    }

    private void stopLoadingMusic() {
        if (mLoadingScreen != null) {
            mLoadingScreen.stopMusic();
        }
    }

    /**
     * When pausing, the dialog is hidden but its content is kept. When resuming, it is shown again
     * only if mDialog.isShow records that a dialog was open.
     */
    public void setPauseState(final boolean pauseState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pauseState) {
                    mDialog.hideWithoutReset();
                } else {
                    if (mDialog.isShow)
                        mDialog.showWithOldContent();
                }
            }
        });
    }

    /**
     * Crash collection is turned off first, then the task is removed and the process ends with
     * System.exit(0), so nothing after this call runs.
     */
    public void exitGame() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        finishAndRemoveTask();
        System.exit(0);
    }

    /**
     * The game surface is hidden and the window painted black first, and failures there are
     * ignored so the switch still goes ahead. The launcher starts with NEW_TASK, CLEAR_TOP and
     * SINGLE_TOP, then this task is removed and the process exits. If that fails, the exception is
     * only logged and the game keeps running.
     */
    public void goToLauncher() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SurfaceView surfaceView = GetSurfaceView();
                    if (surfaceView != null) {
                        surfaceView.setVisibility(View.GONE);
                    }
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                } catch (Exception e) {
                }

                try {
                    Intent intent = new Intent(SAMP.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finishAndRemoveTask();
                    System.exit(0);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao voltar para o launcher: " + e.getMessage());
                }
            }
        });
    }

    private native void nativeSetKeyboardOffset(int offset);
    private native void nativeUpdateKeyboardInput(String input);
    /**
     * Public wrapper that lets callers outside this class reach the private native offset setter.
     */
    public void setKeyboardOffset(int offset) { nativeSetKeyboardOffset(offset); }
}
