/*
 * Runs an input-only session, marked by INPUTONLY in the token, against the game server. The first
 * INPUTCONFIG from the portal must lead to exactly one GAMESTART app message, and a second one
 * stops the client. Each close reason is then sent after a fresh reconnect, because the previous
 * ending stopped the client, and must show its dialog. A close that follows the exit confirmation
 * finishes the activity and opens the browser screen.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.ralretro.base.nativeInterface.GCGamePad;
import jp.co.sqex.game.ff10.R;
import jp.ralrerio.browser.GCBrowserActivity;

/** Connecting, app messages and endings of an input-only session (a token containing INPUTONLY). */
@RunWith(RobolectricTestRunner.class)
public class InputOnlySessionTest {

    private static final String TOKEN = "INPUTONLY0123456789";

    @Test
    public void inputOnlySessionStartsTheGameOnceAndEndsAsTheServerSays() throws Exception {
        SessionHarness h = new SessionHarness();
        // No system type extra is given for this session.
        StreamingModeActivity activity = h.start(h.intent(TOKEN, null)).get();
        h.waitForLine("TOKEN " + TOKEN);

        // The portal's INPUTCONFIG starts the game once; a second one stops the client
        h.server.send("APPMSG INPUTCONFIG:portal:1");
        h.waitForLine("sendAppMessage GAMESTART:SquareEnixFFX;pa1b2c3d4e5f60718;0;0;");
        h.server.send("APPMSG INPUTCONFIG:portal:1");
        // sendInput returning false is taken as the client no longer running.
        SessionHarness.waitFor("the client to stop", () -> !GCGamePad.sendInput(0, 0));
        // Counting the lines proves the second INPUTCONFIG did not start the game again.
        assertEquals(1, h.server.received().stream().filter(l -> l.startsWith("sendAppMessage GAMESTART")).count());

        // The input-only endings
        Object[][] endings = {{"CLOSE 6 -1", R.string.error_normal}, {"CLOSE 0 -1", R.string.error_message_connect_fail},
                {"CLOSE 0 5", R.string.error_normal}};
        // Each dialog is dismissed before the next reconnect, so waitForDialog cannot match one
        // left over from the previous ending.
        for (Object[] ending : endings) {
            h.reconnect(TOKEN);
            h.server.send((String) ending[0]);
            SessionHarness.waitForDialog(activity, (Integer) ending[1]);
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }

        // after the exit confirmation a plain close leaves for the launcher
        h.reconnect(TOKEN);
        h.server.send("APPMSG GC_ExitFromSystemMenuConfirmation");
        h.server.send("CLOSE 0 -1");
        SessionHarness.waitFor("the end", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GCBrowserActivity.class.getName(), next.getComponent().getClassName());
    }
}
