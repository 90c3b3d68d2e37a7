/*
 * Reads the common error title and message from the app's string resources through the application
 * instance, so the application must have been created first.
 */
package jp.co.ralretro.base.context;

import jp.co.sqex.game.ff10.R;
import jp.ralrerio.app.SharedApplication;

public class ErrorCodeManager {

    public static String getCommonErrorTitle() {
        return SharedApplication.getInstance().getString(R.string.error_common_title);
    }

    public static String getCommonErrorMessage() {
        return SharedApplication.getInstance().getString(R.string.error_common_message);
    }
}
