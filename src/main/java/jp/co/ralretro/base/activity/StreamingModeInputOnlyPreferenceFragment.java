/*
 * Builds the input-only settings list from an XML resource. It shows the app version and a
 * formatted user id, and wires the FAQ, inquiry and license entries to open
 * WebViewContainerActivity. It also restyles several entries whenever the show-gamepad checkbox
 * changes. The user id arrives in the fragment arguments under the preference-root key, which
 * PreferenceFragmentCompat hands to onCreatePreferences as rootKey. A fragment created without
 * newInstance therefore shows nothing. The id is also kept in a static field so the inquiry click
 * handler can add it to its URL.
 */
package jp.co.ralretro.base.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.util.ApplicationInfo;

public class StreamingModeInputOnlyPreferenceFragment extends PreferenceFragmentCompat {

	private static int GamePad_mode_enable = 0;
	private static String Game_user_info;
	private boolean transitToStreamingModeActivity = false;
	private boolean transitToWebView = false;
	
	/**
	 * These keys must match the keys in the streaming_preference_inputonly resource, because
	 * findPreference returns null for a key it cannot find.
	 */
	private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";
	private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";
	private static final String PREFERENCE_KEY_LINK_INQUIRY = "streaming_preference_link_inquiry";
	private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";
	protected static final String PREFERENCE_KEY_ALPHA_SETTING = "stremaing_gamepad_alpha_key";
	protected static final String PREFERENCE_KEY_GAMEPAD_MODE = "stremaing_gamepad_mode_key";
	protected static final String PREFERENCE_KEY_VIBRATION = "streaming_vibration_checkbox_key";
	protected static final String PREFERENCE_KEY_SHOW_GAMEPAD = "streaming_gamepad_show_checkbox_key";
	protected static final String PREFERENCE_KEY_FADEOUT_GAMEPAD = "streaming_gamepad_fadeout_checkbox_key";
	protected static final String PREFERENCE_KEY_LINK_LICENSE = "streaming_preference_link_license";
	
	private boolean m_bInputOnly;
	
	private static final int END_GAME_DIALOG = 1;
	
	
	private static final String KEY_PURCHASE_STATE = "PURCHASESTATE";
	private static final String KEY_PAYLOAD 	= "PAYLOAD";
	private static final String KEY_TOKEN 		= "TOKEN";
	private static final String KEY_ORIGINAL 	= "ORIGINAL";
	private static final String KEY_SIG 		= "SIGNATURE";
	private static final String KEY_ITEMTYPE 	= "ITEMTYPE";
	private static final String KEY_PACJAGENAME = "PACKAGENAME";
	private static final String KEY_ORDERID 	= "ORDERID";
	
	/**
	 * Can be called on any instance. It returns a new fragment and leaves the receiver as it was.
	 */
	public StreamingModeInputOnlyPreferenceFragment newInstance(String userInfo) {
		StreamingModeInputOnlyPreferenceFragment fragment = new StreamingModeInputOnlyPreferenceFragment();
		Bundle args = new Bundle();
		// The user info is stored under ARG_PREFERENCE_ROOT so that it comes back as rootKey in
		// onCreatePreferences.
		args.putString(ARG_PREFERENCE_ROOT, userInfo);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Without a root key no resource is loaded, so the list stays empty.
		if(null == rootKey) {
			return;
		}

		addPreferencesFromResource(R.xml.streaming_preference_inputonly);
		Game_user_info = rootKey;

		// バージョンを表示
		Preference versionPreference = findPreference(PREFERENCE_KEY_VERSION);
		// The version and user info entries are used without a null check, so both keys must exist
		// in the resource.
		versionPreference.setSummary(ApplicationInfo.getAppVersionName(ApplicationInfo.getApplicationPackageName()));

        // ユーザ情報を表示
        Preference userInfoPreference = findPreference(PREFERENCE_KEY_USER_INFORMATION);
        // Needs at least 12 characters, or substring throws. ABCDEFGHIJKL becomes ABCD-EFGH--IJKL,
        // and characters past the twelfth are dropped.
        String userInfo = Game_user_info.substring(0,4) + "-" + Game_user_info.substring(4,8) + "--" + Game_user_info.substring(8,12);
        userInfoPreference.setSummary(userInfo);

		// プリファレンスの各項目の処理を設定

        Preference prefFAQ = findPreference(PREFERENCE_KEY_LINK_FAQ);
        if (prefFAQ != null) {
            // Each link entry is optional. When it is present, a click opens
            // WebViewContainerActivity with the target URL and a back target pointing at the
            // input-only settings. Returning true marks the click as handled.
            prefFAQ.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String openUrl = WebViewContainerActivity.URL_FAQ;
                    transitToWebView = true;

                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
                    intent.putExtra("intent_key_open_url", openUrl);
                    intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_INPUTONLY_PREFERENCE);
					transition(intent);

                    return true;
                }
            });
        }

        Preference prefInquiry = findPreference(PREFERENCE_KEY_LINK_INQUIRY);
        if (prefInquiry != null) {
            prefInquiry.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Query parameters are appended straight onto the base URL, with the user info
                    // as the notes value.
                    String openUrl = WebViewContainerActivity.URL_INQUIRY
                            + "ref=singleApp&notes=" + StreamingModeInputOnlyPreferenceFragment.Game_user_info + "&title=SquareEnixFFX";
                    transitToWebView = true;

                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
                    intent.putExtra("intent_key_open_url", openUrl);
                    intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_INPUTONLY_PREFERENCE);
					transition(intent);

                    return true;
                }
            });
        }

        Preference prefLicense = findPreference(PREFERENCE_KEY_LINK_LICENSE);
        if (prefLicense != null) {
            prefLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String openUrl = WebViewContainerActivity.URL_LICENSE;
                    transitToWebView = true;

                    Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
                    intent.putExtra("intent_key_open_url", openUrl);
                    intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_INPUTONLY_PREFERENCE);
					transition(intent);

                    return true;
                }
            });
        }

        // ゲームパッド表示・非表示変更
        final CheckBoxPreference showGamepadPref = findPreference(PREFERENCE_KEY_SHOW_GAMEPAD);
        if ( showGamepadPref != null )
        {
            // Each change restyles the dependent entries, and returning true lets the new value be
            // saved.
            showGamepadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
                    
					// A CheckBoxPreference passes its new state as a Boolean.
					boolean switched = ((Boolean)newValue).booleanValue();
					
					setCheckBoxPreferenceResourcesToChangeFocusability(switched);

					return true;
				}
            });
        }

	}
	
	// Check box focus condition for gamepad mode
	private void setCheckBoxPreferenceResourcesToChangeFocusability(boolean switchStatus) {
		
		String[] checkbox_connect = {PREFERENCE_KEY_VIBRATION,
				PREFERENCE_KEY_FADEOUT_GAMEPAD};
		String[] checkbox_inputonly = {PREFERENCE_KEY_VIBRATION,
				PREFERENCE_KEY_FADEOUT_GAMEPAD};
		
		CheckBoxPreference checkboxvibration;
		ListPreference listalpha, listgamemode;
		
		// In either mode, the vibration and fade-out checkboxes get the normal layout when the
		// gamepad is shown and the no-focus layout when it is hidden. Keys missing from the
		// resource are skipped.
		if(GamePad_mode_enable == 0){
			// Inputonly mode
			for(int i=0;i<checkbox_inputonly.length;i++){
				checkboxvibration = findPreference(checkbox_inputonly[i]);
				if(checkboxvibration != null){
					if(switchStatus == true)
					{
						checkboxvibration.setLayoutResource(R.layout.preference_child_checkbox);
					}
					else
					{
						checkboxvibration.setLayoutResource(R.layout.preference_child_checkbox_for_no_focus);
					}
				}
			}
		} else {
			// sp connect mode
			for(int i=0;i<checkbox_connect.length;i++){
				checkboxvibration = findPreference(checkbox_connect[i]);
				if(checkboxvibration != null){
					if(switchStatus == true)
					{
						checkboxvibration.setLayoutResource(R.layout.preference_child_checkbox);
					}
					else
					{
						checkboxvibration.setLayoutResource(R.layout.preference_child_checkbox_for_no_focus);
					}
				}
			}
		}
		// change focus for list preference opacity
		listalpha = findPreference(PREFERENCE_KEY_ALPHA_SETTING);
		// The opacity list and the gamepad-mode list follow the same rule, using the list layouts.
		if(listalpha != null){
			if(switchStatus == true)
			{
				listalpha.setLayoutResource(R.layout.preference_child);
			}
			else
			{
				listalpha.setLayoutResource(R.layout.preference_child_for_no_focus);
			}
		}
		// change focus for list preference gamepad mode
		listgamemode = findPreference(PREFERENCE_KEY_GAMEPAD_MODE);
		if(listgamemode != null){
			if(switchStatus == true)
			{
				listgamemode.setLayoutResource(R.layout.preference_child);
			}
			else
			{
				listgamemode.setLayoutResource(R.layout.preference_child_for_no_focus);
			}
		}
	}

	/**
	 * Flags the return and starts StreamingModeActivity as if launched from history. The host
	 * activity is not finished here, because transition only starts the target.
	 */
	private void backToGame() {
		transitToStreamingModeActivity = true;
		
		Intent intent = new Intent(getActivity().getApplicationContext(), StreamingModeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		transition(intent);
	}
	
	private void transition(Intent intent) {
		// Only starts the target activity. The hosting activity keeps running.
		startActivity(intent);
	}
}
