/*
 * Builds the streaming settings list. The activity creates it through newInstance, which stores
 * the gamepad mode and name in static fields and puts the user-info string in the arguments under
 * the library's root-key slot, so that it reaches onCreatePreferences as rootKey. That method
 * picks one of two preference XML resources, shows the app version and a dashed form of the user
 * id, and wires the FAQ, inquiry and license entries to open WebViewContainerActivity. It also
 * keeps the layouts of the gamepad child options in step with the show-gamepad checkbox through
 * setCheckBoxPreferenceResourcesToChangeFocusability.
 */
package jp.co.ralretro.base.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.ApplicationConfig;
import jp.ralrerio.util.ApplicationInfo;

public class StreamingModePreferenceFragment extends PreferenceFragmentCompat {

    private static final String PREFERENCE_KEY_LINK_INQUIRY = "streaming_preference_link_inquiry";
    private static final String PREFERENCE_KEY_LINK_LICENSE = "streaming_preference_link_license";
    private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";
    private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";
    private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";

    /**
     * Keys of persisted preferences; the show-gamepad value is read back from the default shared
     * preferences under its key, and protected access lets other classes in this package use these
     * keys too.
     */
    protected static final String PREFERENCE_KEY_SHOW_GAMEPAD = "streaming_gamepad_show_checkbox_key";
    protected static final String PREFERENCE_KEY_VIBRATION = "streaming_vibration_checkbox_key";
    protected static final String PREFERENCE_KEY_GAMEPAD_MODE = "stremaing_gamepad_mode_key";
    protected static final String PREFERENCE_KEY_FADEOUT_GAMEPAD = "streaming_gamepad_fadeout_checkbox_key";
    protected static final String PREFERENCE_KEY_ALPHA_SETTING = "stremaing_gamepad_alpha_key";

    private boolean transitToStreamingModeActivity = false;
    private boolean transitToWebView = false;

    private static String Game_user_info;
    private static int GamePad_mode_enable;
    private static final String KEY_ORIGINAL = "ORIGINAL";
    private static final String KEY_ORDERID = "ORDERID";
    private static final String KEY_PACJAGENAME = "PACKAGENAME";
    private static final String KEY_SKU = "SKU";
    private static final String KEY_PURCHASETIME = "PURCHASETIME";
    private static final String KEY_PAYLOAD = "PAYLOAD";
    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_PURCHASE_STATE = "PURCHASESTATE";
    private static final String KEY_ITEMTYPE = "ITEMTYPE";
    private static final String KEY_SIG = "SIGNATURE";
    private static final int END_GAME_DIALOG = 1;
    private static String gamePadName = null;

    /**
     * Called on a throwaway instance and returns a new one. The mode and name go into static
     * fields shared by every instance, while the user info travels in the arguments bundle.
     */
    public StreamingModePreferenceFragment newInstance(String game_info, int gamepadoption, String gamePadName) {
        StreamingModePreferenceFragment streamingModePreference = new StreamingModePreferenceFragment();
        GamePad_mode_enable = gamepadoption;
        StreamingModePreferenceFragment.gamePadName = gamePadName;

        Bundle bundle = new Bundle();
        // PreferenceFragmentCompat passes the string stored under ARG_PREFERENCE_ROOT to
        // onCreatePreferences as rootKey, which is how the user info gets there; a fragment keeps
        // its arguments across recreation.
        bundle.putString(ARG_PREFERENCE_ROOT, game_info);
        streamingModePreference.setArguments(bundle);
        return streamingModePreference;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Without a user-info string no preferences are added and the screen stays empty;
        // addPreferencesFromResource below loads the whole XML, whatever rootKey holds.
        if (rootKey == null) {
            return;
        }
        // The movie variant is used only when a gamepad name was given and
        // ApplicationConfig.mStartGame begins with one of the two prefixes; mStartGame must then
        // be non-null.
        if ((gamePadName != null)) {
            if ((ApplicationConfig.mStartGame.startsWith("SquareEnixFFXECalm")) || (ApplicationConfig.mStartGame.startsWith("SquareEnixFFXCreditAndBonus"))) {
                addPreferencesFromResource(R.xml.streaming_preference_movie);
            } else {
                addPreferencesFromResource(R.xml.streaming_preference);
            }
        } else {
            addPreferencesFromResource(R.xml.streaming_preference);
        }
        // Stored statically so that the inquiry link's click listener, which runs later, reads
        // this value.
        Game_user_info = rootKey;
        final CheckBoxPreference ShowGamepadCheckbox = findPreference(PREFERENCE_KEY_SHOW_GAMEPAD);
        if (ShowGamepadCheckbox != null) {
            // Re-applies the child layouts for the new checked value; returning true lets the
            // checkbox store that value.
            ShowGamepadCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setCheckBoxPreferenceResourcesToChangeFocusability((boolean) newValue);
                    return true;
                }
            });
        }


        // A null name also passes this test. The saved show-gamepad value defaults to true when
        // nothing has been stored yet.
        if (!"squareenixffx_none".equals(gamePadName)) {
            boolean isGamePadOn = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getBoolean(StreamingModePreferenceFragment.PREFERENCE_KEY_SHOW_GAMEPAD, true);
            setCheckBoxPreferenceResourcesToChangeFocusability(isGamePadOn);
        }
        final Preference versionPreference = findPreference(PREFERENCE_KEY_VERSION);
        // Both XML resources must define the version and user-information entries, since these
        // lookups are used without a null check.
        versionPreference.setSummary(ApplicationInfo.getAppVersionName(ApplicationInfo.getApplicationPackageName()));
        // Needs at least 12 characters: for example "ABCDEFGHIJKL" becomes "ABCD-EFGH--IJKL", and
        // any characters after the twelfth are dropped.
        String kiyaku_id = Game_user_info.substring(0, 4) + "-" + Game_user_info.substring(4, 8) + "--" + Game_user_info.substring(8, 12);
        final Preference UserInformationPreference = findPreference(PREFERENCE_KEY_USER_INFORMATION);
        UserInformationPreference.setSummary(kiyaku_id);

        final Preference linkFaqPreference = findPreference(PREFERENCE_KEY_LINK_FAQ);
        if (linkFaqPreference != null) {
            linkFaqPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    final String openURL = WebViewContainerActivity.URL_FAQ;
                    transitToWebView = true;
                    // getActivity() is called when the user clicks, so the fragment must still be
                    // attached at that point.
                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
                    intent.putExtra("intent_key_open_url", openURL);
                    intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_STREAMING_PREFERENCE);
                    transition(intent);
                    return true;
                }
            });
        }

        final Preference linkInquiryPreference = findPreference(PREFERENCE_KEY_LINK_INQUIRY);
        if (linkInquiryPreference != null) {
            linkInquiryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Unlike the FAQ and license links, the inquiry URL carries query parameters,
                    // including the user info as notes.
                    final String openURL = WebViewContainerActivity.URL_INQUIRY + "ref=singleApp&notes=" + Game_user_info + "&title=SquareEnixFFX";
                    transitToWebView = true;
                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
                    intent.putExtra("intent_key_open_url", openURL);
                    intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_STREAMING_PREFERENCE);
                    transition(intent);
                    return true;
                }
            });
        }

        final Preference linkLicensePreference = findPreference(PREFERENCE_KEY_LINK_LICENSE);
        if (linkLicensePreference != null) {
            linkLicensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    final String openURL = WebViewContainerActivity.URL_LICENSE;
                    transitToWebView = true;
                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
                    intent.putExtra("intent_key_open_url", openURL);
                    intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_STREAMING_PREFERENCE);
                    transition(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Only starts the activity and, unlike the activity's transition, does not finish, so the
     * settings screen stays in the back stack beneath the web view.
     */
    private void transition(Intent intent) {
        startActivity(intent);
    }

    /**
     * For the show-gamepad state, uses the regular child layouts when it is true and the
     * "for_no_focus" variants when it is false, for the vibration and fade-out checkboxes and for
     * the alpha and gamepad-mode lists; any of these keys missing from the loaded XML is skipped.
     */
    private void setCheckBoxPreferenceResourcesToChangeFocusability(boolean isgamePadShowOn) {
        String[] preferenceChildKey_gamepadOn = {PREFERENCE_KEY_VIBRATION, PREFERENCE_KEY_FADEOUT_GAMEPAD};
        String[] preferenceChildKey_gamepadOff = {PREFERENCE_KEY_VIBRATION, PREFERENCE_KEY_FADEOUT_GAMEPAD};
        if (GamePad_mode_enable == 0) {
            for (String key : preferenceChildKey_gamepadOn) {
                CheckBoxPreference checkbox = findPreference(key);
                if (checkbox != null) {
                    if (isgamePadShowOn) {
                        checkbox.setLayoutResource(R.layout.preference_child_checkbox);
                    } else {
                        checkbox.setLayoutResource(R.layout.preference_child_checkbox_for_no_focus);
                    }
                }
            }
        } else {
            for (String key : preferenceChildKey_gamepadOff) {
                CheckBoxPreference checkbox = findPreference(key);
                if (checkbox != null) {
                    if (isgamePadShowOn) {
                        checkbox.setLayoutResource(R.layout.preference_child_checkbox);
                    } else {
                        checkbox.setLayoutResource(R.layout.preference_child_checkbox_for_no_focus);
                    }
                }
            }
        }

        ListPreference alphachoice = findPreference(PREFERENCE_KEY_ALPHA_SETTING);
        if (alphachoice != null) {
            if (isgamePadShowOn) {
                alphachoice.setLayoutResource(R.layout.preference_child);
            } else {
                alphachoice.setLayoutResource(R.layout.preference_child_for_no_focus);
            }
        }
        ListPreference modechoice = findPreference(PREFERENCE_KEY_GAMEPAD_MODE);
        if (modechoice != null) {
            if (isgamePadShowOn) {
                modechoice.setLayoutResource(R.layout.preference_child);
            } else {
                modechoice.setLayoutResource(R.layout.preference_child_for_no_focus);
            }
        }
    }
}
