// Stand-in for Play Core 1.x's update types (an app-store library, not served by any registry).
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
