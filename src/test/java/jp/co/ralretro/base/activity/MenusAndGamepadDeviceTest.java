/*
 * Checks that the menu control, the system menu, the settings button, a physical gamepad and the
 * ENDCALL key each lead to the right server lines or screens. The menu part touches the menu
 * control, then advances looper time to see it hide after three seconds. The gamepad part adds and
 * removes devices on Robolectric's shadow InputManager and sends key and joystick events through
 * the activity. The expected device lines are awaited afterwards, and they number connected pads
 * in slots separate from Android's device ids. The session ends with ENDCALL, a reconnect and a
 * close reason that shows no notice.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import jp.co.ralretro.base.nativeInterface.GCGamePad;
import jp.co.sqex.game.ff10.R;

/** The menus (the menu control, system menu, settings, ENDCALL) and a physical gamepad. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class MenusAndGamepadDeviceTest {

    @Test
    public void menusAndAPhysicalGamepadReachTheServer() throws Exception {
        SessionHarness h = new SessionHarness();
        StreamingModeActivity activity = h.start(h.intent("token-0123456789", "0x200")).get();
        h.waitForLine("TOKEN token-0123456789");
        SessionHarness.waitFor("render start", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") == null);

        // The menu control shows the menu for three seconds
        View menu = activity.getWindow().getDecorView().findViewWithTag("menu");
        int[] l = new int[2];
        menu.getLocationInWindow(l);
        // A touch five pixels inside the menu control's top-left corner opens the system menu and
        // the settings button.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, l[0] + 5, l[1] + 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, l[0] + 5, l[1] + 5, 0));
        View systemMenu = activity.findViewById(R.id.system_menu);
        assertEquals(View.VISIBLE, systemMenu.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
        // 3.1 seconds of looper time, just past the three seconds, hides the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, systemMenu.getVisibility());
        // The click still works on the hidden view, and it must send a press and then a release.
        systemMenu.performClick();
        h.waitForLine("sendInput 20 0");
        // The release's index being the press's plus one means no other line came between them.
        assertEquals(h.server.received().indexOf("sendInput 20 1") + 1, h.server.received().indexOf("sendInput 20 0"));
        activity.findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamingModePreferenceActivity.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the userinfo from the session intent.
        assertEquals("a1b2c3d4e5f60718", settings.getStringExtra("userinfo"));

        // A gamepad is plugged in, pressed, moved and unplugged
        InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // Pad 7 is the first one connected, so it takes slot 1 in the device lines.
        InputDevice pad = plug(activity, inputManager, 7);
        // Both keys are pressed first and then both are released.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            for (int key : new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_UP}) {
                press(activity, pad, action, key);
            }
        }
        // Pad 8 is added while pad 7 is still in, so 7 keeps its slot.
        plug(activity, inputManager, 8);
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // A joystick move on device 7 with AXIS_X at 0.5 and nothing else set; the server should
        // get sendDeviceAnalogAxis 1 0 16384.
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(pad);
        activity.dispatchGenericMotionEvent(stick);
        // Removing pad 7 should send the unplug line for slot 1.
        shadowOf(inputManager).removeInputDevice(7);
        // Each line is waited for in turn, but each wait only counts matches, so the order of
        // arrival is not checked.
        for (String line : new String[]{"sendDevicePlugged 1 Generic X-Box pad 2", "sendDeviceAxis 1 96 1",
                "sendDeviceAxis 1 2050 -1", "sendDeviceAxis 1 96 0", "sendDeviceAxis 1 2050 0",
                "sendDeviceAnalogAxis 1 0 16384", "sendDeviceUnplugged 1"}) {
            h.waitForLine(line);
        }
        // the pad plugged in next takes the free number, not the one pad 8 holds
        plug(activity, inputManager, 9);
        // A count of two means the plugged line for slot 1 arrived again, this time for pad 9.
        h.waitForLine("sendDevicePlugged 1 Generic X-Box pad 2", 2);
        shadowOf(inputManager).removeInputDevice(8);
        shadowOf(inputManager).removeInputDevice(9);

        // ENDCALL stops the session; a close reason without a notice ends it
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENDCALL));
        // ENDCALL stops the client; the reconnect then lets close reason 5 reach the activity,
        // which finishes without a dialog.
        SessionHarness.waitFor("the client to stop", () -> !GCGamePad.sendInput(0, 0));
        h.reconnect("token-0123456789");
        h.server.send("CLOSE 5 -1");
        SessionHarness.waitFor("the end", activity::isFinishing);
    }

    /**
     * Builds a pad with gamepad and joystick sources and X and Y ranges from -1 to 1 and registers
     * it with the shadow InputManager. It then sends a B release from the pad through the
     * activity, so the activity receives an event from the new device.
     */
    private static InputDevice plug(StreamingModeActivity activity, InputManager inputManager, int id) {
        InputDevice pad = new InputDevice.Builder().setId(id).setName("Generic X-Box pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f).build();
        shadowOf(inputManager).addInputDevice(pad);
        press(activity, pad, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);
        return pad;
    }

    private static void press(StreamingModeActivity activity, InputDevice pad, int action, int key) {
        // The event carries the pad's id and the gamepad source, and the shadow's device is set so
        // that getDevice returns the pad.
        KeyEvent event = new KeyEvent(0, 0, action, key, 0, 0, pad.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
        shadowOf(event).setDevice(pad);
        activity.dispatchKeyEvent(event);
    }
}
