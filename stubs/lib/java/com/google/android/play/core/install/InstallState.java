// Stand-in for Play Core 1.x's install state (an app-store library, not served by any registry).
package com.google.android.play.core.install;

public interface InstallState {
    int installStatus();
}
