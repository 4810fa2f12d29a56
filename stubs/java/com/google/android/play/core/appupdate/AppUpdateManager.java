// Stand-in for Play Core com.google.android.play.core.appupdate.AppUpdateManager: asks the store for an in-app update.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

/**
 * Lacks registerListener and completeUpdate of the Play Core interface.
 */
public interface AppUpdateManager {
    Task<AppUpdateInfo> getAppUpdateInfo();

    boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException;

    void unregisterListener(InstallStateUpdatedListener listener);
}
