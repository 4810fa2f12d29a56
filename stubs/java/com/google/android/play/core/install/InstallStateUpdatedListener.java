// Stand-in for Play Core com.google.android.play.core.install.InstallStateUpdatedListener: hears update progress.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
