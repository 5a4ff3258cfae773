/*
 * Provides the system-side steps the tests need, plus a runnable start test that boots
 * MainActivity and watches its splash. launch sets the module folder and external storage and then
 * runs the activity through setup; surface feeds the game view's holder callbacks; step and until
 * advance real time and the main looper's clock together; touch, root, splash, status and find
 * reach into the view tree. InputTest and StartTest call these statically, and splash and status
 * depend on the view nesting that MainActivity builds.
 */
package com.telretor.port;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: does the Android system's part and no more, launches MainActivity through the
 * manifest under Robolectric and runs it until the splash is gone, printing the app's log and each
 * splash status. Run it with {@code mvn -q test -Dtest=Launch}. The tests reuse its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Where the installer would have put the game module: the stand-in's folder. */
    public static final String MODULE_DIR = new File("stubs/engine").getAbsolutePath();

    @Test
    public void start() {
        // Sends the app's android.util.Log output to the console so it appears alongside the
        // splash lines.
        ShadowLog.stream = System.out;
        // The focus is given here, because launch leaves that to the caller.
        ActivityController<MainActivity> controller = launch(MODULE_DIR).windowFocusChanged(true);
        MainActivity activity = controller.get();
        // Without a surface the engine has nothing to render, and the splash waits for frames.
        surface(activity, true);
        ViewGroup splash = splash(activity);
        TextView status = status(activity);
        String shown = "";
        // Up to 1000 steps of 150 ms, 150 s of looper time, and a status is printed only when its
        // text changes.
        for (int i = 0; i < 1000 && splash.getParent() != null; i++) {
            if (!shown.equals(status.getText().toString())) {
                shown = status.getText().toString();
                System.out.println("splash: " + shown);
            }
            step(150);
        }
        System.out.println((splash.getParent() == null ? "splash: gone" : "splash: still shown") + " at "
                + SystemClock.uptimeMillis() + " ms, engine frames " + ShadowMainActivity.frames);
        // Tears down in lifecycle order so the engine gets its pause and surface loss before
        // destroy.
        controller.pause().stop().destroy();
    }

    /**
     * The installer's part (nativeLibraryDir) and the device's (external storage), then the launch
     * through the manifest. The window gets its focus from the caller.
     */
    public static ActivityController<MainActivity> launch(String nativeLibraryDir) {
        // The app looks for its game module in nativeLibraryDir, and StartTest expects the path to
        // be this folder plus "/libantongame.so".
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
        // Mounts external storage, which the unpack and save folders live on.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup() goes through create, start, postCreate, resume and visible, so the activity is
        // running on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The compositor's part: hands the game view's callbacks a real Surface, or takes it away. */
    public static void surface(MainActivity activity, boolean created) {
        // The game view is the root's first child.
        surface((SurfaceView) root(activity).getChildAt(0), created);
    }

    public static void surface(SurfaceView view, boolean created) {
        // getSurface is overridden so the app's callbacks receive a real Surface backed by a
        // SurfaceTexture.
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Every callback registered on the view's holder is told, so the app's own callback and
        // any others see the same surface.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) callback.surfaceCreated(holder);
            else callback.surfaceDestroyed(holder);
        }
    }

    /** Real time for the app's and the engine's threads, then clockMs of the main looper. */
    public static void step(long clockMs) {
        try {
            // Idling the looper only advances its fake clock, so this short real sleep gives the
            // app's and the engine's background threads time to run.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Advances the main looper's clock by clockMs and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
    }

    /** Steps in clockMs until done holds; false if it never does within 1000 steps. */
    public static boolean until(BooleanSupplier done, long clockMs) {
        // With clockMs 10 this allows 10 s of looper time and about 5 s of real time before giving
        // up.
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) return true;
            step(clockMs);
        }
        // One last check after the final step, so a condition met on that step still counts.
        return done.getAsBoolean();
    }

    /** A finger's part: one touch event at x, y in the view's own coordinates. */
    public static void touch(View view, int action, float x, float y) {
        // Down and event times are 0 and the meta state is empty, which is enough for the
        // listeners under test.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    public static FrameLayout root(MainActivity activity) {
        // The content frame's first child is the app's root layout, whose children the tests
        // index.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The splash layer, which holds the title's block and, last, the status line, while shown. */
    public static ViewGroup splash(MainActivity activity) {
        // The title's text view sits two levels below the splash layer, so its parent's parent is
        // the layer itself.
        return (ViewGroup) find(root(activity), "ANTONBALL\nDELUXE").getParent().getParent();
    }

    /** The splash's status line. */
    public static TextView status(MainActivity activity) {
        ViewGroup splash = splash(activity);
        // The status line is the layer's last child.
        return (TextView) splash.getChildAt(splash.getChildCount() - 1);
    }

    /** The view showing text, or null. */
    public static View find(View view, String text) {
        // Depth-first, pre-order search on exact text, where the first match wins, so a duplicate
        // label deeper in the tree is never returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
