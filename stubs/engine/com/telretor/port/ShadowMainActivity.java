/*
 * Engine stand-in. The native loader (libanton_loader) and the game module (libantongame.so) are
 * the game's native engine, which is not rebuilt here. Under Robolectric this shadow of
 * MainActivity answers the natives that MainActivity calls, doing a plain engine's part: it checks
 * and keeps the start paths, counts presented frames on one frame thread while it holds a surface
 * and is not paused, and keeps the input it is sent per player. It renders and plays nothing.
 */
package com.telretor.port;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/**
 * Every native call only writes static fields that tests read directly, and reset() clears them
 * all. nativeStart refuses and logs the cause unless the module file and game.win under romfsDir
 * are readable; it then keeps the paths and starts the daemon frame thread only once, so repeated
 * starts share one counter. That thread adds one frame about every 16 ms while a surface is set
 * and pause is off.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    static final String TAG = "ANTON-ENGINE";
    static final int PLAYERS = 8;

    static volatile String module, romfsDir, saveDir;
    static volatile MainActivity activity;
    static volatile Surface surface;
    static volatile boolean paused;
    static volatile long frames;
    static final long[] buttons = new long[PLAYERS];
    /** Per player: left x, left y, right x, right y. */
    static final float[][] sticks = new float[PLAYERS][4];
    static final boolean[] connected = new boolean[PLAYERS];
    private static Thread frameThread;

    @Implementation
    protected static synchronized boolean nativeStart(String module, String romfsDir, String saveDir) {
        if (!new File(module).canRead()) {
            Log.e(TAG, "cannot read game module " + module);
            return false;
        }
        if (!new File(romfsDir, "game.win").canRead()) {
            Log.e(TAG, "cannot read game data " + romfsDir + "/game.win");
            return false;
        }
        ShadowMainActivity.module = module;
        ShadowMainActivity.romfsDir = romfsDir;
        ShadowMainActivity.saveDir = saveDir;
        Log.i(TAG, "started module=" + module + " romfs=" + romfsDir + " save=" + saveDir);
        if (frameThread == null) {
            frameThread = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(16);
                        if (surface != null && !paused) frames++;
                    }
                } catch (InterruptedException e) {
                    // reset: the engine is gone
                }
            }, "AntonFrames");
            frameThread.setDaemon(true);
            frameThread.start();
        }
        return true;
    }

    @Implementation
    protected static void nativeSetActivity(MainActivity activity) {
        ShadowMainActivity.activity = activity;
    }

    @Implementation
    protected static void nativeSetSurface(Surface surface) {
        ShadowMainActivity.surface = surface;
        Log.i(TAG, "surface " + (surface == null ? "dropped" : "set"));
    }

    @Implementation
    protected static void nativePause(boolean paused) {
        ShadowMainActivity.paused = paused;
        Log.i(TAG, "pause " + paused);
    }

    @Implementation
    protected static long nativeFramesPresented() {
        return frames;
    }

    @Implementation
    protected static synchronized void nativeSetButton(int player, long buttonMask, boolean down) {
        if (down) buttons[player] |= buttonMask;
        else buttons[player] &= ~buttonMask;
        Log.i(TAG, "player " + player + " buttons 0x" + Long.toHexString(buttons[player]));
    }

    @Implementation
    protected static synchronized void nativeSetStick(int player, int stick, float x, float y) {
        sticks[player][stick * 2] = x;
        sticks[player][stick * 2 + 1] = y;
        Log.i(TAG, "player " + player + " stick " + stick + " " + x + "," + y);
    }

    @Implementation
    protected static synchronized void nativeSetPadConnected(int player, boolean connected) {
        ShadowMainActivity.connected[player] = connected;
        Log.i(TAG, "player " + player + (connected ? " connected" : " disconnected"));
    }

    /** A fresh engine, as in a new process: Robolectric keeps this class's state between tests. */
    public static synchronized void reset() {
        if (frameThread != null) frameThread.interrupt();
        frameThread = null;
        module = romfsDir = saveDir = null;
        activity = null;
        surface = null;
        paused = false;
        frames = 0;
        Arrays.fill(buttons, 0);
        for (float[] s : sticks) Arrays.fill(s, 0);
        Arrays.fill(connected, false);
    }
}
