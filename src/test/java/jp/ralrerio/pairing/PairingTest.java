/*
 * Drives pairingActivity end to end under Robolectric against a local GameServer and PortalServer.
 * The HTTP proxy settings are aimed at the portal, so the app's HTTP requests go there. Each test
 * opens the activity and types a code or answers the dialog about a stored pairing. It then waits
 * on the dialog text or on the activity finishing, and afterwards checks the pairing stored in
 * SharedStbPreference.
 */
package jp.ralrerio.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralretro.base.activity.SessionHarness;
import jp.co.ralretro.base.activity.StreamingModeActivity;
import jp.co.ralretro.base.context.SharedStbPreference;
import jp.co.sqex.game.ff10.R;
import standin.GameServer;
import standin.PortalServer;

/** Pairing and reusing a stored pairing, against the portal and game-server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /** Valid codes: selector 1 (on show), selector 2 (not on show), a bad checksum, selector 50 (no server). */
    static final String CODE_ON_SHOW = "10006909";
    static final String CODE_NOT_ON_SHOW = "10007006";
    static final String CODE_BAD_CHECKSUM = "10006908";
    static final String CODE_UNKNOWN_SELECTOR = "10005842";
    private static final String USER = "a1b2c3d4e5f60718";

    private GameServer game;
    private PortalServer portal;

    @Before
    public void startStandIns() throws Exception {
        game = new GameServer(0);
        // Port 0 gives each server a free port. The portal gets the game server's port and the one
        // code it has on show, so its sessions point at that game server.
        portal = new PortalServer(0, "127.0.0.1", game.getPort(), CODE_ON_SHOW);
        // System properties hold for the whole process; they are set here before any activity
        // opens a connection.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
    }

    @After
    public void stopStandIns() throws Exception {
        portal.close();
        game.close();
    }

    private pairingActivity open() {
        Intent intent = new Intent().putExtra("userId", USER);
        return Robolectric.buildActivity(pairingActivity.class, intent).setup().get();
    }

    private static AlertDialog dialog(pairingActivity activity) {
        // Returns the dialog of the fragment tagged dialog only while it is a showing AlertDialog,
        // so callers get null before one is up or after it closes.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        Dialog dialog = fragment == null ? null : fragment.getDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void waitForMessage(pairingActivity activity, int text, int seconds) throws Exception {
        String expected = activity.getString(text);
        // Compares the message view's text with the resource string, which also serves as the
        // wait's label.
        SessionHarness.waitFor(expected, seconds, () -> dialog(activity) != null
                && expected.equals(((TextView) dialog(activity).findViewById(android.R.id.message)).getText().toString()));
    }

    private static void enter(pairingActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.web_id_edit_text)).setText(code);
        ((Button) activity.findViewById(R.id.login_button)).performClick();
    }

    /**
     * Idling the main looper runs the work the click posts, so the next dialog or finish can be
     * seen.
     */
    private static void press(pairingActivity activity, int button) {
        dialog(activity).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForStreaming(pairingActivity activity) throws Exception {
        // The activity finishing marks the hand-off; the intent it started must be
        // StreamingModeActivity.
        SessionHarness.waitFor("the streaming screen", 15, activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamingModeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void codeOnShowStartsTheSessionAndStoresThePairing() throws Exception {
        pairingActivity activity = open();
        enter(activity, CODE_ON_SHOW);
        Intent session = waitForStreaming(activity);
        assertEquals("127.0.0.1", session.getStringExtra("hostname"));
        assertEquals(game.getPort(), session.getIntExtra("port", 0));
        assertTrue(session.getStringExtra("securitytoken").contains("INPUTONLY"));
        assertEquals(USER, session.getStringExtra("userinfo"));
        // A selector-1 code is stored as server 0, along with a non-empty token.
        assertEquals(0, SharedStbPreference.getInstance().getPairingServer());
        assertTrue(SharedStbPreference.getInstance().getPairingAccesstoken().length() > 0);
    }

    @Test
    public void badInputShowsTheMessageForIt() throws Exception {
        pairingActivity activity = open();
        // Each row holds an input and its message resource id, kept as a string and parsed back.
        // The bad checksum and the unknown selector both show the format message here, although
        // decodePairing tells them apart.
        String[][] cases = {{"", "" + R.string.error_message_login_input_value_empty},
                {"abcdefgh", "" + R.string.error_message_login_input_id_value_correct_length},
                {"1234567", "" + R.string.error_message_login_input_id_value_correct_length},
                {CODE_BAD_CHECKSUM, "" + R.string.error_message_format},
                {CODE_UNKNOWN_SELECTOR, "" + R.string.error_message_format}};
        for (String[] c : cases) {
            enter(activity, c[0]);
            waitForMessage(activity, Integer.parseInt(c[1]), 10);
            // Each message is dismissed before the next entry, so dialog() never returns the
            // previous one.
            press(activity, DialogInterface.BUTTON_POSITIVE);
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, even a valid code gives the offline message.
        shadowOf(cm).setActiveNetworkInfo(null);
        enter(activity, CODE_ON_SHOW);
        waitForMessage(activity, R.string.error_message_offline, 10);
    }

    @Test
    public void codeNotOnShowEndsInTheSessionMessage() throws Exception {
        pairingActivity activity = open();
        enter(activity, CODE_NOT_ON_SHOW);
        waitForMessage(activity, R.string.error_message_get_session, 10);
        // A code the portal does not have stores no pairing, so the server stays at -1.
        assertEquals(-1, SharedStbPreference.getInstance().getPairingServer());
    }

    @Test
    public void storedPairingCanBeReusedDiscardedOrLeft() throws Exception {
        enter(open(), CODE_ON_SHOW);
        // Waits on the stored server, because the pairing is stored some time after the click.
        SessionHarness.waitFor("the pairing", 15, () -> SharedStbPreference.getInstance().getPairingServer() == 0);

        // Each fresh open finds the stored pairing and asks about it. Positive reuses it, neutral
        // finishes, and negative asks to confirm and then clears it. Discarding comes last because
        // it removes what the first two need.
        pairingActivity reuse = open();
        waitForMessage(reuse, R.string.already_have_accessToken, 10);
        press(reuse, DialogInterface.BUTTON_POSITIVE);
        waitForStreaming(reuse);

        pairingActivity leave = open();
        waitForMessage(leave, R.string.already_have_accessToken, 10);
        press(leave, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(leave.isFinishing());

        pairingActivity discard = open();
        waitForMessage(discard, R.string.already_have_accessToken, 10);
        press(discard, DialogInterface.BUTTON_NEGATIVE);
        waitForMessage(discard, R.string.already_have_confirm, 10);
        press(discard, DialogInterface.BUTTON_POSITIVE);
        assertFalse(discard.isFinishing());
        assertEquals(-1, SharedStbPreference.getInstance().getPairingServer());
        assertNull(SharedStbPreference.getInstance().getPairingAccesstoken());
    }

    @Test
    public void launchRefusedByThePortalEndsInConnectFail() throws Exception {
        SharedStbPreference.getInstance().setPairingServer(0);
        // The portal never issued this token, so reusing it ends in connect_fail.
        SharedStbPreference.getInstance().setPairingAccesstoken("notatokenitgave");
        pairingActivity activity = open();
        waitForMessage(activity, R.string.already_have_accessToken, 10);
        press(activity, DialogInterface.BUTTON_POSITIVE);
        waitForMessage(activity, R.string.error_message_connect_fail, 15);
    }
}
