// Stand-in for Play Core 1.x's update manager factory (an app-store library, not served by any registry).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
