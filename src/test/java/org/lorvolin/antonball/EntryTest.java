/*
 * Checks the application class Entry and its one-time toast: it shows only after a MainActivity
 * window gains focus, never for other activities, and only once per process.
 */
package org.lorvolin.antonball;

import static com.telretor.port.Launch.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telretor.port.Launch;
import com.telretor.port.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    @Test
    public void distributorToastOncePerProcessWhenMainActivityHasFocus() {
        // The manifest makes Robolectric create Entry as the application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        step(2000);
        // Focus on an activity that is not MainActivity must not show the toast.
        assertEquals(0, ShadowToast.shownToastCount());

        ActivityController<MainActivity> main = Launch.launch(Launch.MODULE_DIR);
        step(2000);
        // Launching MainActivity is not enough, because the toast waits for window focus.
        assertEquals("no toast before focus", 0, ShadowToast.shownToastCount());
        main.windowFocusChanged(true);
        // Advancing 300 ms after focus is enough for the toast to appear.
        step(300);
        assertEquals("MODSHOP.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        main.pause().resume();
        step(2000);
        // A pause and resume within the same process must not repeat it.
        assertEquals("once per process", 1, ShadowToast.shownToastCount());
    }
}
