package ws.cysano.im.model.googleupdate;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.update.UpdateInfoHolder;
import app.update.UpdateType;
import app.util.CMTracer;

/**
 * Asks the store whether a newer version is out and starts its in-app update, flexible or
 * immediate. The listener hears each answer and each install state through one UpdateInfoHolder.
 */
public class InAppUpdateManager {
    public static final String TAG = "InAppUpdateManager";

    public interface UpdateListener {
        void onUpdateEvent(UpdateInfoHolder updateInfoHolder);

        void onInAppUpdateError(int code, Throwable error);
    }

    public Activity activity;
    public int requestCode;
    public AppUpdateManager appUpdateManager;
    public UpdateListener listener;
    public boolean forceUpdate;
    public boolean customNotification;
    public UpdateType updateType = UpdateType.FLEXIBLE;
    public UpdateInfoHolder updateInfoHolder = new UpdateInfoHolder();
    private InstallStateUpdatedListener installStateListener;

    public InAppUpdateManager(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.appUpdateManager = AppUpdateManagerFactory.create(activity);
    }

    public static InAppUpdateManager builder(Activity activity, int requestCode) {
        return new InAppUpdateManager(activity, requestCode);
    }

    public InAppUpdateManager setListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public InAppUpdateManager setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    public InAppUpdateManager setUpdateType(UpdateType updateType) {
        this.updateType = updateType;
        return this;
    }

    public InAppUpdateManager setCustomNotification(boolean customNotification) {
        this.customNotification = customNotification;
        return this;
    }

    /** Reports the store's answer to the listener and starts nothing. */
    public void checkForUpdate() {
        requestInfo(false);
    }

    /**
     * Starts the update when the store has one of the chosen type. A forced update is always
     * immediate.
     */
    public void startUpdateFlow() {
        requestInfo(true);
    }

    private void requestInfo(final boolean start) {
        Task<AppUpdateInfo> request = appUpdateManager.getAppUpdateInfo();
        request.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                if (!task.isSuccessful()) {
                    CMTracer.info(TAG, "no update info");
                    if (listener != null) {
                        listener.onInAppUpdateError(0, task.getException());
                    }
                    return;
                }
                AppUpdateInfo info = task.getResult();
                updateInfoHolder.setAppUpdateInfo(info);
                notifyListener();
                if (start && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    startUpdate(info);
                }
            }
        });
    }

    private void startUpdate(AppUpdateInfo info) {
        int type = (forceUpdate || updateType == UpdateType.IMMEDIATE)
                ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
        if (!info.isUpdateTypeAllowed(type)) {
            CMTracer.info(TAG, "update type not allowed: " + type);
            return;
        }
        if (type == AppUpdateType.FLEXIBLE) {
            if (installStateListener != null) {
                appUpdateManager.unregisterListener(installStateListener);
            }
            installStateListener = new InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    updateInfoHolder.setInstallState(state);
                    int status = state.installStatus();
                    if (status == InstallStatus.INSTALLED || status == InstallStatus.FAILED
                            || status == InstallStatus.CANCELED) {
                        appUpdateManager.unregisterListener(this);
                        if (installStateListener == this) {
                            installStateListener = null;
                        }
                    }
                    notifyListener();
                }
            };
            appUpdateManager.registerListener(installStateListener);
        }
        try {
            appUpdateManager.startUpdateFlowForResult(info, type, activity, requestCode);
        } catch (Exception e) {
            CMTracer.error(TAG, "start update failed: " + e.getMessage());
            if (listener != null) {
                listener.onInAppUpdateError(1, e);
            }
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onUpdateEvent(updateInfoHolder);
        }
    }
}
