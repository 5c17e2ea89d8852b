/*
 * Launches the app under Robolectric the way a launcher would, or, given -Durl, the way a link
 * from another app would. It then prints the final activity's class, title text, current page URL
 * and window count. launch resolves an intent that names no component to one of the app's
 * activities, builds and sets it up, then drains the main looper.
 */
package cn.obmerex.HTBrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: {@code mvn test -Pstart [-Durl=https://example.com/]}. Starts the app the way a
 * launcher (or, given a URL, another app) would, under Robolectric, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty url property means a plain launcher start.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Limits resolution to this app's own activities.
        intent.setPackage(app.getPackageName());
        Activity activity = launch(intent);
        if (!url.isEmpty()) {
            // The activity that took the link starts another one. That started activity is
            // launched in turn and is the one reported.
            activity = launch(shadowOf(activity).getNextStartedActivity());
        }
        // Five one-second steps of the main looper's clock let delayed tasks run before the screen
        // is read.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("title:    " + ((TextView) activity.findViewById(R.id.title_text)).getText());
        // The cast holds only when the reported activity is WebViewActivity; any other class
        // throws ClassCastException.
        System.out.println("url:      " + ((WebViewActivity) activity).getCurrentWebview().getUrl());
        System.out.println("windows:  " + WebViewActivityKt.getMultiWindows().length);
    }

    private static Activity launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        System.out.println("start:    " + intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and becoming
        // visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
