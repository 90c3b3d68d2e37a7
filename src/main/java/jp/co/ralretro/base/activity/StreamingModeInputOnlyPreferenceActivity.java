/*
 * Hosts the input-only settings screen during a streaming session. It stores the launch extras in
 * static fields and shows StreamingModeInputOnlyPreferenceFragment with the user info as its root
 * key. Back, from the key or the title button, restarts StreamingModeActivity and finishes this
 * screen. Lifecycle callbacks broadcast a stop-session request when the user leaves or the screen
 * pauses, and a resume request when it resumes. Neither is sent while a transition flag marks a
 * planned move, and the flags are cleared on the next pause or resume.
 */
package jp.co.ralretro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.sqex.game.ff10.R;

public class StreamingModeInputOnlyPreferenceActivity extends AppCompatActivity implements View.OnClickListener {
	
	private static String gamePadName;
	
	private static int GamePad_mode_enable = 0;
	private static String Game_user_info;
	private boolean transitToStreamingModeActivity = false;
	private boolean transitToWebView = false;
	
	private static final String PREFERENCE_KEY_VERSION = "streaming_preference_version";
	private static final String PREFERENCE_KEY_USER_INFORMATION = "streaming_preference_user_information";
	private static final String PREFERENCE_KEY_LINK_INQUIRY = "streaming_preference_link_inquiry";
	private static final String PREFERENCE_KEY_LINK_FAQ = "streaming_preference_faq";
	
	protected static final String PREFERENCE_KEY_GAMEPAD_MODE = "streaming_gamepad_mode_checkbox_key";
	protected static final String PREFERENCE_KEY_SHOW_GAMEPAD = "streaming_gamepad_show_checkbox_key";
	protected static final String PREFERENCE_KEY_VIBRATION = "streaming_vibration_checkbox_key";
	protected static final String PREFERENCE_KEY_FADEOUT_GAMEPAD = "streaming_gamepad_fadeout_checkbox_key";
	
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
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Extras are read only when present. The values sit in static fields, so a launch without
		// extras keeps those of an earlier launch in the same process.
		if (extras != null) {
			GamePad_mode_enable = extras.getInt("gamepadmode");
			Game_user_info = extras.getString("userinfo");
			gamePadName = extras.getString("gamepadname");
		}
		setContentView(R.layout.activity_preference);
		// The fragment is placed only on a fresh start. On recreation the fragment restored by the
		// fragment manager is kept instead of being replaced with a new one.
		if(null == savedInstanceState) {
			// Fragment を追加する
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.main_pref,
							new StreamingModeInputOnlyPreferenceFragment().newInstance(Game_user_info))
					.commit();
		}

		Button backButton = findViewById(R.id.title_image_left_button);

		backButton.setText(R.string.streaming_preference_back_button_label);
		backButton.setBackgroundResource(R.drawable.setting_01_selector);
		backButton.setOnClickListener(this);
		
		// Keeps the display on while the settings are open.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is acted on at key down. The matching up event, like every other key, goes to
			// the default handling.
			if (action == KeyEvent.ACTION_DOWN) {
				backToGame();
				return true;
			}
			break;
			
		default:
			return super.dispatchKeyEvent(event);
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// A move started from this screen sets a flag first, so leaving for it sends no stop
		// request.
		if ( !transitToStreamingModeActivity && !transitToWebView )
		{
			sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if ( !transitToStreamingModeActivity && !transitToWebView )
		{
			sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
		}
		else
		{
			// A flag covers only the one pause that follows the move, so it is reset here.
			transitToStreamingModeActivity = false;
			transitToWebView = false;
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if ( !transitToStreamingModeActivity && !transitToWebView )
		{
			// Coming back to this screen by any unflagged route asks the session to resume.
			sendBroadcast(new Intent(StreamingModeActivity.RESUME_SESSION_BROADCAST_NAME));
		}
		else
		{
			transitToStreamingModeActivity = false;
			transitToWebView = false;
		}		
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.title_image_left_button) {
			// 戻るボタン
			backToGame();
		}
	}
	
	private void backToGame() {
		// The flag is set before starting the game screen, so the pause that follows sends no stop
		// broadcast.
		transitToStreamingModeActivity = true;
		
		Intent intent = new Intent(getApplicationContext(), StreamingModeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		transition(intent);
	}
	
	private void transition(Intent intent) {
		startActivity(intent);
		// finish removes this screen, so going back from the game does not return here.
		finish();
	}
}
