/*
 * Runs one normal session from the connection to its end and checks the server's lines, the
 * notifications and the dialogs. Connecting waits for a surface, so giveSurface is called by hand
 * here, after checking that nothing was sent before it. Going to the background, and the stop
 * broadcast, each raise one notification, which returning or the resume broadcast clears. App
 * messages for another title or a failed game start each bring their error dialog. The close
 * reasons that show a notice then run in turn, with a reconnect between them.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.ralretro.base.nativeInterface.GCGamePad;
import jp.co.sqex.game.ff10.R;

/** Connecting, app messages, endings and the background of one normal session (one StreamingModeActivity a JVM). */
@RunWith(RobolectricTestRunner.class)
public class StreamingSessionTest {

    @Test
    public void normalSessionConnectsSleepsAndEndsOnTheServersWord() throws Exception {
        SessionHarness h = new SessionHarness();
        ActivityController<StreamingModeActivity> controller =
                Robolectric.buildActivity(StreamingModeActivity.class, h.intent("token-0123456789", "0x200")).setup();
        StreamingModeActivity activity = controller.get();

        // The progress shows and nothing connects until the surface exists
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("progress"));
        // 300 ms pass with the server having received nothing, because no surface exists yet.
        Thread.sleep(300);
        assertTrue(h.server.received().isEmpty());
        SessionHarness.giveSurface(activity.getWindow().getDecorView());
        h.waitForLine("TOKEN token-0123456789");
        SessionHarness.waitFor("render start", () -> activity.getSupportFragmentManager().findFragmentByTag("progress") == null);

        // Background and back, then the settings screens' broadcasts
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing sends SLEEP:1, shows one notification and starts the OnClearFromRecentService.
        controller.pause();
        h.waitForLine("sendAppMessage SLEEP:1;");
        assertTrue(shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals(StreamingModeActivity.OnClearFromRecentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        controller.resume();
        h.waitForLine("sendAppMessage SLEEP:0;");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The stop broadcast raises the notification as going to the background does. The resume
        // broadcast clears it and brings a second SLEEP:0.
        activity.sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
        SessionHarness.waitFor("stop broadcast", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        activity.sendBroadcast(new Intent(StreamingModeActivity.RESUME_SESSION_BROADCAST_NAME));
        SessionHarness.waitFor("resume broadcast", () -> shadowOf(notifications).getAllNotifications().isEmpty());
        h.waitForLine("sendAppMessage SLEEP:0;", 2);
        // onTaskRemoved of a freshly built service leaves no notification.
        Robolectric.buildService(StreamingModeActivity.OnClearFromRecentService.class).create().get().onTaskRemoved(null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Another title, then a failed game start
        h.server.send("APPMSG INPUTCONFIG:SomeOtherTitle:1");
        SessionHarness.waitForDialog(activity, R.string.error_message_gamename);
        h.server.send("APPMSG GAMESTART:-3;");
        SessionHarness.waitForDialog(activity, R.string.error_gamestart_fail);

        // Each close reason that shows a notice; the client reconnects between them
        int[][] reasons = {{1, R.string.streaming_idle_timeout}, {2, R.string.streaming_paid_time_exceed},
                {3, R.string.streaming_paid_time_exceed}, {13, R.string.streaming_stuck_connection}};
        for (int[] reason : reasons) {
            h.server.send("CLOSE " + reason[0] + " -1");
            SessionHarness.waitForDialog(activity, reason[1]);
            assertFalse(activity.isFinishing());
            if (reason[0] != 13) {
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
                h.reconnect("token-0123456789");
            }
        }
        SessionHarness.clickOk();
        SessionHarness.waitFor("the end", activity::isFinishing);
        // After the end the client is stopped, so sendInput returns false.
        assertFalse(GCGamePad.sendInput(0, 0));
    }
}
