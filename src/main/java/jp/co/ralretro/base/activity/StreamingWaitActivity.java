/*
 * Shows a full-screen wait layout and, one second after each resume, relaunches
 * StreamingModeActivity without animation and finishes; pausing first cancels the pending
 * relaunch.
 */
package jp.co.ralretro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralretro.base.app.MyFragmentActivity;
import jp.co.sqex.game.ff10.R;

public class StreamingWaitActivity extends MyFragmentActivity {

    private ViewGroup customLayout;
    private Timer mWaitTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.waitactivity);

        this.setfullscreen();

    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling on pause drops the pending relaunch if the screen is left before the second
        // is up; onResume always assigns the timer before any pause can follow.
        mWaitTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //return to the game after one second
        mWaitTimer = new Timer("WaitTimer", true);
        mWaitTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        backToGame();
                    }
                }, 1000
        );
    }

    private void backToGame() {
        Intent intent = new Intent(getApplicationContext(), StreamingModeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        transition(intent);
    }

    private void transition(Intent intent) {
        startActivity(intent);
        // Zero animation resources turn off the transition animation between this screen and
        // StreamingModeActivity.
        overridePendingTransition(0, 0);
        finish();
    }
}
