package jp.ralrerio.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.ralrerio.browser.GCBrowserActivity;
import standin.GameServer;
import standin.PortalServer;

/**
 * The app's start in its host, Robolectric: starts the game-server and portal stand-ins on
 * 127.0.0.1, points the proxy setting at the portal, starts the launcher activity and writes what
 * its screen shows to target/start/launcher.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** A pairing code that the portal stand-in has on show (its selector picks portal0). */
    private static final String CODE_ON_SHOW = "10006909";

    @Test
    public void start() throws Exception {
        GameServer game = new GameServer(0);
        PortalServer portal = new PortalServer(0, "127.0.0.1", game.getPort(), CODE_ON_SHOW);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.getPort()));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        GCBrowserActivity launcher = Robolectric.buildActivity(GCBrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = launcher.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start/launcher.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("game server stand-in on 127.0.0.1:" + game.getPort() + ", portal stand-in on 127.0.0.1:"
                + portal.getPort() + ", pairing code on show " + CODE_ON_SHOW);
        System.out.println("launcher screen: " + png);
        portal.close();
        game.close();
    }
}
