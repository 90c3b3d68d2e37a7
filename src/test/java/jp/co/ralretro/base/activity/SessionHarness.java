package jp.co.ralretro.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.function.BooleanSupplier;

import jp.co.ralretro.base.nativeInterface.GCGamePad;
import standin.GameServer;

/**
 * Runs StreamingModeActivity against the game-server stand-in, as pairing starts it.
 */
public class SessionHarness {

    final GameServer server;

    SessionHarness() throws Exception {
        server = new GameServer(0);
    }

    Intent intent(String token, String systemType) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("hostname", "127.0.0.1");
        intent.putExtra("port", server.getPort());
        intent.putExtra("securitytoken", token);
        intent.putExtra("userinfo", "a1b2c3d4e5f60718");
        if (systemType != null) {
            intent.putExtra("systemtype", systemType);
        }
        return intent;
    }

    ActivityController<StreamingModeActivity> start(Intent intent) {
        ActivityController<StreamingModeActivity> controller =
                Robolectric.buildActivity(StreamingModeActivity.class, intent).setup();
        giveSurface(controller.get().getWindow().getDecorView());
        return controller;
    }

    /** Fires surfaceCreated of each SurfaceView, as a device does once the surface exists. */
    static void giveSurface(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurface(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, 10, condition);
    }

    /**
     * Runs the main looper until the condition holds, for at most the given seconds (counted in
     * sleeps: Robolectric's clock stands still).
     */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the newest dialog shows the text; the dialog before it must be gone. */
    static void waitForDialog(Context context, int text) throws InterruptedException {
        String expected = context.getString(text);
        waitFor(expected, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && expected.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
    }

    static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The client connects again, as after a session was ended by the server. */
    void reconnect(String token) throws InterruptedException {
        int connections = (int) server.received().stream().filter(("TOKEN " + token)::equals).count();
        assertEquals(0, GCGamePad.CreateClient());
        waitForLine("TOKEN " + token, connections + 1);
    }

    void waitForLine(String line) throws InterruptedException {
        waitForLine(line, 1);
    }

    /** Waits until the server has had the line the given number of times. */
    void waitForLine(String line, int times) throws InterruptedException {
        waitFor(line, () -> server.received().stream().filter(line::equals).count() >= times);
    }
}
