/*
 * Keeps the pairing server number and access token in a private preferences file for the whole
 * app. getInstance builds the one instance lazily from the application, so SharedApplication must
 * have been created; setters write with apply, so a new value reads back at once while the disk
 * write finishes later.
 */
package jp.co.ralretro.base.context;

import android.content.Context;
import android.content.SharedPreferences;

import jp.ralrerio.app.SharedApplication;

/**
 * The stored pairing: the portal's server number (-1 when there is none) and its access token.
 */
public class SharedStbPreference {

    private static final String NAME = "stb_preference";
    private static final String KEY_PAIRING_SERVER = "pairing_server";
    private static final String KEY_PAIRING_ACCESSTOKEN = "pairing_accesstoken";

    private static SharedStbPreference sInstance;
    private final SharedPreferences mPreferences;

    private SharedStbPreference(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads cannot both create an instance.
     */
    public static synchronized SharedStbPreference getInstance() {
        if (sInstance == null) {
            sInstance = new SharedStbPreference(SharedApplication.getInstance());
        }
        return sInstance;
    }

    public int getPairingServer() {
        return mPreferences.getInt(KEY_PAIRING_SERVER, -1);
    }

    public void setPairingServer(int server) {
        mPreferences.edit().putInt(KEY_PAIRING_SERVER, server).apply();
    }

    public String getPairingAccesstoken() {
        // Null when no token is stored, including after removePairingAccesstoken.
        return mPreferences.getString(KEY_PAIRING_ACCESSTOKEN, null);
    }

    public void setPairingAccesstoken(String token) {
        mPreferences.edit().putString(KEY_PAIRING_ACCESSTOKEN, token).apply();
    }

    public void removePairingAccesstoken() {
        mPreferences.edit().remove(KEY_PAIRING_ACCESSTOKEN).apply();
    }
}
