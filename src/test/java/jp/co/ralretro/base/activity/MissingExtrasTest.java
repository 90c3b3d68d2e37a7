/*
 * Starts the streaming activity with no extras, then checks that it shows the common error dialog
 * and finishes once OK is clicked.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.sqex.game.ff10.R;

/** Started without the session's extras, the streaming screen shows the common error. */
@RunWith(RobolectricTestRunner.class)
public class MissingExtrasTest {

    @Test
    public void withoutExtrasTheCommonErrorShowsAndOkLeaves() throws Exception {
        StreamingModeActivity activity = Robolectric.buildActivity(StreamingModeActivity.class).setup().get();
        SessionHarness.waitForDialog(activity, R.string.error_common_message);
        // The OK button leads the activity to finish, and waitFor gives it looper time to do so.
        SessionHarness.clickOk();
        SessionHarness.waitFor("the end", activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
