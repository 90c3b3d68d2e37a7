/*
 * Builds the launcher's list at run time: one button per entry of the start_games string array,
 * each storing its game in ApplicationConfig.mStartGame and opening the pairing screen. The
 * settings button opens BrowserPreferenceActivity. Both pass the device's ANDROID_ID, under the
 * extra "userId" to pairing and "userinfo" to settings.
 */
package jp.ralrerio.browser;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.ApplicationConfig;
import jp.ralrerio.pairing.pairingActivity;

/**
 * The launcher: offers the start games; choosing one opens the pairing screen. Its settings
 * button opens the browser settings. Both get this device's id as the user id.
 */
public class GCBrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        LinearLayout list = findViewById(R.id.start_game_list);
        // game is final so each click handler keeps its own entry.
        for (final String game : getResources().getStringArray(R.array.start_games)) {
            Button button = new Button(this);
            button.setText(game);
            button.setAllCaps(false);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the pairing screen starts, since the choice travels through this
                    // static field rather than the Intent.
                    ApplicationConfig.mStartGame = game;
                    Intent intent = new Intent(getApplicationContext(), pairingActivity.class);
                    intent.putExtra("userId", userId());
                    startActivity(intent);
                }
            });
            list.addView(button);
        }

        findViewById(R.id.browser_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BrowserPreferenceActivity.class);
                intent.putExtra("userinfo", userId());
                startActivity(intent);
            }
        });
    }

    private String userId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
