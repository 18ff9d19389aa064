// Stand-in for Play Core 1.x's install listener (an app-store library, not served by any registry).
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
