/*
 * Runs a session whose start game shows the exit layout and checks that the menu button shows the
 * exit menu and settings, that the menu closes on its own after the 3000 ms delay, and that the
 * exit confirmation ends the session only when accepted.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.ApplicationConfig;

/** A start game without a gamepad shows the exit layout. */
@RunWith(RobolectricTestRunner.class)
public class ExitLayoutTest {

    @Test
    public void menuImageShowsExitWhoseConfirmationEndsTheSession() throws Exception {
        // Static and read when the session starts, so it is set before the harness starts the
        // activity.
        ApplicationConfig.mStartGame = "SquareEnixFFXECalm";
        SessionHarness h = new SessionHarness();
        StreamingModeActivity activity = h.start(h.intent("token-0123456789", "0x200")).get();
        h.waitForLine("TOKEN token-0123456789");
        // The layout is only touched once the progress dialog is gone.
        SessionHarness.waitFor("render start", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") == null);

        View exit = activity.findViewById(R.id.exit_menu);
        assertEquals(View.GONE, exit.getVisibility());
        activity.findViewById(R.id.gamepad_menu_button).performClick();
        assertEquals(View.VISIBLE, exit.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings).getVisibility());
        // 3100 ms moves the main looper just past the 3000 ms menu close delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.GONE, exit.getVisibility());

        exit.performClick();
        SessionHarness.waitForDialog(activity, R.string.inputonly_gamepad_exit);
        // The negative button keeps the session running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        exit.performClick();
        SessionHarness.waitForDialog(activity, R.string.inputonly_gamepad_exit);
        // OK ends the session, which finishes the activity.
        SessionHarness.clickOk();
        SessionHarness.waitFor("the end", activity::isFinishing);
    }
}
