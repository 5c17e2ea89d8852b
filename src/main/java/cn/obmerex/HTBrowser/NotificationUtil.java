package cn.obmerex.HTBrowser;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts DLService for one download into the app's external files directory.
 */
public class NotificationUtil {
    // Progress notification ids, one per download; 1 is left to the completion notice.
    private static int id = 2;

    public static void notificationForDLAPK(Activity activity, String url) {
        Intent intent = new Intent(activity, DLService.class);
        intent.putExtra("url", url);
        intent.putExtra("path", activity.getExternalFilesDir(null).getPath());
        intent.putExtra("id", id++);
        activity.startService(intent);
    }
}
