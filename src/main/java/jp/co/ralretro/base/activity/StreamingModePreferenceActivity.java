/*
 * Hosts the streaming-mode settings screen. onCreate copies the gamepad mode, user info and
 * gamepad name from the launching intent into static fields and passes them to
 * StreamingModePreferenceFragment; it also keeps the screen on and hides the system bars. The
 * title button and the back key both go through backToGame, which relaunches StreamingModeActivity
 * and finishes this screen. The two transit flags tie the lifecycle callbacks together: while a
 * flag is set, pause, leave hint and resume skip their broadcasts. Otherwise leaving sends the
 * stop-session broadcast and every resume sends the resume-session broadcast, including the first
 * one after onCreate.
 */
package jp.co.ralretro.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.sqex.game.ff10.R;

public class StreamingModePreferenceActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * Set just before another screen is started from here, so the callbacks that this start causes
     * count as a transition rather than the user leaving; onPause or onResume clears it.
     */
    private boolean transitToStreamingModeActivity = false;
    private boolean transitToWebView = false;

    /**
     * Static, so these values are shared by all instances and outlive a recreation of the activity
     * within the same process; they are overwritten only when the intent carries extras.
     */
    private static int GamePad_mode_enable;
    private static String Game_user_info;
    private static String gamePadName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            GamePad_mode_enable = args.getInt("gamepadmode");
            Game_user_info = args.getString("userinfo");
            gamePadName = args.getString("gamepadname");
        }

        // On recreation the fragment manager restores the fragment itself into the layout, so the
        // fragment is added only on first creation.
        setContentView(R.layout.activity_preference);
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_pref, new StreamingModePreferenceFragment().newInstance(Game_user_info, GamePad_mode_enable, gamePadName))
                    .commit();
        }

// Enable back button
        Button button = findViewById(R.id.title_image_left_button);
        button.setText(R.string.streaming_preference_back_button_label);
        button.setBackgroundResource(R.drawable.setting_01_selector);
        button.setOnClickListener(this);

        // Screen ON
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.setfullscreen();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

        // Only the key-down of BACK is consumed, so backToGame runs once per press and the default
        // back handling never sees it; every other key goes to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:    //バックキーが押された時の処理
                    backToGame();
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the flag, so only the pause of a transition is skipped; the leave hint that comes
        // before it leaves the flag set.
        if (transitToStreamingModeActivity || transitToWebView) {
            transitToStreamingModeActivity = false;
            transitToWebView = false;
            return;
        }
        //end streaming session
        sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (transitToStreamingModeActivity || transitToWebView) {
            return;
        }
        //end streaming session
        sendBroadcast(new Intent(StreamingModeActivity.STOP_SESSION_BROADCAST_NAME));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both flags are false on the first resume after onCreate, so that resume also sends the
        // resume-session broadcast.
        if (transitToStreamingModeActivity || transitToWebView) {
            transitToStreamingModeActivity = false;
            transitToWebView = false;
            return;
        }
        //resume streaming session
        sendBroadcast(new Intent(StreamingModeActivity.RESUME_SESSION_BROADCAST_NAME));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_image_left_button: {
                backToGame();
                break;
            }
        }
    }

    private void backToGame() {
        // Must be set before startActivity, because the leave hint and pause that the start causes
        // check this flag to skip the stop-session broadcast.
        transitToStreamingModeActivity = true;
        Intent intent = new Intent(getApplicationContext(), StreamingModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        transition(intent);
    }

    private void transition(Intent intent) {
        startActivity(intent);
        // Finishing removes the settings screen from the back stack, so back from
        // StreamingModeActivity does not return here.
        finish();
    }

    private void setfullscreen() {
        // Both branches post their work to the main looper, so it runs after the current callback
        // (onCreate) returns rather than inline.
        Handler handler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Below Android 11 the deprecated system-UI flags hide the navigation and
                    // status bars and lay content out behind them; with the immersive-sticky flag
                    // a swipe shows the bars only for a while.
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // From Android 11 on, the window's insets controller hides the status and
                    // navigation bars.
                    getWindow().getInsetsController().hide(WindowInsets.Type.systemBars() | WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
                }
            });
        }
    }
}
