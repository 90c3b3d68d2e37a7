/*
 * Drives one streaming session through the on-screen gamepad of modes 0 to 3 and checks the lines
 * the game server receives and how the overlay follows the settings. A SessionHarness starts the
 * activity, and the test waits for the token to reach the server and for the progress fragment to
 * go before touching anything. The helpers turn a control's tag into its centre in the window and
 * dispatch touches through the activity, idling the main looper after each one. Settings are
 * written to the default preferences and picked up by a pause and resume. The steps share one
 * activity and build on each other, so their order matters.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The on-screen gamepad of each mode, and its settings, against the game server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class GamepadOverlayTest {

    /**
     * Set once the session has started and shared by the helpers and the single test.
     */
    private SessionHarness h;
    private ActivityController<StreamingModeActivity> controller;
    private StreamingModeActivity activity;

    /**
     * Searches the whole window by tag and returns null when the current mode has no such control,
     * which the mode checks rely on.
     */
    private View control(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * Centre in window coordinates: a view at (100, 300) that is 80 by 80 gives (140, 340), the
     * same space dispatchTouchEvent takes.
     */
    private float[] centre(View v) {
        int[] l = new int[2];
        v.getLocationInWindow(l);
        return new float[]{l[0] + v.getWidth() / 2f, l[1] + v.getHeight() / 2f};
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both zero; idling afterwards lets work the activity posted
        // run before the next event.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String tag) {
        float[] c = centre(control(tag));
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
    }

    /** Changes a setting and comes back to the game, as from the settings screen. */
    private void setting(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Only Boolean and String values are handled; any other type fails the String cast.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the value is in place before the pause and resume that
        // make the activity read it again.
        editor.commit();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachModeSendsItsControlsAndFollowsTheSettings() throws Exception {
        h = new SessionHarness();
        controller = h.start(h.intent("token-0123456789", "0x200"));
        activity = controller.get();
        h.waitForLine("TOKEN token-0123456789");
        // The progress fragment being gone is taken as rendering having started.
        SessionHarness.waitFor("render start", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") == null);

        // mode 0: D-pad, button, stick (clamped by the activity) and the pointer
        float[] d = centre(control("dpad"));
        // Press right of the D-pad's centre, slide above it and release; this gesture should
        // produce the three sendInput 10000 lines in expected.
        touch(MotionEvent.ACTION_DOWN, d[0] + 40, d[1]);
        touch(MotionEvent.ACTION_MOVE, d[0], d[1] - 40);
        touch(MotionEvent.ACTION_UP, d[0], d[1] - 40);
        h.waitForLine("sendInput 10000 -1");
        tap("key:1");
        float[] s = centre(control("analogl"));
        touch(MotionEvent.ACTION_DOWN, s[0], s[1]);
        // Drags a full stick width to the right, further than the stick reaches, so the value the
        // server gets is the clamped one.
        touch(MotionEvent.ACTION_MOVE, s[0] + control("analogl").getWidth(), s[1]);
        touch(MotionEvent.ACTION_UP, s[0], s[1]);
        // A spot away from every control goes to the pointer: the down and move each send a
        // sendMouse with their coordinates, and the press and release send sendInput 258 1 and 0.
        touch(MotionEvent.ACTION_DOWN, 400, 140);
        touch(MotionEvent.ACTION_MOVE, 410, 150);
        touch(MotionEvent.ACTION_UP, 410, 150);
        h.waitForLine("sendInput 258 0");
        // containsAll ignores order and repeats, so this checks that each line arrived, not the
        // order they arrived in.
        String[] expected = {"sendInput 10000 2", "sendInput 10000 0", "sendInput 10000 -1",
                "sendInput 1 1", "sendInput 1 0", "sendInput 128 65535", "sendInput 129 0", "sendInput 128 0",
                "sendMouse 256 400 257 140", "sendInput 258 1", "sendMouse 256 410 257 150", "sendInput 258 0"};
        h.waitFor("mode 0 input", () -> h.server.received().containsAll(java.util.Arrays.asList(expected)));

        // opacity, then fade-out and its return at the next touch
        View page = (View) control("dpad").getParent();
        setting("stremaing_gamepad_alpha_key", "3");
        touch(MotionEvent.ACTION_DOWN, 400, 140);
        touch(MotionEvent.ACTION_UP, 400, 140);
        // The opacity setting "3" is expected to give an alpha of 0.15.
        assertEquals(0.15f, page.getAlpha(), 0.001f);
        setting("streaming_gamepad_fadeout_checkbox_key", true);
        touch(MotionEvent.ACTION_DOWN, 400, 140);
        touch(MotionEvent.ACTION_UP, 400, 140);
        // Seven seconds of looper time with no touch let the fade-out run to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(0f, page.getAlpha(), 0.001f);
        // A new down restores the set opacity at once, before the up.
        touch(MotionEvent.ACTION_DOWN, 400, 140);
        assertEquals(0.15f, page.getAlpha(), 0.001f);
        touch(MotionEvent.ACTION_UP, 400, 140);

        // a hidden gamepad leaves every touch to the pointer
        setting("streaming_gamepad_show_checkbox_key", false);
        touch(MotionEvent.ACTION_DOWN, 400, 140);
        touch(MotionEvent.ACTION_UP, 400, 140);
        assertEquals(View.INVISIBLE, page.getVisibility());
        tap("key:1");
        // Counts are minimums: at least five pointer presses must have reached the server, and
        // key:1's press is still seen only as its earlier one.
        h.waitForLine("sendInput 258 1", 5);
        h.waitForLine("sendInput 1 1", 1);
        setting("streaming_gamepad_show_checkbox_key", true);

        // mode 1 rebuilds the overlay with its own set
        setting("stremaing_gamepad_mode_key", "1");
        // After the rebuild for mode 1 there is no left stick, so the lookup finds nothing.
        assertNull(control("analogl"));
        tap("key:5");
        h.waitForLine("sendInput 5 0");

        // mode 2: sticks and buttons
        setting("stremaing_gamepad_mode_key", "2");
        assertNull(control("dpad"));
        float[] r = centre(control("analogr"));
        // Press a quarter of the stick's height below its centre; the server should get sendInput
        // 131 32767.
        touch(MotionEvent.ACTION_DOWN, r[0], r[1] + control("analogr").getHeight() / 4f);
        touch(MotionEvent.ACTION_UP, r[0], r[1]);
        h.waitForLine("sendInput 131 32767");

        // mode 3: two pages and the switch between them
        setting("stremaing_gamepad_mode_key", "3");
        // key:6 sits on the second page of mode 3, which starts hidden.
        View page42 = (View) control("key:6").getParent();
        assertEquals(View.INVISIBLE, page42.getVisibility());
        tap("modechg");
        assertEquals(View.VISIBLE, page42.getVisibility());
        // The switch moves the static gamepad_mode from 3 to 4, and back to 3 on return.
        assertEquals(4, StreamingModeActivity.gamepad_mode);
        tap("key:6");
        h.waitForLine("sendInput 6 1");
        // The second page has its own modechg control; searching inside page42 avoids the first
        // page's control with the same tag.
        float[] back = centre(page42.findViewWithTag("modechg"));
        touch(MotionEvent.ACTION_DOWN, back[0], back[1]);
        touch(MotionEvent.ACTION_UP, back[0], back[1]);
        assertEquals(View.INVISIBLE, page42.getVisibility());
        assertEquals(3, StreamingModeActivity.gamepad_mode);
    }
}
