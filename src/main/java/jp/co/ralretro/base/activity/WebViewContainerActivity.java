/*
 * Opens one web page in a WebView and leads back to a chosen settings screen. onCreate reads the
 * page address and a back code from the Intent; the title bar's left button and the Back key both
 * call back(), which starts the screen that backActivity maps the code to and then finishes.
 */
package jp.co.ralretro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.browser.BrowserPreferenceActivity;

/**
 * Shows the page of intent_key_open_url. Its back button and the Back key return to the screen
 * that intent_key_back_activity names.
 */
public class WebViewContainerActivity extends AppCompatActivity {

    /**
     * Page addresses for callers to pass as intent_key_open_url.
     */
    public static final String URL_FAQ = "https://support.example/faq/";
    /** The caller appends the query, "ref=…". */
    public static final String URL_INQUIRY = "https://support.example/inquiry/?";
    public static final String URL_LICENSE = "https://support.example/license/";
    public static final String URL_INFO = "https://support.example/info/";
    /** %s is the user information. */
    public static final String URL_CAMPAIN = "https://support.example/campaign/?notes=%s";

    /**
     * Back codes for intent_key_back_activity; 0 or any other value maps to no screen, and back
     * then only finishes.
     */
    public static final int BACK_BROWSER_PREFERENCE = 2;
    public static final int BACK_STREAMING_PREFERENCE = 3;
    public static final int BACK_INPUTONLY_PREFERENCE = 4;

    private int mBackActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        mBackActivity = getIntent().getIntExtra("intent_key_back_activity", 0);

        WebView webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("intent_key_open_url"));

        findViewById(R.id.title_image_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down is handled, and it is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void back() {
        Class<?> backTo = backActivity(mBackActivity);
        if (backTo != null) {
            startActivity(new Intent(getApplicationContext(), backTo));
        }
        // Finishes in every case, so this page is not kept under the screen it returns to.
        finish();
    }

    /**
     * The screen a back-activity code names, or null for none.
     */
    static Class<?> backActivity(int code) {
        switch (code) {
        case BACK_BROWSER_PREFERENCE:
            return BrowserPreferenceActivity.class;
        case BACK_STREAMING_PREFERENCE:
            return StreamingModePreferenceActivity.class;
        case BACK_INPUTONLY_PREFERENCE:
            return StreamingModeInputOnlyPreferenceActivity.class;
        default:
            return null;
        }
    }
}
