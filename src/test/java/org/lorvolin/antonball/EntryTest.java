package org.lorvolin.antonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.telretor.port.Launch;
import com.telretor.port.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void distributorToastOncePerProcessWhenMainActivityHasFocus() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Entry);
        Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        idle(2000);
        assertEquals(0, ShadowToast.shownToastCount());

        ActivityController<MainActivity> main = Launch.launch(Launch.MODULE_DIR);
        idle(2000);
        assertEquals("no toast before focus", 0, ShadowToast.shownToastCount());
        main.windowFocusChanged(true);
        idle(300);
        assertEquals("MODSHOP.EXAMPLE", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        main.pause().resume();
        idle(2000);
        assertEquals("once per process", 1, ShadowToast.shownToastCount());
    }
}
