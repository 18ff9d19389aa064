// Stand-in for Play Core 1.x's install states (an app-store library, not served by any registry).
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int INSTALLED = 4;
    public static final int DOWNLOADED = 11;
}
