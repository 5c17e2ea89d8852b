// Stand-in for LitePal's Application class (named in the manifest): initializes LitePal at start,
// so rows can be saved before any screen calls LitePal.initialize.
package org.litepal;

import android.app.Application;

public class LitePalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
    }
}
