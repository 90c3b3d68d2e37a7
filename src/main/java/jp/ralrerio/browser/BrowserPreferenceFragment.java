/*
 * Builds the browser settings screen from an XML preference resource. It shows the app version and
 * a formatted user id, shows or removes a campaign entry by comparing the current time with two
 * fixed instants, and wires link entries to open WebViewContainerActivity with a URL and a
 * back-target extra. The user info enters as the fragment's root-key argument, arrives as rootKey
 * in onCreatePreferences and is cached in a static field that the click listeners read later. It
 * also reads stored purchase fields from the activity's private preferences into a text block.
 */
package jp.ralrerio.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Calendar;

import jp.co.ralretro.base.activity.WebViewContainerActivity;
import jp.co.sqex.game.ff10.R;
import jp.ralrerio.util.ApplicationInfo;

/*
	ブラウザの設定用フラグメント
 */
public class BrowserPreferenceFragment extends PreferenceFragmentCompat{

	/**
	 * Static and reassigned on each onCreatePreferences, so the listeners read the latest value at
	 * click time.
	 */
	private static String Game_user_info;
	
	/**
	 * Each key must match a preference key in the XML resource, or findPreference returns null.
	 */
	private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";
	private static final String PREFERENCE_KEY_LINK_INQUIRY = "streaming_preference_link_inquiry";
	private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";
	private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";
	private static final String PREFERENCE_KEY_LINK_LICENSE = "streaming_preference_link_license";
	private static final String PREFERENCE_KEY_LINK_INFO = "streaming_preference_info";
    private static final String PREFERENCE_KEY_LINK_CAMPAIN = "browser_preference_campain";

	/**
	 * Keys read by loadDitailData from the hosting activity's own SharedPreferences.
	 */
	private final static String KEY_PAYLOAD = "PAYLOAD";
	private static final String KEY_ITEMTYPE = "ITEMTYPE";
	private static final String KEY_ORDERID = "ORDERID";
	private static final String KEY_PACJAGENAME = "PACKAGENAME";
	private static final String KEY_PURCHASE_STATE = "PURCHASESTATE";
	private static final String KEY_TOKEN = "TOKEN";
	private static final String KEY_ORIGINAL = "ORIGINAL";
	private static final String KEY_SIG = "SIGNATURE";


    private final static int END_GAME_DIALOG = 1;

	private boolean transitToStreamingModeActivity = false;
	private boolean transitToWebView = false;


	/**
	 * An instance method, so callers need an existing fragment to call it, but it returns a new
	 * one. The user info goes under ARG_PREFERENCE_ROOT, which PreferenceFragmentCompat passes to
	 * onCreatePreferences as rootKey.
	 */
	public BrowserPreferenceFragment newInstance( String userInfo ) {
		BrowserPreferenceFragment fragment = new BrowserPreferenceFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PREFERENCE_ROOT, userInfo);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Without user info nothing is loaded and the screen stays empty, so from here on
		// Game_user_info is never null.
		if((rootKey) == null) {
			return;
		}
		// The resource must be added before any findPreference call, or every lookup returns null.
		addPreferencesFromResource(R.xml.browser_preference);
        Game_user_info = rootKey;

        final PreferenceCategory campainCategory = (PreferenceCategory) findPreference( "browser_preference_category" );
        final Preference campainButton = findPreference(PREFERENCE_KEY_LINK_CAMPAIN);
        // The campaign title is tinted opaque yellow over its whole length.
        SpannableString spannableString = new SpannableString("★☆キャンペーンの応募はこちら☆★");
        spannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 255, 0)),0,spannableString.length(),
                0);
        campainButton.setTitle(spannableString);
		Calendar curDate = Calendar.getInstance();
		curDate.getTime();
        Calendar closeDate = Calendar.getInstance();
        // Calendar months are zero-based, so each month argument is one less than the month it
        // names; milliseconds keep their current value.
        closeDate.set(2017, 3, 16, 11, 00, 0);
		Calendar openDate = Calendar.getInstance();
		openDate.set(2017, 4, 7, 0, 0, 0);
        int curOpenCam = curDate.compareTo(openDate);
        int beforeCloseCam = curDate.compareTo(closeDate);
        // The entry stays only when now is before openDate and strictly after closeDate. At or
        // after openDate, or at or before closeDate, it is removed.
        if(curOpenCam>=0) {
            campainCategory.removePreference(campainButton);
        }else{
            if (beforeCloseCam>0){
                String.format(WebViewContainerActivity.URL_CAMPAIN,Game_user_info);
            }else {
                campainCategory.removePreference(campainButton);
            }
        }

		loadDitailData();

		Preference versionPreference = findPreference( PREFERENCE_KEY_VERSION );
		versionPreference.setSummary( ApplicationInfo.getAppVersionName( ApplicationInfo.getApplicationPackageName() ) );

		// Expects at least 12 characters; a shorter value throws StringIndexOutOfBoundsException.
		// Example: "abcdefghijkl" becomes "abcd-efgh--ijkl", and any characters past the twelfth
		// are dropped.
		String strUserInfo ="";
		if ( null != Game_user_info ) {
			strUserInfo =Game_user_info.substring(0, 4)
					+"-"+Game_user_info.substring(4, 8)
					+"--"+Game_user_info.substring(8, 12);
		}
		Preference userInfoPreference = findPreference( PREFERENCE_KEY_USER_INFORMATION );
		userInfoPreference.setSummary( strUserInfo );

		Preference faqPreference = findPreference( PREFERENCE_KEY_LINK_FAQ );
		if ( faqPreference != null ) {
			// Each link sets transitToWebView and opens WebViewContainerActivity, which returns to
			// the browser settings.
			faqPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {


				public boolean onPreferenceClick( Preference preference ) {
					String faqUrl = WebViewContainerActivity.URL_FAQ;
					transitToWebView = true;
					Intent intent = new Intent( getActivity().getApplicationContext(), WebViewContainerActivity.class );
					intent.putExtra( "intent_key_open_url", faqUrl );
					intent.putExtra( "intent_key_back_activity", WebViewContainerActivity.BACK_BROWSER_PREFERENCE );
					BrowserPreferenceFragment.this.transition( intent );
					return true;
				}
			} );
		}

		// Unlike the other links there is no null check here, so the inquiry entry must exist in
		// the XML. The URL appends query parameters to URL_INQUIRY, with the raw user info passed
		// as notes.
		Preference inquiryPreference = findPreference( PREFERENCE_KEY_LINK_INQUIRY );
		inquiryPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {


			public boolean onPreferenceClick( Preference preference ) {
				String inquiryUrl = WebViewContainerActivity.URL_INQUIRY + "ref=" + "singleApp" + "&notes=" + Game_user_info + "&title=" + "SquareEnixFFX";
				transitToWebView = true;
				Intent intent = new Intent( getActivity().getApplicationContext(), WebViewContainerActivity.class );
				intent.putExtra( "intent_key_open_url", inquiryUrl );
				intent.putExtra( "intent_key_back_activity", WebViewContainerActivity.BACK_BROWSER_PREFERENCE );
				BrowserPreferenceFragment.this.transition( intent );
				return true;
			}
		} );


		Preference licensePreference = findPreference(PREFERENCE_KEY_LINK_LICENSE);
		if (licensePreference != null) {
			licensePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					String licenseUrl = WebViewContainerActivity.URL_LICENSE;
					transitToWebView = true;
					Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
					intent.putExtra("intent_key_open_url", licenseUrl);
					intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_BROWSER_PREFERENCE);

					BrowserPreferenceFragment.this.transition(intent);
					return true;
				}
			});
		}

		Preference infoPreference = findPreference(PREFERENCE_KEY_LINK_INFO);
		if (infoPreference != null) {
			infoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					String infoUrl = WebViewContainerActivity.URL_INFO;
					transitToWebView = true;
					Intent intent = new Intent(getActivity().getApplicationContext(), WebViewContainerActivity.class);
					intent.putExtra("intent_key_open_url", infoUrl);
					intent.putExtra("intent_key_back_activity", WebViewContainerActivity.BACK_BROWSER_PREFERENCE);
					BrowserPreferenceFragment.this.transition(intent);
					return true;
				}
			});
		}

	}

	/**
	 * Preferenceから遷移する
	 * @param intent 遷移先のIntent
	 */
	private void transition(Intent intent) {
		// Only starts the activity; this fragment's hosting activity is not finished and stays on
		// the back stack.
		startActivity(intent);
	}

	private String loadDitailData() {
		// getPreferences uses a file named after the activity class, so only values that this
		// activity saved are visible. Missing strings print as "null" and missing numbers as 0.
		SharedPreferences preference = getActivity().getPreferences(Context.MODE_PRIVATE);
		String payload = preference.getString(KEY_PAYLOAD, null);
		String itemType = preference.getString(KEY_ITEMTYPE, null);
		String orderid = preference.getString(KEY_ORDERID, null);
		long pdttm = preference.getLong(KEY_PACJAGENAME, 0);
		int pdes = preference.getInt(KEY_PURCHASE_STATE, 0);
		String purchaseToken = preference.getString(KEY_TOKEN, null);
		String purchaseOriginal = preference.getString(KEY_ORIGINAL, null);
		String sig = preference.getString(KEY_SIG, null);

		String data = "PAYLOAD:" + payload + "\n"
				+ "ITEMTYPE:"+ itemType + "\n"
				+ "ORDERID:" + orderid  ;

		data += "PURCHASE TIME:"+ Long.toString(pdttm) + "\n"
				+ "PURCHASE STATE:"+ Integer.toString(pdes) +  "\n"
				+ "TOKEN:"+ purchaseToken + "\n"
				+ "ORIGINAL:"+ purchaseOriginal  + "\n"
				+ "SIGNATURE:"+ sig  ;

		return data;
	}
}
