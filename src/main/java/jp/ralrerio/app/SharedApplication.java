package jp.ralrerio.app;

import android.app.Application;

import jp.co.ralretro.base.nativeInterface.GCGamePad;

public class SharedApplication extends Application {

    private static SharedApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static SharedApplication getInstance() {
        return sInstance;
    }

    /**
     * Tells the game server that the app went to sleep (1) or woke (0).
     */
    public static void sendSleepToGame(int sleep) {
        GCGamePad.sendAppMessage("SLEEP:" + sleep + ";");
    }
}
