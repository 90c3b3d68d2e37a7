/*
 * Runs GCBrowserActivity and BrowserPreferenceActivity under Robolectric and checks the intents
 * they start. The ANDROID_ID set before each test travels as the userId extra to pairing and as
 * userinfo to the settings screen. The settings screen shows the id in a row and goes back to the
 * launcher on back.
 */
package jp.ralrerio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralretro.base.activity.WebViewContainerActivity;
import jp.co.sqex.game.ff10.R;
import jp.ralrerio.ApplicationConfig;
import jp.ralrerio.pairing.pairingActivity;

/** The launcher and the browser settings (the campaign row is gone outside its 2017 dates). */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final String DEVICE_ID = "a1b2c3d4e5f60718";

    /**
     * Runs before any activity is built, so the id the screens pass on is always the fixed
     * DEVICE_ID.
     */
    @Before
    public void setDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @Test
    public void choosingAStartGameOpensPairingAndSettingsOpensTheBrowserSettings() {
        GCBrowserActivity launcher = Robolectric.buildActivity(GCBrowserActivity.class).setup().get();
        LinearLayout list = launcher.findViewById(R.id.start_game_list);
        // The list has five rows; the test presses the second, whose label is also the value
        // stored in ApplicationConfig.mStartGame.
        assertEquals(5, list.getChildCount());
        Button game = (Button) list.getChildAt(1);
        assertEquals("SquareEnixFFX2", game.getText().toString());
        game.performClick();
        assertEquals("SquareEnixFFX2", ApplicationConfig.mStartGame);
        // getNextStartedActivity hands out started intents in order and removes each one, so the
        // later call sees only the settings intent.
        Intent pairing = shadowOf(launcher).getNextStartedActivity();
        assertEquals(pairingActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(DEVICE_ID, pairing.getStringExtra("userId"));

        launcher.findViewById(R.id.browser_settings_button).performClick();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BrowserPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(DEVICE_ID, settings.getStringExtra("userinfo"));
    }

    private static BrowserPreferenceActivity browserSettings() {
        // Builds the settings screen directly, with the same userinfo extra the launcher passes.
        Intent intent = new Intent().putExtra("userinfo", DEVICE_ID);
        return Robolectric.buildActivity(BrowserPreferenceActivity.class, intent).setup().get();
    }

    private static Preference row(BrowserPreferenceActivity activity, String key) {
        // Finds the row by key in the fragment held in main_pref. A key with no row gives null,
        // which the campaign check relies on.
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main_pref)).findPreference(key);
    }

    @Test
    public void browserSettingsShowVersionAndIdAndOpenTheLinks() {
        BrowserPreferenceActivity activity = browserSettings();
        assertEquals("1.0.0", row(activity, "streaming_preference_version").getSummary());
        // The id row shows the first twelve characters of DEVICE_ID in groups of four joined by
        // dashes; the last four are not shown.
        assertEquals("a1b2-c3d4--e5f6", row(activity, "streaming_preference_user_information").getSummary());
        assertNull(row(activity, "browser_preference_campain"));
        row(activity, "streaming_preference_info").performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewContainerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(WebViewContainerActivity.URL_INFO, web.getStringExtra("intent_key_open_url"));
        assertEquals(2, web.getIntExtra("intent_key_back_activity", 0));
        // Back on this screen starts the launcher again and finishes the settings activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(GCBrowserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
