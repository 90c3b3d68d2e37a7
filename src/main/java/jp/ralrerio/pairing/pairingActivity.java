/*
 * Collects an eight-digit pairing code and turns it into a game launch. On creation it copies the
 * user id, purchase flag and play time from the intent extras into static fields. If a stored
 * pairing server value is not -1, it offers to reuse the saved pairing instead. The login button
 * validates the input on the UI thread, then PairingTask decodes the code on a worker thread and
 * posts either a GameStartApp launch or an error dialog back through runOnUiThread. The static
 * mPairingCode is created in onCreate and read by both paths, so it must exist before any dialog
 * or task uses it.
 */
package jp.ralrerio.pairing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.ralretro.base.context.SharedStbPreference;
import jp.co.sqex.game.ff10.R;
import jp.ralrerio.util.Log;
import jp.ralrerio.util.NetworkUtil;

public class pairingActivity extends FragmentActivity
{
    /**
     * Name of the private SharedPreferences file passed to GameStartApp on both launch paths.
     */
    private static final String PREFRE = "PREACCESS";
    protected TextView navigationTitleText;
    private EditText webIdEditText;
    private InputMethodManager inputMethodManager;
    private jp.ralrerio.app.PlaneProgressDialog planeProgressDialog = null;
    private long timestart;
    private long timeend;
    /**
     * These fields are static, so they are shared by every instance of the activity; onCreate
     * replaces the pairing code each time, but the extras are only overwritten when the intent
     * carries a bundle.
     */
    private static PairingCode mPairingCode;
    private static String mUserId;
    private static boolean mPurchase;
    private static int mPlayTime;
    /**
     * Keeps a reference to the activity for the connect dialog's callback, where this would refer
     * to the callback object.
     */
    private pairingActivity Pair;

    protected void onCreate(final Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        initViews();
        Bundle bundle = this.getIntent().getExtras();
        if ( bundle != null ){
            mUserId = bundle.getString("userId");
            mPurchase = bundle.getBoolean("purchase");
            mPlayTime = bundle.getInt("playtime");
            Log.d("purchase " + mPurchase + " playtime " + mPlayTime);

        }
        Pair = this;
        // Must be assigned before showConnectDialog below, because its positive button reads the
        // access URL from this object.
        mPairingCode = new PairingCode();
        // Any stored value other than -1 means an earlier pairing exists; confirming in showDialog
        // writes -1, so this branch is skipped on the next launch.
        if ( SharedStbPreference.getInstance().getPairingServer() != -1 ){
            // The progress dialog stays up behind the prompt until showDialog's confirm or a later
            // error dialog dismisses it.
            showProgressDialog();
            showConnectDialog();
            android.util.Log.d("PAIRING ", "Paring TASK START UP");
        }
    }

    protected void onResume() {
        super.onResume();
    }

    private void initViews()
    {
        setContentView(R.layout.activity_login);
        this.inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        this.webIdEditText = findViewById(R.id.web_id_edit_text);
        this.inputMethodManager.showSoftInput(this.webIdEditText, 0);//キーボード表示

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                // Guards against getSystemService having returned null before hiding the keyboard.
                if (pairingActivity.this.inputMethodManager != null)
                {
                    pairingActivity.this.inputMethodManager.hideSoftInputFromWindow(paramView.getWindowToken(), 0);
                }
                pairingActivity.this.onClickLoginButton();
            }
        });
        initTitleBar();
        this.navigationTitleText.setText(R.string.title_label_login);
    }

    private void initTitleBar()
    {
        Button backButton = findViewById(R.id.navi_left_button);
        if (backButton != null)
            backButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View paramView)
                {
                    pairingActivity.this.onNaviBackButtonClick();
                }
            });
        // Assigned here because initViews sets its text right after this call; the title text
        // would throw a NullPointerException without it.
        this.navigationTitleText = findViewById(R.id.navi_text);
    }

    protected void onNaviBackButtonClick()
    {
        finish();
    }

    public void showProgressDialog()
    {
        // Only one progress dialog exists at a time, so repeated calls while it is showing do
        // nothing; dismissProgressDialog clears the field so a later call can show a new one.
        if (this.planeProgressDialog == null)
        {
            this.planeProgressDialog = jp.ralrerio.app.PlaneProgressDialog.newInstance(R.string.title_label_login);
            this.planeProgressDialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    public void dismissProgressDialog()
    {
        if (this.planeProgressDialog != null)
        {
            this.planeProgressDialog.dismiss();
            this.planeProgressDialog = null;
        }
    }

    public boolean isNetwork()
    {
        return NetworkUtil.isOnline();
    }

    private void onClickLoginButton()
    {
        Log.d("LoginFlow onClickLoginButton()");
        // The network check runs before the input checks, so an offline user sees only the offline
        // message whatever was typed.
        if (!isNetwork())
        {
            showOkDialog(R.string.error_message_offline);
            return;
        }
        String paircode = this.webIdEditText.getText().toString();
        // The checks run in order: an empty field gives the empty message, "12ab5678" fails the
        // digits-only pattern, and "1234567" passes the pattern but fails the length check, so
        // both get the length message; only exactly eight digits such as "12345678" reach the
        // task.
        if ((paircode == null) || (paircode.isEmpty())) {
            showLoginInputValueEmptyDialog();
        } else if (!paircode.matches("^[0-9]*$")) {
            showLoginInputIdValueCorrectLengthDialog();
        } else if (paircode.length() != 8) {
            Log.d("入力値エラー:数値IDは8桁のみ許可");
            showLoginInputIdValueCorrectLengthDialog();
        } else {
            // Shown before the thread starts; on failure the task's error dialog goes through
            // showOkDialog, which dismisses it.
            showProgressDialog();
            new PairingTask(paircode, this).start();
        }
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    public void showLoginInputValueEmptyDialog()
    {
        showOkDialog(R.string.error_message_login_input_value_empty);
    }

    private void showLoginInputIdValueCorrectLengthDialog()
    {
        showOkDialog(R.string.error_message_login_input_id_value_correct_length);
    }

    protected void showOkDialog(int paramInt)
    {
        // Every error message shown through here also clears the progress dialog, so no error path
        // leaves the spinner behind.
        dismissProgressDialog();
        MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
        builder.setMessage(paramInt);
        builder.setPositiveText(R.string.general_ok);
        builder.create().show(getSupportFragmentManager(), "dialog");
    }

    protected void showConnectDialog()
    {
        MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
        builder.setMessage(R.string.already_have_accessToken);
        builder.setPositiveText(R.string.accessTokenOK);
        builder.setNegativeText(R.string.accessTokenCancel);
        builder.setNeutralText(R.string.accessTokenReturn);
        // Positive launches with the stored pairing, neutral closes the activity, and negative
        // opens the discard confirmation; dismissing the dialog also closes the activity.
        builder.setCallback(new MyDialogFragment.DialogFragmentCallback() {
            @Override
            public void onDialogClicked(String tag, Bundle b, int which, boolean nextDialog) {
                // Positive starts the game with the stored access URL, neutral leaves, and
                // negative asks whether to discard the pairing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String url = mPairingCode.getAccessUrl();
                    Log.d(url);
                    // Uses the user id, purchase flag and play time that onCreate captured from
                    // the extras.
                    new GameStartApp(Pair, getSharedPreferences(PREFRE, MODE_PRIVATE), url, mUserId, mPurchase, mPlayTime).start();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    finish();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    showDialog();
                }
            }

            @Override
            public void onDialogCancelled(String tag, Bundle b) {
                finish();
            }
        });
        builder.create().show(getSupportFragmentManager(), "dialog");
    }

    protected void showDialog()
    {
        MyDialogFragment.Builder builder = new MyDialogFragment.Builder();
        builder.setMessage(R.string.already_have_confirm);
        builder.setPositiveText(R.string.accessTokenOK);
        builder.setNegativeText(R.string.accessTokenReturn);
        builder.setCallback(new MyDialogFragment.DialogFragmentCallback() {
            @Override
            public void onDialogClicked(String tag, Bundle b, int which, boolean nextDialog) {
                // Confirming clears the stored access token and resets the server marker to -1,
                // then leaves the login form usable for a new code; the other button closes the
                // activity.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dismissProgressDialog();
                    SharedStbPreference.getInstance().removePairingAccesstoken();
                    SharedStbPreference.getInstance().setPairingServer(-1);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    finish();
                }
            }

            @Override
            public void onDialogCancelled(String tag, Bundle b) {
                finish();
            }
        });
        builder.create().show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The back key is ignored, so the screen closes only through the title-bar back button or the
     * dialogs.
     */
    public void onBackPressed() {}

    /**
     * Worker thread that runs the code decoding off the UI thread; it holds the code and the
     * activity so it can post its result back.
     */
    public class PairingTask extends Thread {
        private String paircode;
        private pairingActivity parent;
        private Callback m_call;
        private int m_Tag;

        public PairingTask(String pair, pairingActivity activity) {
            paircode = pair;
            parent = activity;
            android.util.Log.d("PAIRING ", "Paring TASK SETUP");
        }

        public void run()
        {
            android.util.Log.d("PAIRING ", "Paring TASK");
            // The boolean result of decodePairing chooses which callback is built; both are posted
            // to the UI thread because they start the launch or show dialogs.
            if ( mPairingCode.decodePairing(paircode) ){
                m_call = new Callback() {
                    @Override
                    public void run() {
                        String url = mPairingCode.getAccessUrl();
                        Log.d(url);
                        // Being an inner class, the task resolves getSharedPreferences against the
                        // enclosing activity.
                        new GameStartApp(parent, getSharedPreferences(PREFRE, MODE_PRIVATE), url, mUserId, mPurchase, mPlayTime).start();
                    }
                };
                parent.runOnUiThread(m_call);
            }else{
                m_call = new Callback() {
                    @Override
                    public void run() {
                       // The error code is read on the UI thread after decodePairing has finished
                       // on the worker, from the same static mPairingCode.
                       int error = mPairingCode.getErrorCode();
                       // Format and server errors both map to the format message; every other code
                       // shows the session error.
                       if ( error == PairingCode.ERROR_FORMAT ){
                           parent.showOkDialog(R.string.error_message_format);
                       }else if (error == PairingCode.ERROR_SERVER){
                           parent.showOkDialog(R.string.error_message_format);
                       }else{
                           parent.showOkDialog(R.string.error_message_get_session);
                       }
                    }
                };
                parent.runOnUiThread(m_call);
            }
        }

        /**
         * An empty Runnable that the two anonymous subclasses above override; m_call holds
         * whichever one was posted.
         */
        private class Callback implements Runnable {
            public void run() {
            }
        }
    }
}
