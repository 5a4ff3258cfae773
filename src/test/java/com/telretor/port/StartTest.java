/*
 * Checks MainActivity's start path under Robolectric: unpacking bundled data into romfs, locating
 * the game module, choosing the save folder, the storage question and its answers, the splash
 * timing, lifecycle forwarding and cutscene playback. Tests prepare files on the fake external
 * storage, launch through Launch, and wait on ShadowMainActivity's static module, frames, surface
 * and paused fields, which the @Before reset clears. Engine-thread calls such as playCutscene are
 * made from a separate thread because they block until the main looper finishes the scene.
 */
package com.telretor.port;

import static com.telretor.port.Launch.launch;
import static com.telretor.port.Launch.root;
import static com.telretor.port.Launch.splash;
import static com.telretor.port.Launch.status;
import static com.telretor.port.Launch.step;
import static com.telretor.port.Launch.surface;
import static com.telretor.port.Launch.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, shared by every launch within one test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshEngine() {
        // Clears the static engine fields, since tests wait for module to become non-null.
        ShadowMainActivity.reset();
    }

    private File external(String path) {
        // Mounts the same fake card that Launch.launch adds, so these paths are the ones the app
        // uses.
        ShadowEnvironment.addExternalDir("sdcard");
        return new File(app.getExternalFilesDir(null), path);
    }

    private File documents() {
        // The app's public save folder under Documents, which the tests compare against saveDir.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Antonball");
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        // Creates the parent folders first and writes text as UTF-8.
        Files.writeString(f.toPath(), text);
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    private String bundled() throws Exception {
        // The bundled asset that unpacking must copy byte for byte.
        return new String(app.getAssets().open("romfs/game.win").readAllBytes());
    }

    /** Launches with the stand-in module and a surface, and waits for the engine's start. */
    private static ActivityController<MainActivity> started() {
        ActivityController<MainActivity> controller = launch(Launch.MODULE_DIR);
        surface(controller.get(), true);
        // Module becomes non-null only when the engine is started, so this waits for the start
        // itself rather than for a fixed time.
        assertTrue("engine started", until(() -> ShadowMainActivity.module != null, 10));
        return controller;
    }

    @Test
    public void firstLaunchUnpacksUsesDocumentsAndStartsEngineThenSplashWaits() throws Exception {
        // Taken before launch so the splash's 6 s is measured from the app's start.
        long t0 = SystemClock.uptimeMillis();
        MainActivity activity = started().get();
        File romfs = external("romfs");
        assertEquals(bundled(), read(new File(romfs, "game.win")));
        // The marker records the bundle version that was unpacked, here "1".
        assertEquals("1", read(new File(romfs, ".bundle_version")));
        assertEquals(Launch.MODULE_DIR + "/libantongame.so", ShadowMainActivity.module);
        assertEquals(romfs.getPath(), ShadowMainActivity.romfsDir);
        assertEquals(documents().getPath(), ShadowMainActivity.saveDir);
        assertEquals("LOADING...", status(activity).getText().toString());
        FrameLayout.LayoutParams game = (FrameLayout.LayoutParams) root(activity).getChildAt(0).getLayoutParams();
        assertEquals("16:9", 16f / 9, game.width / (float) game.height, 0.01f);
        // A 16:9 game view fills the width and is centred vertically, so its height plus twice the
        // top margin matches the root height within 1 px.
        assertEquals("letterboxed", root(activity).getHeight(), game.height + 2 * game.topMargin, 1);

        View splash = splash(activity);
        // clockMs 0 advances no looper time, so frames come only from the engine thread during the
        // real-time sleeps.
        assertTrue(until(() -> ShadowMainActivity.frames > 2, 0));
        // Idles to exactly 5.9 s after t0, just short of the splash's minimum time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 5900 - SystemClock.uptimeMillis()));
        assertNotNull("shown for 6 s", splash.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Both conditions now hold, 6 s elapsed and more than two frames drawn, so the splash is
        // removed.
        assertNull("gone after 6 s and 2 frames", splash.getParent());
    }

    @Test
    public void splashWithoutFramesStaysUntilItGivesUp() {
        // No surface is provided, so no frames are drawn and only the timeout can remove the
        // splash.
        View splash = splash(launch(Launch.MODULE_DIR).get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotNull(splash.getParent());
        // It is still shown at 30 s and gone by 61 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(splash.getParent());
    }

    @Test
    public void matchingMarkerKeepsDataAndAnotherMarkerUnpacksAgain() throws Exception {
        File game = external("romfs/game.win"), marker = external("romfs/.bundle_version");
        write(game, "kept");
        // A trailing newline still matches version "1", so the existing game.win stays.
        write(marker, "1\n");
        started();
        assertEquals("kept", read(game));

        // Cleared so the next until waits for the second start rather than passing at once.
        ShadowMainActivity.module = null;
        // A marker with another version makes the app unpack again and rewrite the marker.
        write(marker, "0");
        started();
        assertEquals(bundled(), read(game));
        assertEquals("1", read(marker));
    }

    @Test
    public void failedUnpackAndMissingModuleFailWithoutStartingTheEngine() throws Exception {
        File romfs = external("romfs");
        // A regular file at the romfs path makes creating the folder, and so the unpack, fail.
        write(romfs, "a file where the folder goes");
        MainActivity broken = launch(Launch.MODULE_DIR).get();
        // The data error shows before any surface exists.
        assertTrue(until(() -> "DATA ERROR".equals(status(broken).getText().toString()), 10));
        surface(broken, true);
        // The failure becomes FAILED, with a toast, once a surface arrives.
        assertTrue(until(() -> "FAILED".equals(status(broken).getText().toString()), 10));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not unpack the game data"));

        // The file is removed so this launch's unpack succeeds and only the module is missing.
        romfs.delete();
        // An empty temporary folder as nativeLibraryDir leaves no module to find.
        MainActivity activity = launch(Files.createTempDirectory("lib").toString()).get();
        surface(activity, true);
        assertTrue(until(() -> "FAILED".equals(status(activity).getText().toString()), 10));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Game module missing"));
        assertNull(ShadowMainActivity.module);
    }

    /** Launches without all-files access, with a surface, and answers the storage question. */
    private static MainActivity answered(int button) {
        // MODE_DEFAULT means no all-files access, which makes the app ask where to save.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), "com.telretor.port",
                AppOpsManager.MODE_DEFAULT);
        MainActivity activity = launch(Launch.MODULE_DIR).get();
        surface(activity, true);
        // Gives the app 1.5 s to show its dialog.
        step(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save files in Documents", shadowOf(dialog).getTitle().toString());
        // The engine does not start while the question is open.
        assertNull("waits for the answer", ShadowMainActivity.module);
        dialog.getButton(button).performClick();
        // Lets the click's posted work run.
        step(10);
        return activity;
    }

    @Test
    public void storageQuestionOncePerInstallAndNotNowUsesPrivateFolder() throws Exception {
        // Without the access Documents refuses writes on a device: a file in its place does that here.
        write(documents(), "no access");
        // "Not now" falls back to the private folder because the Documents path is blocked.
        answered(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(until(() -> ShadowMainActivity.module != null, 10));
        assertEquals(external("save").getPath(), ShadowMainActivity.saveDir);

        // Cleared so any dialog found below must come from the relaunch.
        ShadowAlertDialog.reset();
        launch(Launch.MODULE_DIR);
        step(3000);
        // The answer is remembered, so a later launch does not ask again.
        assertNull("asked once", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void allowOpensAllFilesSettingsAndTheReturnResumesTheStart() {
        MainActivity activity = answered(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen is opened for this package, identified by its package: URI.
        assertEquals("package:com.telretor.port", settings.getDataString());
        assertNull(ShadowMainActivity.module);

        // Returning from settings resumes the start regardless of the access outcome.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertTrue(until(() -> ShadowMainActivity.module != null, 10));
    }

    @Test
    public void allowWithoutSettingsScreensFallsBackToThePermissionWhoseAnswerResumesTheStart() {
        // A device whose only screen for this is the permission controller.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo controller = new ResolveInfo();
        controller.activityInfo = new ActivityInfo();
        controller.activityInfo.packageName = "com.android.permissioncontroller";
        controller.activityInfo.name = "GrantPermissionsActivity";
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Only the permission request intent resolves, and with checkActivities on the all-files
        // settings intent does not resolve.
        shadowOf(packages).addResolveInfoForIntent(packages.buildRequestPermissionsIntent(write), controller);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = answered(AlertDialog.BUTTON_POSITIVE);
        // The app falls back to requesting WRITE_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(write, request.requestedPermissions);
        assertNull(ShadowMainActivity.module);

        // Even a denial resumes the start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(until(() -> ShadowMainActivity.module != null, 10));
    }

    @Test
    public void privateSavesAreCopiedToDocumentsWithoutOverwriting() throws Exception {
        write(external("save/slot1.sav"), "private 1");
        write(external("save/slot2.sav"), "private 2");
        // slot2 already exists in Documents, so the private copy must not replace it.
        write(new File(documents(), "slot2.sav"), "documents 2");
        started();
        assertEquals("private 1", read(new File(documents(), "slot1.sav")));
        assertEquals("documents 2", read(new File(documents(), "slot2.sav")));
    }

    @Test
    public void lifecycleReachesEnginePauseOnlyOnChangeAndSurfaceBothWays() {
        ActivityController<MainActivity> controller = launch(Launch.MODULE_DIR);
        MainActivity activity = controller.get();
        surface(activity, true);
        // Creating the surface hands it to the engine.
        assertNotNull(ShadowMainActivity.surface);
        controller.pause();
        // Pausing the activity reaches the engine.
        assertTrue(ShadowMainActivity.paused);
        surface(activity, false);
        // Surface loss clears the engine's surface.
        assertNull(ShadowMainActivity.surface);
        surface(activity, true);
        // A new surface while paused does not unpause the engine.
        assertTrue("no unpause while paused", ShadowMainActivity.paused);
        controller.resume();
        assertFalse(ShadowMainActivity.paused);
        // Another surface while running must not add another pause entry.
        surface(activity, true);
        long pauses = ShadowLog.getLogsForTag(ShadowMainActivity.TAG).stream()
                .filter(l -> l.msg.startsWith("pause")).count();
        // Exactly two pause log lines, one for the pause and one for the resume.
        assertEquals(2, pauses);
        controller.pause().stop().destroy();
        // Destroy also leaves the engine without a surface.
        assertNull(ShadowMainActivity.surface);
    }

    /** Plays name from the engine's thread and returns its answer once it ends. */
    private static FutureTask<Boolean> play(MainActivity activity, String name) {
        // playCutscene blocks until the scene ends, so it runs on its own thread while the test
        // drives the main looper.
        FutureTask<Boolean> call = new FutureTask<>(() -> activity.playCutscene(name));
        new Thread(call, "engine").start();
        // The TAP TO SKIP label appears once the scene's views are on screen.
        assertTrue(until(() -> Launch.find(root(activity), "TAP TO SKIP") != null, 10));
        return call;
    }

    /** The cutscene's video view, added under its TAP TO SKIP label. */
    private static SurfaceView video(FrameLayout root) {
        // The video view is second to last, and its label is last.
        return (SurfaceView) root.getChildAt(root.getChildCount() - 2);
    }

    @Test
    public void cutsceneCoversGameAreaUntilTapEndKeyFailureOrDestroy() throws Exception {
        ActivityController<MainActivity> controller = started();
        MainActivity activity = controller.get();
        FrameLayout root = root(activity);
        // A file that does not exist returns false at once, without showing any views.
        assertFalse(activity.playCutscene("missing.webm"));
        File intro = external("romfs/intro.webm");
        write(intro, "video");
        write(external("romfs/broken.webm"), "not a video");
        // Registers intro as a 1000 ms video with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intro.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        FutureTask<Boolean> tapped = play(activity, "intro.webm");
        FrameLayout.LayoutParams game = (FrameLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
        FrameLayout.LayoutParams shown = (FrameLayout.LayoutParams) video(root).getLayoutParams();
        // The video view copies the game view's size and margins.
        assertEquals(game.width, shown.width);
        assertEquals(game.height, shown.height);
        assertEquals(game.leftMargin, shown.leftMargin);
        assertEquals(game.topMargin, shown.topMargin);
        Launch.touch(video(root), MotionEvent.ACTION_DOWN, 5, 5);
        Launch.touch(video(root), MotionEvent.ACTION_UP, 5, 5);
        // A tap skips the scene, and the call returns true.
        assertTrue(tapped.get(5, TimeUnit.SECONDS));
        // Ending the scene removes its views.
        assertNull(Launch.find(root, "TAP TO SKIP"));

        FutureTask<Boolean> played = play(activity, "intro.webm");
        // The video view needs its own surface before playback can begin.
        surface(video(root), true);
        step(10);
        // Ten ms into a 1000 ms video, the scene is still running.
        assertFalse("plays", played.isDone());
        step(1000);
        assertTrue(played.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> keyed = play(activity, "intro.webm");
        // Gamepad A also skips.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(keyed.get(5, TimeUnit.SECONDS));

        // No media info is registered for broken.webm, so playback fails once the surface exists,
        // and the call still returns true.
        FutureTask<Boolean> failed = play(activity, "broken.webm");
        surface(video(root), true);
        assertTrue(failed.get(5, TimeUnit.SECONDS));

        FutureTask<Boolean> destroyed = play(activity, "intro.webm");
        // Destroying the activity ends a running scene.
        controller.destroy();
        assertTrue(destroyed.get(5, TimeUnit.SECONDS));
    }
}
