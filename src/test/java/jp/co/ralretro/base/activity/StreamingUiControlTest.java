/*
 * Checks StreamingUiControl's static direction and stick helpers on a 100 by 100 rectangle. It
 * then drives a laid-out pad with real MotionEvents and records each message its Handler gets. The
 * touch test keeps the order the control needs: init, layout, touches, then stopSession.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralretro.base.gcdongle.GCMarkView;

/** The on-screen gamepad's rules: direction by angle, stick scaling, and the releases on stopSession. */
@RunWith(RobolectricTestRunner.class)
public class StreamingUiControlTest {

    @Test
    public void directionGoesClockwiseFromUp() {
        Rect pad = new Rect(0, 0, 100, 100);
        // Eight edge points go clockwise from top-centre and give 0 to 7. The last point, (60, 1),
        // lies about 11.5 degrees right of straight up (offset 10, -49) and still gives 0.
        float[][] points = {{50, 0}, {100, 0}, {100, 50}, {100, 100}, {50, 100}, {0, 100}, {0, 50}, {0, 0}, {60, 1}};
        int[] directions = {0, 1, 2, 3, 4, 5, 6, 7, 0};
        for (int i = 0; i < points.length; i++) {
            assertEquals(directions[i], StreamingUiControl.direction(pad, points[i][0], points[i][1]));
        }
    }

    @Test
    public void stickEdgeIs65535AndBeyondItGrows() {
        Rect stick = new Rect(0, 0, 100, 100);
        // With centre (50, 50) and radius 50, x 75 is half a radius right: 65535 * 25 / 50 =
        // 32767.5, kept as 32767. y 0 is a full radius up, giving -65535.
        assertArrayEquals(new int[]{32767, -65535}, StreamingUiControl.stickValues(stick, 75, 0));
        // x -50 is two radii left of centre, giving -131070, so values are not clamped at the
        // edge.
        assertArrayEquals(new int[]{-131070, 0}, StreamingUiControl.stickValues(stick, -50, 50));
    }

    @Test
    public void stopSessionReleasesWhatIsHeld() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout page = new FrameLayout(RuntimeEnvironment.getApplication());
        View key = new View(RuntimeEnvironment.getApplication());
        key.setTag("key:3");
        View dpad = new View(RuntimeEnvironment.getApplication());
        dpad.setTag("dpad");
        page.addView(key, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(100, 100);
        right.leftMargin = 200;
        page.addView(dpad, right);
        parent.addView(page);
        List<String> sent = new ArrayList<>();
        // The handler runs on the main looper, so nothing is recorded until that looper is idled.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what + ":" + java.util.Arrays.toString(msg.getData().getIntArray("sendValue")));
            }
        };
        StreamingUiControl control = new StreamingUiControl();
        control.StreamingUiControlInit(parent, page, new GCMarkView(RuntimeEnvironment.getApplication()), 0, handler);
        // Attaching and idling lays the views out, so getLocationInWindow below gives the key's
        // real position to aim at.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        key.getLocationInWindow(at);

        control.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0));
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = at[0] + 50;
        coords[0].y = at[1] + 50;
        coords[1].x = at[0] + 299;
        coords[1].y = at[1] + 50;
        // Finger 1 goes down at x 299, one pixel inside the pad's right edge (the pad spans 200 to
        // 300), at mid-height, which gives direction 2. Finger 0 stays on the key in the same
        // event.
        control.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
        control.stopSession();
        shadowOf(Looper.getMainLooper()).idle();

        // Presses arrive as what 2 with [key number, 1] and what 1 with [direction, 1].
        // stopSession's releases repeat them with 0, key first.
        assertEquals(List.of("2:[3, 1]", "1:[2, 1]", "2:[3, 0]", "1:[2, 0]"), sent);
    }
}
