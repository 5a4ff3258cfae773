/*
 * Exercises the port's input handling under Robolectric: on-screen buttons and stick, the layout
 * editor and its saved preferences, physical gamepads in player slots, the back key and the
 * channel button. Each test launches MainActivity through Launch, drives it with synthetic touch,
 * key and motion events, and reads the results from ShadowMainActivity's static buttons, sticks
 * and connected arrays. Those arrays are static, so the @Before reset must run before every test.
 * Toasts, preferences and started intents are checked through Robolectric shadows.
 */
package com.telretor.port;

import static com.telretor.port.Launch.find;
import static com.telretor.port.Launch.launch;
import static com.telretor.port.Launch.root;
import static com.telretor.port.Launch.step;
import static com.telretor.port.Launch.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    /** Children of the root, in the order MainActivity adds them. */
    private static final int STICK = 1, BUTTON_A = 3;

    @Before
    public void freshEngine() {
        // ShadowMainActivity keeps engine state in static fields, so without this reset button
        // bits and stick values from the previous test would remain.
        ShadowMainActivity.reset();
    }

    private static MainActivity launched() {
        // setup() runs the activity through create, start and resume, and the 3 s step lets work
        // posted during startup run before any event is sent.
        MainActivity activity = launch(Launch.MODULE_DIR).get();
        step(3000);
        return activity;
    }

    private static FrameLayout.LayoutParams placed(View view) {
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    private static void click(MainActivity activity, String label) {
        find(root(activity), label).performClick();
    }

    private static void press(MainActivity activity, int deviceId, int keyCode, int action) {
        // Down and event times are 0, and deviceId picks the player: the tests pass -1 for a key
        // that has no device, which the app treats as player 0.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private static void back(MainActivity activity) {
        // Sends both halves so the app sees a complete press and release, as a real back key
        // would.
        press(activity, -1, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN);
        press(activity, -1, KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
    }

    @Test
    public void touchButtonsAndStickDrivePlayerZero() {
        MainActivity activity = launched();
        // The "+" button is found by its label, and A by its child index because it is matched
        // through BUTTON_A.
        View a = root(activity).getChildAt(BUTTON_A), plus = find(root(activity), "+");
        touch(a, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(1L, ShadowMainActivity.buttons[0]);
        touch(a, MotionEvent.ACTION_UP, 5, 5);
        touch(plus, MotionEvent.ACTION_DOWN, 5, 5);
        // A is already released, so only bit 10 should remain: the test expects A on bit 0 and "+"
        // on bit 10 of player 0's mask.
        assertEquals(1L << 10, ShadowMainActivity.buttons[0]);
        touch(plus, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(0L, ShadowMainActivity.buttons[0]);

        View stick = root(activity).getChildAt(STICK);
        // c is the stick view's centre in its own coordinates, and radius is the full-deflection
        // distance the test assumes, 0.42 of the half width.
        float c = stick.getWidth() / 2f, radius = c * 0.42f;
        // The offset (+500, -500) is far beyond the radius, so the expected value is clamped to
        // unit length in the same direction, 0.7071 on each axis, with screen-up giving a positive
        // y.
        touch(stick, MotionEvent.ACTION_DOWN, c + 500, c - 500);
        assertArrayEquals(new float[]{0.7071f, 0.7071f, 0, 0}, ShadowMainActivity.sticks[0], 0.001f);
        // Moving half the radius downward gives (0, +radius/2) in screen terms, which reads as
        // -0.5 on y because the y axis is inverted.
        touch(stick, MotionEvent.ACTION_MOVE, c, c + radius / 2);
        assertArrayEquals(new float[]{0, -0.5f, 0, 0}, ShadowMainActivity.sticks[0], 0.001f);
        touch(stick, MotionEvent.ACTION_UP, c, c);
        // Lifting the finger must zero all four values, not only the two that this stick drives.
        assertArrayEquals(new float[4], ShadowMainActivity.sticks[0], 0);
    }

    @Test
    public void editorSelectsDragsAndKeepsSizeAndAlphaInBounds() {
        MainActivity activity = launched();
        // Density converts the dp limits asserted below into the pixel widths of the layout
        // params.
        float dp = activity.getResources().getDisplayMetrics().density;
        TextView edit = (TextView) find(root(activity), "EDIT");
        // Together with launched()'s step this is 7 s without touches, long enough for the EDIT
        // label to fade to its idle alpha.
        step(4000);
        assertEquals("dims when idle", 0.18f, edit.getAlpha(), 0.01f);
        edit.performClick();
        assertEquals("DONE", edit.getText().toString());
        click(activity, "SIZE+");
        // With no control selected, SIZE+ only shows a toast and changes nothing.
        assertEquals("Tap a control first", ShadowToast.getTextOfLatestToast());

        View a = root(activity).getChildAt(BUTTON_A);
        int left = placed(a).leftMargin, top = placed(a).topMargin;
        // In edit mode a down on a control selects it, and the move from (100,100) to (130,90)
        // shifts its margins by the same delta, +30 and -10.
        touch(a, MotionEvent.ACTION_DOWN, 100, 100);
        touch(a, MotionEvent.ACTION_MOVE, 130, 90);
        touch(a, MotionEvent.ACTION_UP, 130, 90);
        assertEquals(left + 30, placed(a).leftMargin);
        assertEquals(top - 10, placed(a).topMargin);
        // The drag happened in edit mode, so the engine must not see a press of A.
        assertEquals("moved, not pressed", 0L, ShadowMainActivity.buttons[0]);

        // Thirty steps are more than enough to reach the cap, so the assertion checks the 160 dp
        // limit rather than a step size.
        for (int i = 0; i < 30; i++) click(activity, "SIZE+");
        assertEquals(Math.round(160 * dp), a.getLayoutParams().width);
        for (int i = 0; i < 30; i++) click(activity, "SIZE-");
        // Twenty steps push alpha past its maximum, and the view is expected to stop at exactly 1.
        for (int i = 0; i < 20; i++) click(activity, "ALPHA+");
        assertEquals(1f, a.getAlpha(), 0);
        for (int i = 0; i < 20; i++) click(activity, "ALPHA-");
        // After driving size and alpha to their floors, SAVE should store 36 for the size and 24
        // for the alpha under A's keys.
        click(activity, "SAVE");
        SharedPreferences prefs = activity.getSharedPreferences("telretor_port", 0);
        assertEquals(36f, prefs.getFloat("pad_a_size", 0), 0.01f);
        assertEquals(24, prefs.getInt("pad_a_alpha", 0));

        View stick = root(activity).getChildAt(STICK);
        // A down and up on the stick selects it in edit mode, so the size buttons now act on the
        // stick.
        touch(stick, MotionEvent.ACTION_DOWN, 5, 5);
        touch(stick, MotionEvent.ACTION_UP, 5, 5);
        for (int i = 0; i < 60; i++) click(activity, "SIZE+");
        // The stick has its own, larger cap of 300 dp.
        assertEquals(Math.round(300 * dp), stick.getLayoutParams().width);
    }

    @Test
    public void hiddenPadAndSavedLayoutSurviveRelaunchUnlessLayoutVersionDiffers() {
        MainActivity first = launched();
        View a = root(first).getChildAt(BUTTON_A);
        int left = placed(a).leftMargin;
        click(first, "EDIT");
        touch(a, MotionEvent.ACTION_DOWN, 100, 100);
        // The drag moves A 40 px to the left before SAVE stores the new position.
        touch(a, MotionEvent.ACTION_MOVE, 60, 100);
        click(first, "SAVE");
        click(first, "HIDE PAD");
        assertEquals(View.GONE, a.getVisibility());

        // The second launch runs in the same application, so the preferences written by the first
        // one are read back, including the hidden state.
        MainActivity second = launched();
        View moved = root(second).getChildAt(BUTTON_A);
        assertEquals(View.GONE, moved.getVisibility());
        // The position saved before the relaunch is applied: 40 px left of the default.
        assertEquals(left - 40, placed(moved).leftMargin);
        click(second, "EDIT");
        click(second, "SHOW PAD");
        assertEquals(View.VISIBLE, moved.getVisibility());
        // RESET puts A back at its default margin.
        click(second, "RESET");
        assertEquals(left, placed(moved).leftMargin);

        click(second, "SAVE");
        // A stored layout tagged with a different pad_layout_version is ignored, even though it
        // holds a position for A.
        second.getSharedPreferences("telretor_port", 0).edit()
                .putFloat("pad_a_x", 0).putInt("pad_layout_version", 3).commit();
        assertEquals("another layout version is ignored", left, placed(root(launched()).getChildAt(BUTTON_A)).leftMargin);
    }

    private static InputDevice gamepad(int id) {
        // The device reports both gamepad and joystick sources, so the app counts it as a
        // controller.
        return new InputDevice.Builder().setId(id).setName("pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
    }

    private static void move(MainActivity activity, int deviceId, MotionEvent.PointerCoords axes) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        // A single-pointer ACTION_MOVE from a joystick source carries the axis values in
        // PointerCoords, with deviceId choosing the slot.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{axes},
                0, 0, 1, 1, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    @Test
    public void gamepadsTakeFreeSlotsAndSendKeysSticksAndHat() {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // The devices are registered before launch, so the app finds them when it enumerates input
        // devices at start.
        shadowOf(input).addInputDevice(gamepad(11));
        shadowOf(input).addInputDevice(gamepad(12));
        MainActivity activity = launched();
        // Devices 11 and 12 take the first two free slots in order, so device 12 is player 1.
        assertTrue(ShadowMainActivity.connected[0] && ShadowMainActivity.connected[1]);

        press(activity, 12, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
        press(activity, -1, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
        assertEquals(1L, ShadowMainActivity.buttons[1]);
        // The keyboard's d-pad up lands in player 0 on bit 13.
        assertEquals("keyboard is player 0", 1L << 13, ShadowMainActivity.buttons[0]);

        MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
        axes.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        axes.setAxisValue(MotionEvent.AXIS_Y, -0.4f);
        axes.setAxisValue(MotionEvent.AXIS_Z, 0.1f);
        axes.setAxisValue(MotionEvent.AXIS_RZ, 0.9f);
        axes.setAxisValue(MotionEvent.AXIS_HAT_X, -1f);
        axes.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
        move(activity, 12, axes);
        // Expected mapping: X passes through, Y is inverted, Z of 0.1 reads as 0, and RZ is
        // inverted into the fourth slot.
        assertArrayEquals(new float[]{0.5f, 0.4f, 0, -0.9f}, ShadowMainActivity.sticks[1], 0.001f);
        // A hat value of -1 on x sets left (bit 12) and +1 on y sets down (bit 15), on top of A
        // held since the earlier press.
        assertEquals("A, d-pad left and down", 1L | 1L << 12 | 1L << 15, ShadowMainActivity.buttons[1]);
        axes.setAxisValue(MotionEvent.AXIS_HAT_X, 0);
        axes.setAxisValue(MotionEvent.AXIS_HAT_Y, 0);
        move(activity, 12, axes);
        // Zeroing both hat axes must clear both hat bits, while A stays down because no key-up was
        // sent.
        assertEquals("hat released", 1L, ShadowMainActivity.buttons[1]);

        // The system tells the app's listener; Robolectric's input manager does not.
        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(activity, "deviceListener");
        shadowOf(input).removeInputDevice(12);
        // Removing device 12 frees slot 1.
        listener.onInputDeviceRemoved(12);
        assertFalse(ShadowMainActivity.connected[1]);
        shadowOf(input).addInputDevice(gamepad(13));
        // New device 13 takes the freed slot 1.
        listener.onInputDeviceAdded(13);
        assertTrue(ShadowMainActivity.connected[1]);
        press(activity, 13, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN);
        // Expected 3: B sets bit 1, and bit 0 from the earlier A press on device 12 is still in
        // slot 1.
        assertEquals(1L | 2L, ShadowMainActivity.buttons[1]);
    }

    @Test
    public void backLeavesEditingElseNeedsTwoPressesWithinTwoSeconds() {
        MainActivity activity = launched();
        click(activity, "EDIT");
        // While editing, back only leaves the editor and shows a toast, so the activity keeps
        // running.
        back(activity);
        assertEquals("Touch layout active", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        back(activity);
        // The first back outside the editor only warns.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2.1 s outside the 2 s window makes the next back count as a new first press
        // again.
        step(2100);
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        // A second press inside the window finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelButtonShowsPressedArtAndOpensChannelOrToasts() {
        MainActivity activity = launched();
        ArrayList<View> found = new ArrayList<>();
        // The channel button has no text, so it is found by its content description.
        root(activity).findViewsWithText(found, "Telegram", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton channel = (ImageButton) found.get(0);
        Bitmap normal = ((BitmapDrawable) channel.getDrawable()).getBitmap();
        touch(channel, MotionEvent.ACTION_DOWN, 5, 5);
        // While pressed, the button shows a different bitmap.
        assertNotSame(normal, ((BitmapDrawable) channel.getDrawable()).getBitmap());
        touch(channel, MotionEvent.ACTION_UP, 5, 5);
        assertSame(normal, ((BitmapDrawable) channel.getDrawable()).getBitmap());
        // Releasing restores the normal bitmap and starts an ACTION_VIEW intent for the channel
        // address.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://portmaker.example/channel", view.getDataString());

        // With checkActivities on, starting an intent that no activity resolves throws, which
        // sends the app into its toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(channel, MotionEvent.ACTION_DOWN, 5, 5);
        touch(channel, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("No browser to open https://portmaker.example/channel", ShadowToast.getTextOfLatestToast());
    }
}
