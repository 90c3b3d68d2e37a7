/*
 * Hosts the browser settings fragment in a full-screen window that keeps the screen on. onCreate
 * copies the userinfo extra into a static field and hands it to the fragment on first creation
 * only; after recreation the fragment manager restores the existing fragment. Both the title-bar
 * back button and the hardware back key start the browser activity and finish this one. System
 * bars are hidden again on every resume.
 */
package jp.ralrerio.browser;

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

/*
    Browserの設定画面用アクティビティ
 */
public class BrowserPreferenceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so it is shared across instances and keeps its last value if a later intent lacks
     * the extra.
     */
    private static String Game_user_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setfullscreen();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Game_user_info = bundle.getString("userinfo");
        }
        setContentView(R.layout.activity_preference);
        // Skipped on recreation so that the restored fragment is not replaced by a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_pref, new BrowserPreferenceFragment().newInstance(Game_user_info))
                    .commit();
        }

        Button backButton = findViewById(R.id.title_image_left_button);
        // The layout may lack this button, hence the null check.
        if (backButton != null) {
            backButton.setText(R.string.streaming_preference_back_button_label);
            backButton.setBackgroundResource(R.drawable.setting_01_selector);
            backButton.setOnClickListener(this);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_image_left_button) {
            BrowserPreferenceActivity.this.backToGame();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setfullscreen();
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        // Back is handled on key down and true is returned, so default back handling does not run
        // for that event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                backToGame();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();
    }

    /**
     * 前画面に戻るイベント
     */
    private void backToGame() {
        // setFlags replaces all flags, so the browser activity is started with
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY alone.
        Intent intent = new Intent(getApplicationContext(), GCBrowserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        BrowserPreferenceActivity.this.transition(intent);
    }

    /**
     * Preferenceから遷移する
     *
     * @param intent 遷移先のIntent
     */
    private void transition(Intent intent) {
        startActivity(intent);
        // Finishing removes this screen, so going back from the browser does not land here again.
        finish();
    }

    private void setfullscreen(){
        Handler handler = new Handler(Looper.getMainLooper());
        // Below API 30 this uses the system UI visibility flags; from API 30 it uses the window's
        // WindowInsetsController. Posting to the main looper runs the change after the current
        // lifecycle callback returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int layoutParams = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_IMMERSIVE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    getWindow().getDecorView().setSystemUiVisibility(layoutParams);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getWindow().getInsetsController().hide(WindowInsets.Type.systemBars() |
                            WindowInsets.Type.navigationBars()|
                            WindowInsets.Type.statusBars());
                }
            });
        }
    }

}
