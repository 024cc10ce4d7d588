/*
 * Mutable holder pairing the latest Play Core AppUpdateInfo with the latest InstallState, each
 * replaced by its setter and null until set.
 */
package app.update;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.InstallState;

public class UpdateInfoHolder {
    public AppUpdateInfo appUpdateInfo;

    public void setAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        this.appUpdateInfo = appUpdateInfo;
    }

    public void setInstallState(InstallState installState) {
        this.installState = installState;
    }

    public InstallState installState;
}
