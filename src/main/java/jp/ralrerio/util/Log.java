package jp.ralrerio.util;

/**
 * The app's log: android.util.Log under the app's tag unless a tag is given.
 */
public class Log {

    private static final String TAG = "ralrerio";

    public static void d(String msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void stackTrace(Throwable t) {
        android.util.Log.e(TAG, t.toString(), t);
    }
}
