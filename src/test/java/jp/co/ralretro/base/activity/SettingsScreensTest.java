/*
 * Exercises the settings screens, the web page screen and the wait screen on their own, with no
 * session running. Each screen is built by Robolectric with userinfo, gamepad mode and gamepad
 * name extras. The helpers find preference rows in the fragment held in main_pref and read which
 * activity a screen started next. checkCommonRows checks the rows all settings screens share and
 * that Back leads to the streaming screen. Some tests set the static ApplicationConfig.mStartGame
 * before building a screen, because the movie title leaves out the gamepad rows.
 */
package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.ApplicationConfig;
import jp.ralrerio.browser.BrowserPreferenceActivity;

/** The settings screens over a session, the web page screen and the wait screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static final String USER = "a1b2c3d4e5f60718";

    /**
     * Most tests pass gamepad mode 0; mode 1 checks the layout of the mode row.
     */
    private static Intent extras(int gamepadMode) {
        return new Intent().putExtra("userinfo", USER).putExtra("gamepadmode", gamepadMode)
                .putExtra("gamepadname", "squareenixffx");
    }

    private static <T extends AppCompatActivity> T open(Class<T> screen) {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(screen, extras(0)).setup().get();
    }

    private static Preference row(AppCompatActivity activity, String key) {
        // Returns null when the screen has no row with that key, which the movie test relies on.
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.main_pref)).findPreference(key);
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The rows every settings screen shares: version, id, help links and Back to the game. */
    private static void checkCommonRows(AppCompatActivity activity, int backCode) {
        assertEquals("1.0.0", row(activity, "streaming_preference_version").getSummary());
        // The id is shown grouped, so a1b2c3d4e5f60718 shows as a1b2-c3d4--e5f6.
        assertEquals("a1b2-c3d4--e5f6", row(activity, "streaming_preference_user_information").getSummary());
        // Each link row opens the web page screen with its URL. The inquiry URL gets the user and
        // the game title appended, and backCode tells the web screen where its Back goes.
        String[][] links = {{"streaming_preference_faq", WebViewContainerActivity.URL_FAQ},
                {"streaming_preference_link_inquiry", WebViewContainerActivity.URL_INQUIRY
                        + "ref=singleApp&notes=" + USER + "&title=SquareEnixFFX"},
                {"streaming_preference_link_license", WebViewContainerActivity.URL_LICENSE}};
        for (String[] link : links) {
            row(activity, link[0]).performClick();
            Intent web = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewContainerActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(link[1], web.getStringExtra("intent_key_open_url"));
            assertEquals(backCode, web.getIntExtra("intent_key_back_activity", 0));
        }
        // Hardware Back must start the streaming screen and finish this one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(StreamingModeActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void streamingSettingsShowTheRowsAndSwitchTheirLayouts() {
        // mStartGame is static and affects which rows the screen builds, so it is set before the
        // activity is built.
        ApplicationConfig.mStartGame = "SquareEnixFFX";
        StreamingModePreferenceActivity activity = open(StreamingModePreferenceActivity.class);
        Preference vibration = row(activity, "streaming_vibration_checkbox_key");
        assertEquals(R.layout.preference_child_checkbox, vibration.getLayoutResource());
        // Clicking the show row toggles it, and the vibration and mode rows then switch to their
        // no-focus layouts.
        row(activity, "streaming_gamepad_show_checkbox_key").performClick();
        assertEquals(R.layout.preference_child_checkbox_for_no_focus, vibration.getLayoutResource());
        assertEquals(R.layout.preference_child_for_no_focus, row(activity, "stremaing_gamepad_mode_key").getLayoutResource());
        // Code 3 is the one the web page test maps back to this screen.
        checkCommonRows(activity, 3);

        // Built with gamepad mode 1, the mode row has the no-focus layout without any click.
        StreamingModePreferenceActivity padMode = Robolectric.buildActivity(StreamingModePreferenceActivity.class, extras(1)).setup().get();
        assertEquals(R.layout.preference_child_for_no_focus, row(padMode, "stremaing_gamepad_mode_key").getLayoutResource());
    }

    @Test
    public void movieSettingsHaveNoGamepadRows() {
        ApplicationConfig.mStartGame = "SquareEnixFFXECalm";
        StreamingModePreferenceActivity activity = open(StreamingModePreferenceActivity.class);
        // With the movie title, the gamepad show row is absent.
        assertNull(row(activity, "streaming_gamepad_show_checkbox_key"));
        checkCommonRows(activity, 3);
    }

    @Test
    public void inputOnlySettingsShowTheRowsAndSwitchTheirLayouts() {
        StreamingModeInputOnlyPreferenceActivity activity = open(StreamingModeInputOnlyPreferenceActivity.class);
        row(activity, "streaming_gamepad_show_checkbox_key").performClick();
        assertEquals(R.layout.preference_child_for_no_focus, row(activity, "stremaing_gamepad_alpha_key").getLayoutResource());
        // Code 4 leads back to the input-only settings screen.
        checkCommonRows(activity, 4);
    }

    @Test
    public void settingsScreensOpenAgainWhenRecreated() {
        ApplicationConfig.mStartGame = "SquareEnixFFX";
        for (Class<? extends AppCompatActivity> screen : List.of(BrowserPreferenceActivity.class,
                StreamingModePreferenceActivity.class, StreamingModeInputOnlyPreferenceActivity.class)) {
            // recreate destroys and rebuilds the activity; the version row must still be filled
            // and the title's left button must still finish it.
            AppCompatActivity activity = Robolectric.buildActivity(screen, extras(0)).setup().recreate().get();
            assertEquals("1.0.0", row(activity, "streaming_preference_version").getSummary());
            activity.findViewById(R.id.title_image_left_button).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    /** Back to the game brings the leave hint and then the pause, as on a device: neither stops the session. */
    @Test
    public void backToTheGameKeepsTheSession() {
        for (Class<? extends AppCompatActivity> screen : List.of(StreamingModePreferenceActivity.class,
                StreamingModeInputOnlyPreferenceActivity.class)) {
            ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(screen, extras(0)).setup();
            controller.get().findViewById(R.id.title_image_left_button).performClick();
            // userLeaving and then pause follow what a device does when the app moves to another
            // activity. None of the broadcasts sent so far may be the stop-session one.
            controller.userLeaving().pause();
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                assertNotEquals(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME, sent.getAction());
            }
        }
    }

    @Test
    public void webPageLoadsItsUrlAndGoesBackWhereItCameFrom() {
        Class<?>[] screens = {BrowserPreferenceActivity.class, StreamingModePreferenceActivity.class,
                StreamingModeInputOnlyPreferenceActivity.class};
        // Codes 2, 3 and 4 map to screens[0], [1] and [2]. Code 2 leaves by the hardware Back key
        // and the others by the title button, so both ways out are covered.
        for (int code = 2; code <= 4; code++) {
            Intent intent = new Intent().putExtra("intent_key_open_url", WebViewContainerActivity.URL_INFO)
                    .putExtra("intent_key_back_activity", code);
            WebViewContainerActivity web = Robolectric.buildActivity(WebViewContainerActivity.class, intent).setup().get();
            assertEquals(WebViewContainerActivity.URL_INFO, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
            if (code == 2) {
                web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                web.findViewById(R.id.title_image_left_button).performClick();
            }
            assertEquals(screens[code - 2].getName(), next(web));
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void waitScreenReturnsToTheGameAfterASecond() throws Exception {
        // The screen is created and started but not yet resumed, so the time is taken just before
        // the resume.
        ActivityController<StreamingWaitActivity> created = Robolectric.buildActivity(StreamingWaitActivity.class).create().start().postCreate(null);
        long resumed = System.nanoTime();
        StreamingWaitActivity wait = created.resume().visible().get();
        // Waits until the screen has started another activity and is finishing.
        SessionHarness.waitFor("the game", () -> shadowOf(wait).peekNextStartedActivity() != null && wait.isFinishing());
        // Not before a second has passed since the screen was resumed, however slow the machine
        assertTrue(System.nanoTime() - resumed >= TimeUnit.SECONDS.toNanos(1));
        assertEquals(StreamingModeActivity.class.getName(), next(wait));
    }
}
