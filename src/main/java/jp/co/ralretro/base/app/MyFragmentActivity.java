/*
 * Gives streaming screens a single progress dialog and a full-screen mode. showProgressDialog
 * creates a dialog only when none is held, and dismissProgressDialog clears it on the UI thread.
 * setfullscreen posts its work to the main thread, hiding the system bars with view flags before
 * Android 11 and with the insets controller from then on.
 */
package jp.co.ralretro.base.app;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;

import androidx.fragment.app.FragmentActivity;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.app.PlaneProgressDialog;

/**
 * Base of the full-screen streaming screens: a "connecting" progress dialog and full screen.
 */
public class MyFragmentActivity extends FragmentActivity {

    /**
     * Null while no dialog is shown.
     */
    private PlaneProgressDialog mProgressDialog = null;

    public void showProgressDialog() {
        // Repeated calls while a dialog is up show no second one.
        if (mProgressDialog == null) {
            mProgressDialog = PlaneProgressDialog.newInstance(R.string.progress_connecting);
            mProgressDialog.show(getSupportFragmentManager(), "progress");
        }
    }

    /**
     * May be called from the session's threads: the dialog is dismissed on the UI thread.
     */
    public void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    // Allows state loss so that a dismissal after the activity saved its state
                    // does not throw.
                    mProgressDialog.dismissAllowingStateLoss();
                    mProgressDialog = null;
                }
            }
        });
    }

    public void setfullscreen() {
        Handler handler = new Handler(Looper.getMainLooper());
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without leaving full screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            handler.post(new Runnable() {
                @Override
                public void run() {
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
                    getWindow().getInsetsController().hide(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.navigationBars() | WindowInsets.Type.statusBars());
                }
            });
        }
    }
}
