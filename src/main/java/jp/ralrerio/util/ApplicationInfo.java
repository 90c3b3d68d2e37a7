package jp.ralrerio.util;

import android.content.pm.PackageManager;

import jp.ralrerio.app.SharedApplication;

public class ApplicationInfo {

    public static String getApplicationPackageName() {
        return SharedApplication.getInstance().getPackageName();
    }

    /**
     * The versionName of the given package, or "" when the package is not installed.
     */
    public static String getAppVersionName(String packageName) {
        try {
            return SharedApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.stackTrace(e);
            return "";
        }
    }
}
