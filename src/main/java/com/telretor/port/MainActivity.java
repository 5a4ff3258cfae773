/*
 * Runs a natively built game inside a single full-screen activity and feeds it a drawing surface,
 * data and saves, and input. A background thread unpacks the bundled romfs assets into app
 * storage. Meanwhile the surface callbacks and an optional storage-permission prompt each set a
 * flag and call maybeStart. Only when every flag is set does maybeStart pick the save folder and
 * call nativeStart on a worker thread. A splash layer covers the view until the native side
 * reports drawn frames. Touch overlay controls and hardware gamepads become button bitmasks and
 * stick values for native players 0 to 7. playCutscene blocks its caller while a video overlay
 * plays.
 */
package com.telretor.port;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Antonball Deluxe 入口 Activity。
 *
 * Java 只负责 Activity 生命周期、SurfaceView、启动画面、触屏/手柄事件转发；
 * 游戏本体由 native 模块运行。
 */
public class MainActivity extends Activity {
    static {
        // 先载入 loader，游戏模块路径之后通过 nativeStart 传入。
        System.loadLibrary("anton_loader");
    }

    // ---- native loader API ----
    private static native boolean nativeStart(String module, String romfsDir, String saveDir);
    /**
     * Registered in onCreate after the view tree is set, before controllers are set up and before
     * the first start attempt.
     */
    private static native void nativeSetActivity(MainActivity activity);
    private static native void nativeSetSurface(Surface surface);
    private static native void nativePause(boolean paused);
    private static native boolean nativeIsRunning();
    /**
     * Polled by the splash watcher every 150 ms; a count above 2 is taken as the game drawing on
     * its own.
     */
    private static native long nativeFramesPresented();
    private static native void nativeSetTouch(int pointer, float x, float y, boolean down);
    /**
     * buttonMask may carry several BUTTON_* bits at once; onGenericMotionEvent releases all four
     * d-pad bits in one call.
     */
    private static native void nativeSetButton(int player, long buttonMask, boolean down);
    private static native void nativeSetStick(int player, int stick, float x, float y); // stick: 0=left,1=right
    /**
     * The player index is the slot chosen by slotForDevice; player 0 is also reported connected
     * for the touch overlay.
     */
    private static native void nativeSetPadConnected(int player, boolean connected);

    private static final String TAG = "ANTON";
    /**
     * Looked up by file name inside nativeLibraryDir on the AntonPrepare thread, then passed as
     * the first argument of nativeStart.
     */
    private static final String MODULE_NAME = "libantongame.so";
    /**
     * Fixed buffer size of the game surface; layoutGameView letterboxes the view to this 16:9
     * ratio, and the compositor scales the buffer to fit.
     */
    private static final int GAME_W = 1280, GAME_H = 720;
    /**
     * Written into romfs/.bundle_version after a full extraction; when the stored number differs,
     * prepareData deletes and unpacks romfs again, so raising it forces a fresh copy on next
     * launch.
     */
    private static final int ASSET_VERSION = 1;

    /**
     * Sizes padSlotUsed, so hardware controllers map to player slots 0 to 7.
     */
    private static final int MAX_CONTROLLERS = 8;
    /**
     * Input device id to player slot; slotForDevice adds entries and releaseSlot removes them,
     * both on the main thread.
     */
    private final SparseIntArray padSlots = new SparseIntArray();
    /**
     * padSlotUsed[i] is true while some device id is mapped to slot i.
     */
    private final boolean[] padSlotUsed = new boolean[MAX_CONTROLLERS];

    private SurfaceView surfaceView;
    private FrameLayout rootView;
    /**
     * The start gate read by maybeStart; these are only touched on the main thread.
     */
    private boolean surfaceReady = false, startRequested = false, started = false;
    private boolean resumed = false, audioPaused = false;
    /**
     * dataReady is written by the AntonData thread and read by maybeStart on the main thread,
     * which is why these are volatile.
     */
    private volatile boolean dataReady = false, storageResolved = false;
    /**
     * A non-null value means extraction failed; maybeStart accepts it in place of dataReady and
     * reports the failure instead of starting.
     */
    private volatile String prepareError = null;

    /**
     * Uptime in ms of the last back press that did not exit, compared against a 2000 ms window.
     */
    private long lastBackPress = 0;

    /**
     * Taken when the object is built, so the splash minimum counts from activity creation rather
     * than from the first watcher tick.
     */
    private final long splashStart = SystemClock.uptimeMillis();
    /**
     * splashDismissing stops a second fade from starting; splashFinished is set only when the fade
     * ends, and it also stops the watcher loop.
     */
    private boolean splashFinished = false, splashDismissing = false;

    // ---- 覆盖层触控控件 ----
    private final ArrayList<View> padViews = new ArrayList<>();
    /**
     * Parallel to padViews: index i in both lists names the same control, which viewFor,
     * refreshPadColors and layoutTouchControls rely on.
     */
    private final ArrayList<String> touchKeys = new ArrayList<>();
    /**
     * Control key to {left px, top px, width px, alpha 0-255}; the height is derived from the
     * width and the artwork aspect, and the stick is kept square.
     */
    private final HashMap<String, int[]> padLayout = new HashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * While editMode is true, touches on overlay controls select and drag them instead of sending
     * input.
     */
    private boolean editMode = false, padHidden = false;
    /**
     * Key of the control picked in edit mode; SIZE and ALPHA act on it, and it is cleared whenever
     * edit mode toggles.
     */
    private String selectedKey = null;
    /**
     * Starting opacity for new layout entries and for the text buttons' background.
     */
    private static final int DEFAULT_ALPHA = 200;
    /**
     * Raw screen coordinates are stored because the view moves while it is dragged, so view-local
     * coordinates would drift under the finger.
     */
    private float dragStartX, dragStartY;
    private int dragStartLeft, dragStartTop;

    /**
     * Last root size seen; the layout listener relays out only when it changes, and resetPadLayout
     * reuses it to rebuild the defaults.
     */
    private int lastW = 0, lastH = 0;

    // ---- 内置 cutscene 播放 ----
    private SurfaceView cutsceneView;
    private MediaPlayer cutscenePlayer;
    /**
     * Counted down by endCutscene to release the thread waiting in playCutscene.
     */
    private CountDownLatch cutsceneLatch;
    /**
     * True whenever no cutscene is showing; it starts true so endCutscene in onDestroy does
     * nothing, and onKeyDown uses false to treat any key as skip.
     */
    private boolean cutsceneDone = true;
    private TextView cutsceneLabel;

    private InputManager inputManager;
    /**
     * Registered with the ui Handler, so these callbacks run on the main thread, like the key and
     * motion events that also change padSlots.
     */
    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        public void onInputDeviceAdded(int id) {
            // Claims a slot as soon as a gamepad appears, so native sees it connected before its
            // first input.
            if (isGamepad(id)) slotForDevice(id);
        }

        public void onInputDeviceRemoved(int id) {
            // Does nothing for ids that never received a slot.
            releaseSlot(id);
        }

        public void onInputDeviceChanged(int id) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w.setDecorFitsSystemWindows(false);

        // 允许画面扩展到挖孔区。
        WindowManager.LayoutParams lp = w.getAttributes();
        // Lets the game view extend into the display cutout on every edge.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        w.setAttributes(lp);
        // Legacy immersive flags; hideSystemBars then does the same through
        // WindowInsetsController, and onWindowFocusChanged repeats it after the bars are swiped
        // in.
        w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        hideSystemBars();

        // On API 33+ back presses arrive through this callback; older versions reach handleBack
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);

        // Must run before buildTouchControls and buildSplash, which set this typeface on their
        // text views.
        fontPixel = loadFont("fonts/PressStart2P-Regular.ttf", Typeface.MONOSPACE);
        // Fills the art map before addPadButton reads bitmaps from it.
        loadPadArt();

        // ---- view tree：黑底 root，游戏画面居中 ----
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        // The native side always draws into a 1280x720 buffer whatever size the view is laid out
        // at.
        surfaceView.getHolder().setFixedSize(GAME_W, GAME_H);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) {
                // The surface is handed over before surfaceReady is set, so by the time maybeStart
                // can start the engine native already holds it.
                nativeSetSurface(h.getSurface());
                surfaceReady = true;
                // Audio resumes only when both the surface exists and the activity is resumed;
                // onResume covers the opposite order.
                if (resumed) setAudioPaused(false);
                maybeStart();
            }

            public void surfaceChanged(SurfaceHolder h, int format, int w2, int h2) {
                Log.i(TAG, "surfaceChanged " + w2 + "x" + h2);
            }

            public void surfaceDestroyed(SurfaceHolder h) {
                // Clearing the flag and passing null keeps native from drawing into a destroyed
                // surface until surfaceCreated runs again.
                surfaceReady = false;
                nativeSetSurface(null);
            }
        });
        root.addView(surfaceView);
        // The same prefs file is used by setPadHidden, resetPadLayout and savePadLayout.
        SharedPreferences prefs = getSharedPreferences("telretor_port", MODE_PRIVATE);
        // Must precede the first layoutTouchControls: keys already in padLayout are not given
        // default positions.
        loadPadLayout(prefs);
        padHidden = prefs.getBoolean("pad_hidden", false);

        // Child order sets drawing order: game surface, then touch controls, then splash on top,
        // so the splash hides and blocks the controls until removed.
        buildTouchControls(root);
        buildSplash(root);
        // Runs after buildTouchControls so both padViews and btnHidePad exist to reflect the saved
        // hidden state.
        applyPadVisibility(padHidden);

        rootView = root;
        setContentView(root);
        root.requestFocus();

        nativeSetActivity(this);

        // Fires on every layout pass, but only a real size change relays out, for example a turn
        // from 2400x1080 to 1080x2400.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int w2 = r - l, h2 = b - t;
            if (w2 > 0 && h2 > 0 && (w2 != lastW || h2 != lastH)) {
                lastW = w2;
                lastH = h2;
                layoutGameView(w2, h2);
                layoutTouchControls(w2, h2);
                layoutSplash(w2, h2);
            }
        });

        setupControllers();
        // The first maybeStart returns at once because the surface and data are not ready yet;
        // later callbacks complete the gate.
        startRequested = true;
        maybeStart();
        prepareData();
        // May set storageResolved right away, or leave it false until the delayed dialog is
        // answered.
        askForStorageAccess(prefs);
        startSplashWatcher();
    }

    // ---------- 沉浸模式 ----------
    private void hideSystemBars() {
        WindowInsetsController c = getWindow().getInsetsController();
        if (c != null) {
            // Also hides the cutout insets; bars come back only transiently on a swipe.
            c.hide(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    // ---------- 返回键 ----------
    private void handleBack() {
        // In edit mode, back only leaves the editor and never counts toward exiting.
        if (editMode) {
            setEditMode(false);
            return;
        }
        // 两次返回退出。
        long now = SystemClock.uptimeMillis();
        // Example: presses at 10000 ms and 11500 ms are 1500 ms apart, under 2000, so the second
        // finishes the activity; a press at 12500 ms would only reset the window.
        if (now - lastBackPress < 2000) {
            finish();
            return;
        }
        lastBackPress = now;
        toast("Press back again to exit");
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    // ---------- 字体 + 按钮贴图 ----------
    private Typeface fontPixel;

    private Typeface loadFont(String path, Typeface fallback) {
        try {
            // Any failure, such as a missing asset, yields the fallback typeface instead.
            return Typeface.createFromAsset(getAssets(), path);
        } catch (Exception e) {
            Log.w(TAG, "font " + path + " unavailable: " + e);
            return fallback;
        }
    }

    // pad 图片只加载一次并缓存。
    private final HashMap<String, Bitmap> art = new HashMap<>();

    private void loadPadArt() {
        // Names match files under assets/pad; a missing file leaves no map entry, so the view
        // using it draws nothing.
        String[] names = {"a", "a_full", "b", "b_full", "x", "x_full", "y", "y_full", "l", "r", "zl", "zr",
                "stick_base", "stick_thumb"};
        for (String n : names) {
            Bitmap b = loadAssetBitmap("pad/" + n + ".png");
            if (b != null) art.put(n, b);
        }
        Log.i(TAG, "pad artwork: " + art.size() + " images");
    }

    private Bitmap art(String name) {
        return art.get(name);
    }

    private Bitmap loadAssetBitmap(String path) {
        try (InputStream in = getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "asset " + path + " missing", e);
            return null;
        }
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, hence the internal
     * fallback.
     */
    private File externalRoot() {
        // 优先 app 私有外部目录，不可用时退回内部目录。
        File base = getExternalFilesDir(null);
        return base != null ? base : getFilesDir();
    }

    private File romfsDir() {
        // Extraction target and the romfs path given to native; playCutscene also resolves video
        // names here.
        return new File(externalRoot(), "romfs");
    }

    // ---------- 游戏数据：后台把 assets/romfs 解到私有目录 ----------
    private void prepareData() {
        // Runs on its own thread so copying large assets does not block the UI; results return to
        // the main thread through ui.post.
        new Thread(() -> {
            try {
                File romfs = romfsDir();
                File ver = new File(romfs, ".bundle_version");
                // The data counts as current only when the version matches and game.win exists;
                // the version is written last, so an interrupted copy is redone.
                boolean up = readVersion(ver) == ASSET_VERSION && new File(romfs, "game.win").isFile();
                if (up) {
                    Log.i(TAG, "bundled romfs already extracted");
                } else {
                    Log.i(TAG, "extracting bundled romfs -> " + romfs);
                    // Deleting the old tree first keeps files dropped from a newer bundle from
                    // lingering.
                    if (romfs.isDirectory()) deleteTree(romfs);
                    if (!romfs.isDirectory() && !romfs.mkdirs()) throw new IOException("cannot create " + romfs);
                    extractTree("romfs", romfs);
                    writeVersion(ver, ASSET_VERSION);
                }
                // Set before posting, so the posted maybeStart sees it.
                dataReady = true;
                ui.post(() -> {
                    status("LOADING...");
                    maybeStart();
                });
            } catch (Exception e) {
                Log.e(TAG, "data preparation failed", e);
                // Some exceptions carry no message, so toString keeps the error text non-null,
                // which maybeStart relies on to detect failure.
                prepareError = e.getMessage() == null ? e.toString() : e.getMessage();
                ui.post(() -> {
                    status("DATA ERROR");
                    maybeStart();
                });
            }
        }, "AntonData").start();
    }

    /**
     * Recurses through the asset tree, copying files and creating a matching directory for each
     * folder; list returning null ends that branch.
     */
    private void extractTree(String assetPath, File dest) throws IOException {
        AssetManager am = getAssets();
        if (isAssetFile(am, assetPath)) {
            copyAsset(am, assetPath, dest);
            return;
        }
        if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot create " + dest);
        String[] kids = am.list(assetPath);
        if (kids == null) return;
        for (String k : kids) extractTree(assetPath + "/" + k, new File(dest, k));
    }

    /**
     * Succeeds only when openFd can open the path; any path where it throws is handled as a
     * directory by extractTree.
     */
    private boolean isAssetFile(AssetManager am, String p) {
        try {
            am.openFd(p).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void copyAsset(AssetManager am, String p, File out) throws IOException {
        // total is 0 when the length cannot be read, which turns off progress reporting below.
        long total = assetLength(am, p), done = 0;
        try (InputStream in = am.open(p, AssetManager.ACCESS_STREAMING);
             OutputStream os = new FileOutputStream(out)) {
            // A 1 MiB buffer keeps the number of read calls low for large files.
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // Example: done 52428800 of total 104857600 gives 50, a multiple of 5, so
                    // "EXTRACTING 50%" is posted; done is a long, so done * 100 cannot overflow an
                    // int.
                    int pct = (int) (done * 100 / total);
                    if (pct % 5 == 0) ui.post(() -> status("EXTRACTING " + pct + "%"));
                }
            }
            os.flush();
        }
        Log.i(TAG, "extracted " + p + " (" + done + " bytes)");
    }

    /**
     * Returns 0 on any failure, which copyAsset treats as unknown length.
     */
    private long assetLength(AssetManager am, String p) {
        try {
            AssetFileDescriptor afd = am.openFd(p);
            long l = afd.getLength();
            afd.close();
            return l;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 when the file is missing, empty or not a number, which never equals ASSET_VERSION
     * and so forces extraction; at most 32 bytes are read and whitespace is trimmed.
     */
    private static int readVersion(File f) {
        if (!f.isFile()) return -1;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[32];
            int n = in.read(b);
            if (n <= 0) return -1;
            return Integer.parseInt(new String(b, 0, n).trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A failed write is only logged; the next launch then finds no valid version and extracts
     * again.
     */
    private static void writeVersion(File f, int v) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(Integer.toString(v).getBytes());
        } catch (Exception e) {
            Log.w(TAG, "cannot write " + f, e);
        }
    }

    /**
     * Depth-first because File.delete fails on a non-empty directory; delete results are not
     * checked.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // ---------- 存档路径：Documents/Antonball 可写时用它，否则用 app 私有目录 ----------
    private File chooseSaveDir() {
        // Documents 可写时，把私有目录里已有的存档迁移过去。
        File internal = new File(externalRoot(), "save");
        File docs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Antonball");
        // Decided by an actual write test, so the public folder is used whenever writing there
        // works, with or without the all-files permission.
        if (canWrite(docs)) {
            // Migration runs only when the public folder is chosen.
            migrateSaves(internal, docs);
            Log.i(TAG, "save dir = " + docs);
            return docs;
        }
        Log.w(TAG, "Documents not writable, falling back to " + internal);
        return internal;
    }

    /**
     * Creates the folder if needed, then writes and deletes a one-byte probe file; any exception
     * means not writable.
     */
    private boolean canWrite(File dir) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            File probe = new File(dir, ".write_probe");
            try (FileOutputStream out = new FileOutputStream(probe)) {
                out.write(1);
            }
            //noinspection ResultOfMethodCallIgnored
            probe.delete();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void migrateSaves(File from, File to) {
        // 不覆盖已存在的外部存档。只在私有目录有存档、外部还没有时复制；单个文件失败时删掉不完整的副本并记日志。
        File[] arr = from.listFiles();
        if (arr == null) return;
        for (File f : arr) {
            // Subdirectories are not migrated.
            if (!f.isFile()) continue;
            File dst = new File(to, f.getName());
            // An existing file of the same name in the destination is kept, so saves there are
            // never overwritten.
            if (dst.isFile()) continue;
            try (InputStream in = new FileInputStream(f);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                Log.i(TAG, "migrated save " + f.getName());
            } catch (Exception e) {
                // A copy cut short is removed, so the next launch copies the save again.
                if (dst.isFile()) dst.delete();
                Log.w(TAG, "migrate " + f + " failed", e);
            }
        }
    }

    // ---------- “允许文件访问”询问 ----------
    private static final int REQ_ALL_FILES = 81;
    /**
     * Request codes tell the settings-screen result apart from the runtime permission result.
     */
    private static final int REQ_LEGACY_STORAGE = 82;

    private void askForStorageAccess(SharedPreferences prefs) {
        // Already granted: nothing to ask, and the gate opens immediately.
        if (hasAllFilesAccess()) {
            storageResolved = true;
            return;
        }
        // The prompt is shown at most once per install; later launches do not wait on storage.
        if (prefs.getBoolean("asked_all_files", false)) {
            storageResolved = true;
            return;
        }
        // The flag is stored before the dialog appears, so leaving the app while the dialog is
        // open still counts as asked.
        prefs.edit().putBoolean("asked_all_files", true).apply();
        // The 1400 ms delay shows the dialog over the splash; until it is answered storageResolved
        // stays false and the engine waits.
        ui.postDelayed(this::showStorageDialog, 1400);
    }

    private boolean hasAllFilesAccess() {
        return Environment.isExternalStorageManager();
    }

    private void showStorageDialog() {
        // Covers the activity closing, or access being granted during the delay.
        if (isFinishing() || hasAllFilesAccess()) {
            storageResolved = true;
            maybeStart();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Save files in Documents")
                .setMessage("Antonball Deluxe stores its save file in Documents/Antonball "
                        + "so you can back it up.\n\nAndroid needs file access permission "
                        + "for that. Without it the save goes to the app's private folder.")
                .setPositiveButton("Allow", (d, w) -> requestAllFilesAccess())
                .setNegativeButton("Not now", (d, w) -> {
                    storageResolved = true;
                    maybeStart();
                })
                .setOnCancelListener(d -> {
                    storageResolved = true;
                    maybeStart();
                })
                .show();
    }

    /**
     * Tries the app-specific settings page first, then the general all-files list, then the
     * runtime write-permission request.
     */
    private void requestAllFilesAccess() {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(i, REQ_ALL_FILES);
        } catch (ActivityNotFoundException e) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(i, REQ_ALL_FILES);
            } catch (ActivityNotFoundException e2) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_LEGACY_STORAGE);
            }
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // The result code is ignored: access is rechecked directly, and the engine proceeds either
        // way.
        if (req == REQ_ALL_FILES) {
            storageResolved = true;
            if (hasAllFilesAccess()) toast("Saves will be written to Documents/Antonball");
            maybeStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perm, int[] results) {
        super.onRequestPermissionsResult(req, perm, results);
        if (req == REQ_LEGACY_STORAGE) {
            storageResolved = true;
            maybeStart();
        }
    }

    // ---------- 启动引擎 ----------
    private void maybeStart() {
        // This is called from onCreate, surfaceCreated, the data thread's posted callbacks, the
        // storage dialog, onActivityResult and onRequestPermissionsResult, all on the main thread.
        // The engine starts only once all five flags line up; a failed extraction stands in for
        // dataReady and is reported instead.
        if (!startRequested || !surfaceReady || started) return;
        if ((!dataReady && prepareError == null) || !storageResolved) return;
        // Set before any further work so every later call returns early, including after a
        // reported failure.
        started = true;
        if (prepareError != null) {
            fail("Could not unpack the game data:\n" + prepareError);
            return;
        }
        final File romfs = romfsDir();
        // Runs on the main thread and may create folders and copy saves before the worker starts.
        final File save = chooseSaveDir();
        new Thread(() -> {
            // 模块从 nativeLibraryDir 加载，因此要求 extractNativeLibs=true。
            String module = getApplicationInfo().nativeLibraryDir + "/" + MODULE_NAME;
            File m = new File(module);
            // An empty file is treated the same as a missing one.
            if (!m.isFile() || m.length() == 0) {
                fail("Game module missing: " + module + "\n(extractNativeLibs must be true)");
                return;
            }
            // Checked again because the data directory is only trusted once this file exists.
            if (!new File(romfs, "game.win").isFile()) {
                fail("Game data missing in " + romfs.getAbsolutePath());
                return;
            }
            // A failed mkdirs is only logged; the path is still passed to native.
            if (!save.isDirectory() && !save.mkdirs()) Log.w(TAG, "could not create " + save);
            Log.i(TAG, "starting module=" + module + " romfs=" + romfs + " save=" + save);
            nativeStart(module, romfs.getAbsolutePath(), save.getAbsolutePath());
        }, "AntonPrepare").start();
    }

    /**
     * Safe to call from any thread: logging is direct and the UI work is posted to the main
     * thread.
     */
    private void fail(String msg) {
        Log.e(TAG, msg);
        ui.post(() -> {
            status("FAILED");
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Must be called on the main thread, unlike fail.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // ---------- 启动画面 ----------
    private FrameLayout splashLayer;
    private ImageView splashBg;
    private View splashBlock;
    private TextView splashTitle, splashStatus;
    private Bitmap teleIcon, teleIconPressed;

    private void buildSplash(FrameLayout root) {
        splashLayer = new FrameLayout(this);
        // Clickable and focusable so touches stop here and do not reach the controls or game
        // beneath while the splash shows.
        splashLayer.setClickable(true);
        splashLayer.setFocusable(true);
        root.addView(splashLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        splashBg = new ImageView(this);
        splashBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // If the image cannot be read, the ImageView stays empty and only the shade shows.
        try (InputStream in = getAssets().open("splash_bg.jpg")) {
            splashBg.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            Log.w(TAG, "splash background missing", e);
        }
        splashLayer.addView(splashBg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 背景图上的半透明黑色遮罩。
        View shade = new View(this);
        // Black at about 70% opacity darkens the background so the text stays readable.
        shade.setBackgroundColor(0xB3000000);
        splashLayer.addView(shade, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout block = new LinearLayout(this);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(this);
        title.setText("ANTONBALL\nDELUXE");
        title.setTypeface(fontPixel);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        title.setLetterSpacing(0.06f);
        title.setLineSpacing(dp(6), 1f);
        title.setIncludeFontPadding(false);
        title.setTextColor(0xFFFFFFFF);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        splashTitle = title;
        block.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView credit = new TextView(this);
        credit.setText("Port made by");
        credit.setTypeface(fontPixel);
        credit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        credit.setLetterSpacing(0.1f);
        credit.setIncludeFontPadding(false);
        credit.setTextColor(0xCCFFFFFF);
        credit.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.topMargin = dp(28);
        block.addView(credit, cp);

        FrameLayout teleFrame = new FrameLayout(this);
        ImageButton tele = new ImageButton(this);
        tele.setBackground(null);
        tele.setPadding(0, 0, 0, 0);
        tele.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Either icon may be null if its asset is missing; the button then shows no image in that
        // state.
        teleIcon = loadAssetBitmap("tele.png");
        teleIconPressed = loadAssetBitmap("telepressed.png");
        tele.setImageBitmap(teleIcon);
        tele.setContentDescription("Telegram");
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(dp(88), dp(88));
        tp.gravity = Gravity.CENTER;
        teleFrame.addView(tele, tp);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(dp(88), dp(88));
        fp.topMargin = dp(24);
        block.addView(teleFrame, fp);
        // 按下时换成按下状态的图标，抬起时触发点击。
        tele.setOnTouchListener((v, e) -> {
            // The listener consumes every event, so the click fires only through performClick on
            // ACTION_UP, and a cancelled gesture just restores the icon.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tele.setImageBitmap(teleIconPressed);
                    return true;
                case MotionEvent.ACTION_UP:
                    tele.setImageBitmap(teleIcon);
                    v.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    tele.setImageBitmap(teleIcon);
                    return true;
            }
            return true;
        });
        tele.setOnClickListener(v -> openTelegram());

        TextView author = new TextView(this);
        author.setText("portmaker");
        author.setTypeface(fontPixel);
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        author.setLetterSpacing(0.04f);
        author.setIncludeFontPadding(false);
        author.setTextColor(ACCENT);
        author.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ap.topMargin = dp(12);
        block.addView(author, ap);

        splashBlock = block;
        // Full width with centered gravity keeps the text block in the middle of the screen.
        splashLayer.addView(block, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        splashStatus = new TextView(this);
        splashStatus.setText("STARTING...");
        splashStatus.setTypeface(fontPixel);
        splashStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        splashStatus.setLetterSpacing(0.16f);
        splashStatus.setTextColor(0x99FFFFFF);
        splashStatus.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sp.bottomMargin = dp(28);
        splashLayer.addView(splashStatus, sp);

        // Fades in the background over 400 ms, then the text block after a 120 ms delay.
        animateSplash();
    }

    private void animateSplash() {
        splashBg.setAlpha(0f);
        splashBg.animate().alpha(1f).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
        if (splashBlock != null) {
            splashBlock.setAlpha(0f);
            splashBlock.animate().alpha(1f).setDuration(450).setStartDelay(120).start();
        }
    }

    // 标题过宽时按比例缩小字号（最小 12sp）。
    private void layoutSplash(int w, int h) {
        // Returns early before the first layout or before buildSplash has created the title.
        if (splashTitle == null || w <= 0) return;
        float avail = w - dp(72);
        // Resets to 30sp before measuring, so a wider screen can grow the title back after an
        // earlier shrink.
        splashTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        float widest = 0f;
        for (String line : "ANTONBALL\nDELUXE".split("\n"))
            widest = Math.max(widest, splashTitle.getPaint().measureText(line) * 1.07f);
        if (widest > avail && widest > 0f)
            splashTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(12f, avail * 30f / widest));
    }

    private void status(String s) {
        if (splashStatus != null) splashStatus.setText(s);
    }

    /**
     * Polls every 150 ms on the main thread until splashFinished; a tick that starts the fade
     * returns without rescheduling.
     */
    private void startSplashWatcher() {
        ui.post(new Runnable() {
            public void run() {
                if (splashFinished) return;
                long elapsed = SystemClock.uptimeMillis() - splashStart;
                long frames = 0;
                try {
                    // Any Throwable from the native query counts as zero frames, so the splash
                    // falls back to the time limit.
                    frames = nativeFramesPresented();
                } catch (Throwable ignored) {
                }
                // 至少显示 SPLASH_MIN_MS；已出超过 2 帧或超过 SPLASH_GIVE_UP_MS 后关闭。
                if (elapsed >= SPLASH_MIN_MS && (frames > 2 || elapsed > SPLASH_GIVE_UP_MS)) {
                    dismissSplash();
                    return;
                }
                // Shows LOADING once the minimum has passed and nativeStart has been requested but
                // nothing is drawn yet.
                if (elapsed >= SPLASH_MIN_MS && frames <= 2 && started) status("LOADING...");
                ui.postDelayed(this, 150);
            }
        });
    }

    private void dismissSplash() {
        // Guards against a second fade while one is already running.
        if (splashDismissing || splashFinished) return;
        splashDismissing = true;
        splashLayer.animate().alpha(0f).setDuration(500).setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    splashFinished = true;
                    if (splashLayer != null) {
                        // Removing the layer from the tree stops its click handling from blocking
                        // touches on the controls.
                        rootView.removeView(splashLayer);
                        splashLayer = null;
                    }
                }).start();
    }

    private void openTelegram() {
        try {
            // Opens the channel link constant with ACTION_VIEW; when no activity can handle it, a
            // toast is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL)));
        } catch (ActivityNotFoundException e) {
            toast("No browser to open " + TELEGRAM_URL);
        }
    }

    // ---------- cutscene 内置播放 ----------
    // 调用线程阻塞等待；视频播完、点屏幕、按键或播放器出错时 countDown。
    public boolean playCutscene(String name) {
        // The name is relative to romfsDir; a missing file returns false at once without blocking
        // or touching the UI.
        File f = new File(romfsDir(), name);
        if (!f.isFile()) {
            Log.w(TAG, "cutscene missing: " + f);
            return false;
        }
        // A fresh latch for each call, stored in a field so endCutscene on the main thread can
        // release it.
        final CountDownLatch latch = new CountDownLatch(1);
        cutsceneLatch = latch;
        // The views must be built on the UI thread while this thread waits; if the wait is
        // interrupted the interrupt flag is restored and true is still returned.
        runOnUiThread(() -> startCutscene(f));
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private void startCutscene(File file) {
        // Tears down a cutscene that is still showing before building the new one.
        if (!cutsceneDone) endCutscene();
        cutsceneDone = false;
        SurfaceView sv = new SurfaceView(this);
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Copies size and margins from the game surface, so the video covers exactly the
        // letterboxed game area.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(lp.width, lp.height);
        p.leftMargin = lp.leftMargin;
        p.topMargin = lp.topMargin;
        // Places the video surface above the game surface, which also draws in its own window
        // layer.
        sv.setZOrderMediaOverlay(true);
        sv.setOnTouchListener((v, ev) -> {
            // Ends on lift, not press, and the listener consumes all events so none reach the
            // controls beneath.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) endCutscene();
            return true;
        });
        cutsceneView = sv;
        rootView.addView(sv, p);

        TextView hint = new TextView(this);
        hint.setText("TAP TO SKIP");
        hint.setTypeface(fontPixel);
        hint.setTextColor(0xCCFFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.END | Gravity.BOTTOM;
        hp.rightMargin = dp(24);
        hp.bottomMargin = dp(24);
        hint.setClickable(false);
        cutsceneLabel = hint;
        rootView.addView(hint, hp);

        // The player is created in surfaceCreated because setSurface needs a surface that already
        // exists.
        sv.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder h) {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(file.getAbsolutePath());
                    mp.setSurface(h.getSurface());
                    // prepareAsync keeps preparation off the main thread; playback starts from the
                    // prepared callback.
                    mp.setOnPreparedListener(MediaPlayer::start);
                    mp.setOnCompletionListener(m -> endCutscene());
                    mp.setOnErrorListener((m, what, extra) -> {
                        Log.w(TAG, "cutscene error " + what + "/" + extra);
                        endCutscene();
                        return true;
                    });
                    mp.prepareAsync();
                    cutscenePlayer = mp;
                    Log.i(TAG, "cutscene playing " + file.getName());
                } catch (Exception e) {
                    Log.e(TAG, "cutscene failed: " + file, e);
                    endCutscene();
                }
            }

            public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
            }

            public void surfaceDestroyed(SurfaceHolder h) {
                // Posted so teardown runs after this callback returns; endCutscene is a no-op if
                // playback already ended.
                if (rootView != null) rootView.post(() -> endCutscene());
            }
        });
    }

    private void endCutscene() {
        // cutsceneDone makes this idempotent, since completion, error, tap, key press, surface
        // loss and onDestroy can all call it.
        if (cutsceneDone) return;
        cutsceneDone = true;
        if (cutscenePlayer != null) {
            try {
                // stop throws IllegalStateException when the player is not yet prepared; release
                // still runs afterwards.
                cutscenePlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            cutscenePlayer.release();
            cutscenePlayer = null;
        }
        if (cutsceneView != null) {
            rootView.removeView(cutsceneView);
            cutsceneView = null;
        }
        if (cutsceneLabel != null) {
            rootView.removeView(cutsceneLabel);
            cutsceneLabel = null;
        }
        // Counted down last, after the views are removed, so the waiting caller resumes with the
        // overlay already gone.
        CountDownLatch l = cutsceneLatch;
        if (l != null) {
            l.countDown();
            cutsceneLatch = null;
        }
        Log.i(TAG, "cutscene finished");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Audio resumes only when a surface exists; otherwise surfaceCreated resumes it.
        if (surfaceReady) setAudioPaused(false);
    }

    @Override
    protected void onPause() {
        // Pauses native audio before super.onPause, and clears resumed so a later surfaceCreated
        // does not resume it.
        setAudioPaused(true);
        resumed = false;
        super.onPause();
    }

    private void setAudioPaused(boolean paused) {
        // Native only sees real transitions; audioPaused starts false, so the first call that
        // changes anything is a pause.
        if (audioPaused == paused) return;
        audioPaused = paused;
        try {
            // Any Throwable from the native call is logged, not rethrown, so lifecycle callbacks
            // keep running.
            nativePause(paused);
        } catch (Throwable e) {
            Log.w(TAG, "nativePause failed", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any cutscene, which also releases a thread blocked in playCutscene.
        endCutscene();
        if (inputManager != null) {
            try {
                inputManager.unregisterInputDeviceListener(deviceListener);
            } catch (Exception ignored) {
            }
        }
        // Clears the native surface, as surfaceDestroyed does.
        nativeSetSurface(null);
    }

    // ---------- 手柄 -> P1..P8 ----------
    private void setupControllers() {
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputManager == null) return;
        // The listener runs on the ui Handler's main looper.
        inputManager.registerInputDeviceListener(deviceListener, ui);
        // Devices already attached get slots in the order getInputDeviceIds returns them.
        for (int id : inputManager.getInputDeviceIds())
            if (isGamepad(id)) slotForDevice(id);
        // player 0 始终标记为已连接，触屏控件走这一路。
        nativeSetPadConnected(0, true);
    }

    private boolean isGamepad(int id) {
        if (inputManager == null) return false;
        InputDevice d = inputManager.getInputDevice(id);
        if (d == null) return false;
        int s = d.getSources();
        // Either gamepad or joystick source bits qualify a device.
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Returns an existing mapping first; a device that is not a gamepad gets player 0 without an
     * entry, so keyboard keys drive the touch player.
     */
    private int slotForDevice(int id) {
        int existing = padSlots.get(id, -1);
        if (existing >= 0) return existing;
        if (!isGamepad(id)) return 0;

        int slot = -1;
        // Takes the lowest free slot; example: pads in slots 0 and 1, slot 0's device is removed,
        // and the next new pad takes slot 0.
        for (int i = 0; i < padSlotUsed.length; i++)
            if (!padSlotUsed[i]) {
                slot = i;
                break;
            }
        if (slot < 0) slot = 0; // 没有槽了就复用 player1，保持输入事件仍有响应。

        padSlotUsed[slot] = true;
        padSlots.put(id, slot);
        nativeSetPadConnected(slot, true);
        Log.i(TAG, "controller " + id + " -> player slot " + slot);
        return slot;
    }

    private void releaseSlot(int id) {
        int slot = padSlots.get(id, -1);
        if (slot < 0) return;
        padSlots.delete(id);
        // Frees the slot for reuse and tells native that player is disconnected.
        padSlotUsed[slot] = false;
        nativeSetPadConnected(slot, false);
        Log.i(TAG, "controller " + id + " removed from slot " + slot);
    }

    // ---------- 触屏控件（PadButtonView / StickView）+ 编辑模式 ----------
    private final static int ACCENT = 0xFFFFD93D;
    private TextView btnEdit, btnHidePad;
    private LinearLayout editBar;

    private void buildTouchControls(FrameLayout root) {
        // Added first, so index 0 in padViews and touchKeys is the stick.
        leftStick = new StickView(this);
        leftStick.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        root.addView(leftStick);
        padViews.add(leftStick);
        touchKeys.add("left_stick");

        // Arguments: layout key, normal art, pressed art, button bit, and a flag that becomes
        // PadButtonView's trigger; it is true only for the four shoulder buttons, which have no
        // pressed art.
        addPadButton(root, "b", "b", "b_full", BUTTON_B, false);
        addPadButton(root, "a", "a", "a_full", BUTTON_A, false);
        addPadButton(root, "y", "y", "y_full", BUTTON_Y, false);
        addPadButton(root, "x", "x", "x_full", BUTTON_X, false);
        addPadButton(root, "zl", "zl", null, BUTTON_ZL, true);
        addPadButton(root, "zr", "zr", null, BUTTON_ZR, true);
        addPadButton(root, "l", "l", null, BUTTON_L, true);
        addPadButton(root, "r", "r", null, BUTTON_R, true);
        addTextButton(root, "minus", "-", BUTTON_MINUS);
        addTextButton(root, "plus", "+", BUTTON_PLUS);

        btnEdit = new TextView(this);
        btnEdit.setText("EDIT");
        styleSmallButton(btnEdit);
        btnEdit.setOnClickListener(v -> setEditMode(!editMode));
        // Zero-sized until layoutTouchControls places it.
        root.addView(btnEdit, new FrameLayout.LayoutParams(0, 0));

        editBar = new LinearLayout(this);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        editBar.setBackgroundColor(0x99000000);
        // kind 0 changes size by dp steps and kind 1 changes alpha in 0-255 units; see
        // adjustSelected.
        addEditButton("SIZE-", () -> adjustSelected(0, -6));
        addEditButton("SIZE+", () -> adjustSelected(0, 6));
        addEditButton("ALPHA-", () -> adjustSelected(1, -16));
        addEditButton("ALPHA+", () -> adjustSelected(1, 16));
        // The label reflects the hidden state loaded in onCreate, and applyPadVisibility updates
        // it later.
        btnHidePad = addEditButton(padHidden ? "SHOW PAD" : "HIDE PAD", () -> setPadHidden(!padHidden));
        addEditButton("RESET", this::resetPadLayout);
        addEditButton("SAVE", this::savePadLayout);
        editBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams elp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        root.addView(editBar, elp);

        // The EDIT button fades to 18% opacity after 6 s of no touches.
        ui.postDelayed(dimRunnable, 6000);
    }

    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending dim.
     */
    private final Runnable dimRunnable = this::dimUtilities;

    private void dimUtilities() {
        // Never dims while editing, since the button then reads DONE.
        if (!editMode && btnEdit != null)
            btnEdit.animate().alpha(0.18f).setDuration(600).start();
    }

    private void styleSmallButton(TextView b) {
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        b.setTypeface(fontPixel);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(0x66000000);
        // The handler brightens btnEdit whatever view it is attached to; it is only attached to
        // btnEdit here.
        b.setOnTouchListener((v, ev) -> {
            // 触摸时重新点亮，并重新计时淡出。
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                btnEdit.animate().alpha(1f).setDuration(120).start();
                ui.removeCallbacks(dimRunnable);
                ui.postDelayed(dimRunnable, 6000);
            }
            // Returning false lets the click listener still receive the tap.
            return false;
        });
    }

    private TextView addEditButton(String label, Runnable action) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        b.setTypeface(fontPixel);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(10), dp(8), dp(10), dp(8));
        b.setOnClickListener(v -> action.run());
        editBar.addView(b);
        return b;
    }

    /**
     * Example: at density 2.75, dp(20) = 55 px.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void addPadButton(FrameLayout root, String key, String normalName,
                              String pressedName, long mask, boolean selectable) {
        Bitmap normal = art(normalName);
        Bitmap full = pressedName == null ? null : art(pressedName);
        PadButtonView v = new PadButtonView(this, normal, full, selectable);
        v.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        v.setOnTouchListener((view, e) -> {
            // In edit mode the touch selects or drags the control and sends no input.
            if (editMode) return handleEditTouch(v, key, e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setDown(true);
                    // Touch buttons always drive player 0.
                    nativeSetButton(0, mask, true);
                    return true;
                case MotionEvent.ACTION_UP:
                // ACTION_CANCEL also releases, so a cancelled gesture never leaves the button held
                // in native.
                case MotionEvent.ACTION_CANCEL:
                    v.setDown(false);
                    nativeSetButton(0, mask, false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
            }
            return true;
        });
        root.addView(v);
        padViews.add(v);
        touchKeys.add(key);
    }

    /**
     * Plus and minus are text labels, not artwork; applyPad also restyles their background, text
     * colour and size.
     */
    private void addTextButton(FrameLayout root, String key, String text, long mask) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setBackgroundColor(Color.argb(DEFAULT_ALPHA, 16, 16, 16));
        t.setSoundEffectsEnabled(false);
        t.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        t.setOnTouchListener((v, e) -> {
            if (editMode) return handleEditTouch(v, key, e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    nativeSetButton(0, mask, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    nativeSetButton(0, mask, false);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
            }
            return true;
        });
        root.addView(t);
        padViews.add(t);
        touchKeys.add(key);
    }

    // 编辑模式：按下选中控件，拖动改位置。
    private boolean handleEditTouch(View v, String key, MotionEvent e) {
        // d is null only before the first layout pass; the control can then be selected but not
        // dragged.
        int[] d = padLayout.get(key);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectedKey = key;
                refreshPadColors();
                dragStartX = e.getRawX();
                dragStartY = e.getRawY();
                if (d != null) {
                    dragStartLeft = d[0];
                    dragStartTop = d[1];
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                refreshPadColors();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (d != null) {
                    // Example: start left 100 and a finger moved 35.6 px right gives 100 + 36 =
                    // 136.
                    d[0] = dragStartLeft + Math.round(e.getRawX() - dragStartX);
                    d[1] = dragStartTop + Math.round(e.getRawY() - dragStartY);
                    applyPad(v, key, d);
                }
                return true;
        }
        return true;
    }

    private StickView leftStick;

    /**
     * Virtual left stick for player 0: draws base and thumb artwork and sends normalized stick
     * values; in edit mode it is dragged like the other controls.
     */
    private class StickView extends View {
        private final Paint p = new Paint();
        private final Rect src = new Rect();
        private final RectF dst = new RectF();
        /**
         * Thumb offset from the view center in pixels, at most the clamp radius.
         */
        private float kx, ky;
        private boolean dragging;
        private boolean selectedInEditor;
        private float downRawX, downRawY;
        private int downLeft, downTop;

        StickView(Context c) {
            super(c);
            // No filtering or antialiasing, so scaled pixel art keeps hard edges.
            p.setFilterBitmap(false);
            p.setAntiAlias(false);
            setFocusable(false);
        }

        void setSelectedInEditor(boolean on) {
            if (selectedInEditor == on) return;
            selectedInEditor = on;
            invalidate();
        }

        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            Bitmap base = art("stick_base"), thumb = art("stick_thumb");
            if (base != null) {
                src.set(0, 0, base.getWidth(), base.getHeight());
                dst.set(0, 0, w, h);
                c.drawBitmap(base, src, dst, p);
            }
            if (thumb != null) {
                // The thumb is drawn 52% as wide as the view's smaller side, with its height
                // following the artwork's aspect.
                float s = Math.min(w, h) * 0.52f;
                float th = thumb.getHeight() / (float) thumb.getWidth() * s;
                float cx = w / 2f + kx, cy = h / 2f + ky;
                src.set(0, 0, thumb.getWidth(), thumb.getHeight());
                dst.set(cx - s / 2, cy - th / 2, cx + s / 2, cy + th / 2);
                c.drawBitmap(thumb, src, dst, p);
            }
            // Gold outline marks the control selected in edit mode.
            if (selectedInEditor) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setColor(0xFFD6B240);
                c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f - dp(2), p);
                p.setStyle(Paint.Style.FILL);
            }
        }

        /**
         * Clamps the touch offset to the radius, then divides by it, so native gets each axis in
         * -1..1.
         */
        private void update(MotionEvent e, float cx, float cy, float radius) {
            float dx = e.getX() - cx, dy = e.getY() - cy;
            float mag = (float) Math.hypot(dx, dy);
            // Example with radius 50: offset (80, 0) has length 80, so it becomes (50, 0) and
            // sends (1, 0); offset (30, -40) has length 50, is kept, and sends (0.6, 0.8).
            if (mag > radius) {
                dx = dx / mag * radius;
                dy = dy / mag * radius;
            }
            kx = dx;
            ky = dy;
            invalidate();
            // 屏幕 y 向下，发给 native 时取反。
            nativeSetStick(0, 0, dx / radius, -dy / radius);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Example: a 304 px square view gives cx 152 and radius 152 * 0.42 = 63.84 px.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = Math.min(cx, cy) * 0.42f;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // In edit mode a press selects the stick and records where the drag started,
                    // instead of moving the thumb.
                    if (editMode) {
                        selectedKey = "left_stick";
                        refreshPadColors();
                        downRawX = e.getRawX();
                        downRawY = e.getRawY();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                        downLeft = lp.leftMargin;
                        downTop = lp.topMargin;
                        dragging = true;
                        return true;
                    }
                    dragging = true;
                    update(e, cx, cy, radius);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves without a prior down accepted here are not consumed.
                    if (!dragging) return false;
                    if (editMode) {
                        int[] values = padLayout.get("left_stick");
                        if (values != null) {
                            values[0] = downLeft + Math.round(e.getRawX() - downRawX);
                            values[1] = downTop + Math.round(e.getRawY() - downRawY);
                            // The stick is placed square, with width as both dimensions.
                            place(this, values[0], values[1], values[2], values[2]);
                        }
                    } else update(e, cx, cy, radius);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) return false;
                    dragging = false;
                    // Releasing recenters the thumb and sends (0, 0), so the stick never stays
                    // deflected after lift.
                    if (!editMode) {
                        kx = 0;
                        ky = 0;
                        invalidate();
                        nativeSetStick(0, 0, 0, 0);
                    }
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }

    /**
     * Draws one overlay button from its artwork; the listener in addPadButton switches the pressed
     * state.
     */
    private class PadButtonView extends View {
        private final Bitmap normal, pressed;
        /**
         * Trigger buttons draw inset when pressed instead of swapping to pressed art.
         */
        private final boolean trigger;
        private final Paint p = new Paint();
        private final Rect src = new Rect();
        private final RectF dst = new RectF();
        private boolean down, selectedInEditor;

        PadButtonView(Context c, Bitmap normal, Bitmap pressed, boolean trigger) {
            super(c);
            this.normal = normal;
            this.pressed = pressed;
            this.trigger = trigger;
            p.setFilterBitmap(false);
            p.setAntiAlias(false);
            setSoundEffectsEnabled(false);
        }

        void setDown(boolean on) {
            if (down == on) return;
            down = on;
            invalidate();
        }

        void setSelectedInEditor(boolean on) {
            if (selectedInEditor == on) return;
            selectedInEditor = on;
            invalidate();
        }

        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Pressed art is used only when it exists; otherwise the normal image stays.
            Bitmap bmp = (down && pressed != null) ? pressed : normal;
            if (bmp != null) {
                src.set(0, 0, bmp.getWidth(), bmp.getHeight());
                // 肩键/扳机键按下时缩进并下移绘制。
                if (down && trigger) {
                    // Example w 100 and h 50: drawn at (2, 8) to (98, 50), so it shrinks slightly
                    // and sinks.
                    dst.set(w * 0.02f, h * 0.16f, w * 0.98f, h);
                } else {
                    dst.set(0, 0, w, h);
                }
                c.drawBitmap(bmp, src, dst, p);
            }
            if (selectedInEditor) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setColor(0xFFD6B240);
                c.drawRoundRect(new RectF(0, 0, w, h), dp(8), dp(8), p);
                p.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Fits the largest 16:9 rectangle into the root and centers it; example 2400x1080 is wider
     * than 1.78, so it gets 1920x1080 with left margin 240.
     */
    private void layoutGameView(int w, int h) {
        if (surfaceView == null || w <= 0 || h <= 0) return;
        float aspect = GAME_W / (float) GAME_H;
        boolean pillar = w / (float) h > aspect;
        int vw = pillar ? Math.round(h * aspect) : w;
        // Example 1080x2400 is not wider, so height is round(1080 / 1.7778) = 608 with top margin
        // 896.
        int vh = pillar ? h : Math.round(w / aspect);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = vw;
        lp.height = vh;
        lp.leftMargin = (w - vw) / 2;
        lp.topMargin = (h - vh) / 2;
        surfaceView.setLayoutParams(lp);
    }

    /**
     * Only keys missing from padLayout get default positions, so saved or edited controls stay put
     * through resizes.
     */
    private void layoutTouchControls(int w, int h) {
        if (w <= 0 || h <= 0) return;
        float d = getResources().getDisplayMetrics().density;
        int margin = Math.round(20 * d), gap = Math.round(10 * d);
        int face = Math.round(62 * d), shoulder = Math.round(112 * d), shoulderStep = Math.round(27 * d);
        int shoulderStack = Math.round(58 * d), stickSize = Math.round(152 * d), small = Math.round(46 * d);

        // Example at density 2 on 2400x1080: margin 40 and face 124 put A at (2236, 916), B 144 px
        // to its left, and X 144 px above it.
        int x = w - margin - face, y = h - margin - face;
        if (!padLayout.containsKey("left_stick"))
            putPad("left_stick", margin, h - margin - stickSize, stickSize);
        if (!padLayout.containsKey("a")) putPad("a", x, y, face);
        if (!padLayout.containsKey("b"))
            putPad("b", x - face - gap, y, face);
        if (!padLayout.containsKey("x"))
            putPad("x", x, y - face - gap, face);
        if (!padLayout.containsKey("y"))
            putPad("y", x - face - gap, y - face - gap, face);

        // Shoulder buttons share one width, stacked on each side with ZL and ZR at the top.
        if (!padLayout.containsKey("zl"))
            padLayout.put("zl", new int[]{margin, margin, shoulder, DEFAULT_ALPHA});
        if (!padLayout.containsKey("l"))
            padLayout.put("l", new int[]{margin, margin + shoulderStack + gap, shoulder, DEFAULT_ALPHA});
        if (!padLayout.containsKey("zr"))
            padLayout.put("zr", new int[]{w - margin - shoulder, margin, shoulder, DEFAULT_ALPHA});
        if (!padLayout.containsKey("r"))
            padLayout.put("r", new int[]{w - margin - shoulder, margin + shoulderStack + gap, shoulder, DEFAULT_ALPHA});
        if (!padLayout.containsKey("minus"))
            putPad("minus", (w - small * 2 - gap) / 2, h - margin - small, small);
        if (!padLayout.containsKey("plus"))
            putPad("plus", (w - small * 2 - gap) / 2 + small + gap, h - margin - small, small);

        // Applies every entry, defaults or saved, to its view through the padViews/touchKeys
        // pairing.
        for (int i = 0; i < padViews.size(); i++) {
            String key = touchKeys.get(i);
            int[] values = padLayout.get(key);
            if (values != null) applyPad(padViews.get(i), key, values);
        }
        // EDIT sits top-center with the edit bar directly below it.
        place(btnEdit, w / 2 - small, margin, small * 2, small);
        FrameLayout.LayoutParams il = (FrameLayout.LayoutParams) editBar.getLayoutParams();
        il.topMargin = margin + small + gap;
        editBar.setLayoutParams(il);
    }

    /**
     * Height-to-width ratio of the artwork with the same name as the key; keys without artwork,
     * such as plus, minus and left_stick, get 1, a square.
     */
    private float aspectFor(String key) {
        Bitmap b = art(key);
        // Example: artwork 200x100 gives 0.5, so a width of 112 px lays out 56 px high.
        return (b != null && b.getWidth() > 0) ? b.getHeight() / (float) b.getWidth() : 1f;
    }

    private View viewFor(String key) {
        int i = touchKeys.indexOf(key);
        return i >= 0 ? padViews.get(i) : null;
    }

    private void putPad(String key, int left, int top, int size) {
        padLayout.put(key, new int[]{left, top, size, DEFAULT_ALPHA});
    }

    /**
     * For text buttons the background follows the alpha, text alpha is at least 160, and text size
     * is width/density * 16/72 sp with a minimum of 10; example 46 dp gives about 10.2sp.
     */
    private void applyPad(View v, String key, int[] d) {
        if (v == null || d == null) return;
        int h = Math.round(d[2] * aspectFor(key));
        place(v, d[0], d[1], d[2], h);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            t.setBackgroundColor(Color.argb(d[3], 16, 16, 16));
            t.setTextColor(Color.argb(Math.max(160, d[3] + 120), 255, 255, 255));
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Math.max(10, d[2] / getResources().getDisplayMetrics().density * 16f / 72f));
        }
        // The view alpha stacks on the background alpha above; the 0.18 floor keeps the control
        // visible, so alpha 24 still shows at 0.18, not 0.094.
        v.setAlpha(Math.max(0.18f, d[3] / 255f));
    }

    /**
     * Reuses the existing FrameLayout params; views added with other params would fail the cast.
     */
    private void place(View v, int x, int y, int w, int h) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    private void setEditMode(boolean on) {
        editMode = on;
        // Selection is cleared on every toggle, so SIZE and ALPHA need a new tap after entering
        // edit mode.
        selectedKey = null;
        editBar.setVisibility(on ? View.VISIBLE : View.GONE);
        btnEdit.setText(on ? "DONE" : "EDIT");
        btnEdit.setBackgroundColor(on ? 0xCC8A6D1F : 0x66000000);
        btnEdit.setAlpha(1f);
        refreshPadColors();
        Toast.makeText(this, on ? "Drag a control, then use SIZE, ALPHA or HIDE PAD"
                : "Touch layout active", Toast.LENGTH_SHORT).show();
        // Leaving edit mode restarts a shorter 4 s dim; while editing, dimUtilities skips the
        // fade.
        if (!on) ui.postDelayed(dimRunnable, 4000);
    }

    /**
     * Persists the choice so onCreate restores it on the next launch.
     */
    private void setPadHidden(boolean hidden) {
        applyPadVisibility(hidden);
        getSharedPreferences("telretor_port", MODE_PRIVATE)
                .edit().putBoolean("pad_hidden", hidden).apply();
        Toast.makeText(this, hidden ? "Touch controls hidden" : "Touch controls shown", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only the pad controls are hidden; EDIT and the edit bar stay reachable so the pad can be
     * shown again.
     */
    private void applyPadVisibility(boolean hidden) {
        padHidden = hidden;
        int visibility = hidden ? View.GONE : View.VISIBLE;
        for (int i = 0; i < padViews.size(); i++) padViews.get(i).setVisibility(visibility);
        if (btnHidePad != null) btnHidePad.setText(hidden ? "SHOW PAD" : "HIDE PAD");
    }

    /**
     * Artwork views get an outline when selected; text buttons get a gold background whose alpha
     * is at least 160 so the selection stays visible.
     */
    private void refreshPadColors() {
        for (int i = 0; i < padViews.size(); i++) {
            View v = padViews.get(i);
            boolean selected = editMode && touchKeys.get(i).equals(selectedKey);
            if (v instanceof PadButtonView) ((PadButtonView) v).setSelectedInEditor(selected);
            else if (v instanceof StickView) ((StickView) v).setSelectedInEditor(selected);
            else if (v instanceof TextView) {
                int[] d = padLayout.get(touchKeys.get(i));
                if (d != null)
                    ((TextView) v).setBackgroundColor(selected ? Color.argb(Math.max(160, d[3]), 138, 109, 31)
                            : Color.argb(d[3], 16, 16, 16));
            }
        }
    }

    /**
     * Example at density 2: width 124 px + dp(6) = 136, clamped between dp(36) = 72 and dp(160) =
     * 320 px; alpha 200 + 16 = 216, clamped to 24..255.
     */
    private void adjustSelected(int kind, int delta) {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a control first", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] d = padLayout.get(selectedKey);
        if (d == null) return;
        if (kind == 0) {
            // Keys ending in stick may grow to 300 dp, other controls to 160 dp.
            int max = dp(selectedKey.endsWith("stick") ? 300 : 160);
            d[2] = Math.max(dp(36), Math.min(max, d[2] + dp(delta)));
        } else d[3] = Math.max(24, Math.min(255, d[3] + delta));
        applyPad(viewFor(selectedKey), selectedKey, d);
        refreshPadColors();
    }

    /**
     * Only the saved flag is removed; the old per-key values stay in prefs but loadPadLayout
     * ignores them without the flag.
     */
    private void resetPadLayout() {
        padLayout.clear();
        selectedKey = null;
        getSharedPreferences("telretor_port", MODE_PRIVATE)
                .edit().remove("pad_layout_saved").apply();
        // Rebuilds all defaults for the last known root size.
        layoutTouchControls(lastW, lastH);
        Toast.makeText(this, "Layout reset", Toast.LENGTH_SHORT).show();
    }

    /**
     * Positions and sizes are stored in dp so the layout carries over to another density; example
     * 240 px at density 2 is saved as 120.0.
     */
    private void savePadLayout() {
        SharedPreferences.Editor ed =
                getSharedPreferences("telretor_port", MODE_PRIVATE).edit();
        float d = getResources().getDisplayMetrics().density;
        for (String key : padLayout.keySet()) {
            int[] v = padLayout.get(key);
            ed.putFloat("pad_" + key + "_x", v[0] / d);
            ed.putFloat("pad_" + key + "_y", v[1] / d);
            ed.putFloat("pad_" + key + "_size", v[2] / d);
            ed.putInt("pad_" + key + "_alpha", v[3]);
        }
        // The flag and version are written with the values, so loadPadLayout accepts them
        // together.
        ed.putBoolean("pad_layout_saved", true).putInt("pad_layout_version", PAD_LAYOUT_VERSION).apply();
        Toast.makeText(this, "Layout saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts stored dp back to px; example 120.0 at density 3 becomes 360 px.
     */
    private void loadPadLayout(SharedPreferences prefs) {
        if (!prefs.getBoolean("pad_layout_saved", false)) return;
        // A layout saved under another PAD_LAYOUT_VERSION is ignored, and defaults are built
        // instead.
        if (prefs.getInt("pad_layout_version", 0) != PAD_LAYOUT_VERSION) return;
        float density = getResources().getDisplayMetrics().density;
        // Only these keys are read back, matching the controls built in buildTouchControls.
        String[] keys = {"left_stick", "a", "b", "x", "y", "l", "r", "zl", "zr", "plus", "minus"};
        for (String key : keys) {
            float x = prefs.getFloat("pad_" + key + "_x", -1f);
            // x below 0 is the marker for a key that was never saved.
            if (x < 0) continue;
            float y = prefs.getFloat("pad_" + key + "_y", 0f);
            float size = prefs.getFloat("pad_" + key + "_size", 72f);
            int alpha = prefs.getInt("pad_" + key + "_alpha", DEFAULT_ALPHA);
            padLayout.put(key, new int[]{Math.round(x * density), Math.round(y * density),
                    Math.round(size * density), alpha});
        }
    }

    // ---------- 启动画面时长 ----------
    // 最少显示 6 秒，最多等 60 秒。
    private final static int SPLASH_MIN_MS = 6000;
    /**
     * Ceiling in ms after which the splash fades even if no frames were reported.
     */
    private final static int SPLASH_GIVE_UP_MS = 60000;
    /**
     * Raising this discards every saved touch layout on the next launch.
     */
    private static final int PAD_LAYOUT_VERSION = 4;

    /**
     * Bit positions in the mask sent through nativeSetButton; bits 4 and 5 are not assigned here.
     */
    private static final long BUTTON_A = 1L << 0;
    private static final long BUTTON_B = 1L << 1;
    private static final long BUTTON_X = 1L << 2;
    private static final long BUTTON_Y = 1L << 3;
    private static final long BUTTON_L = 1L << 6;
    private static final long BUTTON_R = 1L << 7;
    private static final long BUTTON_ZL = 1L << 8;
    private static final long BUTTON_ZR = 1L << 9;
    private static final long BUTTON_PLUS = 1L << 10;
    private static final long BUTTON_MINUS = 1L << 11;
    private static final long BUTTON_DLEFT = 1L << 12;
    private static final long BUTTON_DUP = 1L << 13;
    private static final long BUTTON_DRIGHT = 1L << 14;
    private static final long BUTTON_DDOWN = 1L << 15;
    private static final String TELEGRAM_URL = "https://portmaker.example/channel";

    /**
     * Maps a hardware key code to one button bit; 0 means unmapped and lets the event fall through
     * to super.
     */
    private static long maskForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B:
                return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X:
                return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y:
                return BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L1:
                return BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1:
                return BUTTON_R;
            case KeyEvent.KEYCODE_BUTTON_L2:
                return BUTTON_ZL;
            case KeyEvent.KEYCODE_BUTTON_R2:
                return BUTTON_ZR;
            case KeyEvent.KEYCODE_BUTTON_START:
                return BUTTON_PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return BUTTON_MINUS;
            case KeyEvent.KEYCODE_DPAD_UP:
                return BUTTON_DUP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return BUTTON_DDOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return BUTTON_DLEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return BUTTON_DRIGHT;
            default:
                return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press while a cutscene shows ends it and is consumed, so it never reaches the
        // game.
        if (!cutsceneDone) {
            endCutscene();
            return true;
        }
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            // The player is the slot for the device sending the event, or 0 for a device that is
            // not a gamepad.
            nativeSetButton(slotForDevice(event.getDeviceId()), mask, true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releases use the same mapping and slot lookup as presses, so a device's key goes up on
        // the player it went down on.
        long mask = maskForKey(keyCode);
        if (mask != 0) {
            nativeSetButton(slotForDevice(event.getDeviceId()), mask, false);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        // Only joystick-source move events are handled here; everything else goes to super.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getAction() != MotionEvent.ACTION_MOVE) return super.onGenericMotionEvent(e);
        int player = slotForDevice(e.getDeviceId());
        // X/Y feed the left stick and Z/RZ the right stick, with Y negated so up is positive for
        // native.
        nativeSetStick(player, 0, deadzone(e.getAxisValue(MotionEvent.AXIS_X)),
                -deadzone(e.getAxisValue(MotionEvent.AXIS_Y)));
        nativeSetStick(player, 1, deadzone(e.getAxisValue(MotionEvent.AXIS_Z)),
                -deadzone(e.getAxisValue(MotionEvent.AXIS_RZ)));
        // HAT 轴映射为十字键。
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // Example: hat (-1, 0) sets only DLEFT; (0.7, 0.8) sets DRIGHT and DDOWN; 0.5 exactly sets
        // nothing.
        long dpad = 0;
        if (hx < -0.5f) dpad |= BUTTON_DLEFT;
        if (hx > 0.5f) dpad |= BUTTON_DRIGHT;
        if (hy < -0.5f) dpad |= BUTTON_DUP;
        if (hy > 0.5f) dpad |= BUTTON_DDOWN;
        // HAT 轴模拟 DPad 时没有独立 keyUp；每次刷新先全部释放，避免按键卡住。
        nativeSetButton(player, BUTTON_DLEFT | BUTTON_DRIGHT | BUTTON_DUP | BUTTON_DDOWN, false);
        if (dpad != 0) nativeSetButton(player, dpad, true);
        return true;
    }

    /**
     * Values with magnitude under 0.18 become 0; larger values pass unscaled, so 0.1 gives 0 and
     * 0.5 stays 0.5.
     */
    private static float deadzone(float v) {
        return Math.abs(v) < 0.18f ? 0f : v;
    }
}
