package app.analytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.db2.SettingDao;

import app.util.CMTracer;
import app.util.StringHelper;

import ws.cysano.im.ui.KexinApp;

import app.resources.ResourceIdsGroupK;

public class RemoteConfigManager {

    public FirebaseRemoteConfig remoteConfig;

    public static RemoteConfigManager instance;

    public RemoteConfigManager() {
        initRemoteConfig();
    }

    /**
     * Lazily creates the shared instance on first call.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null)
            instance = new RemoteConfigManager();
        return instance;
    }

    /**
     * Enabled only for exactly 100. Any other value, including 0 when config is unavailable,
     * disables it.
     */
    public boolean isAdSkipPhoneViewEnabled() {
        long adSkipPhoneViewValue = getAdSkipPhoneViewValue();
        return 100 == adSkipPhoneViewValue;
    }

    /**
     * True only when the remote value is exactly 1. It is 0 when remote config could not be
     * obtained.
     */
    public boolean isSkipSetupPassword() {
        long skip_setup_password_value = 0;
        if (remoteConfig != null) {
            skip_setup_password_value = remoteConfig.getLong("skip_setup_password");
        }
        return 1 == skip_setup_password_value;
    }

    public void fetchConfig() {
        // A minimum fetch interval of 0 bypasses the cached values on every call.
        remoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    remoteConfig.fetchAndActivate();
                    CMTracer.info(
                            "RemoteConfigFirebaselogFirebase",
                            "fetch remote config success");
                } else {
                    try {
                        CMTracer.info(
                                "RemoteConfigFirebaselogFirebase",
                                "fetch remote config failed " + task.getException().getMessage());
                        task.getException().printStackTrace();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }
        });
    }

    // Reads the locally stored value; on first use the remote config value is stored locally
    public final long getAdSkipPhoneViewValue() {
        // The first read stores the remote value, or 0 without remote config. Later remote changes
        // are not seen while the stored string is non-empty.
        KexinApp ctx = KexinApp.getInstance();
        String ad_user_skip_phone_view = SettingDao.getStringSetting("frc_local_db_ad_user_skip_phone_view", ctx);
        if (StringHelper.isEmpty(ad_user_skip_phone_view)) {
            long ad_user_skip_phone_view_value = 0;
            if (remoteConfig != null) {
                ad_user_skip_phone_view_value = remoteConfig.getLong("ad_user_skip_phone_view");
            }
            SettingDao.saveLongSetting("frc_local_db_ad_user_skip_phone_view", ad_user_skip_phone_view_value, ctx);
            return ad_user_skip_phone_view_value;
        } else {
            // Long.parseLong throws NumberFormatException if the stored string is not numeric.
            return Long.parseLong(ad_user_skip_phone_view);
        }
    }

    /**
     * The long is cast to int, so values outside the int range wrap. Returns 0 without remote
     * config.
     */
    public int getFreePackageControlConfig() {
        if (remoteConfig != null) {
            return (int) remoteConfig.getLong("free_package_control_config");
        }
        return 0;
    }

    //订阅过期弹窗控制
    public int getSkipSubOverDialogConfig() {
        if (remoteConfig != null) {
            return (int) remoteConfig.getLong("skip_sub_over_dialog_config");
        }
        return 0;
    }

    //删除订阅时提示免费试用弹窗控制
    public int getSkipSubTrialCancelDialogConfig() {
        if (remoteConfig != null) {
            return (int) remoteConfig.getLong("skip_sub_trial_cancel_dialog_config");
        }
        return 0;
    }

    /**
     * If getInstance still fails after initializeApp, remoteConfig stays null. Settings and
     * defaults are then skipped, and the getters fall back to 0.
     */
    public final void initRemoteConfig() {
        CMTracer.debug(
                "RemoteConfigFirebaselogFirebase",
                "initRemoteConfig");
        try {
            // 确保 Firebase 已初始化
            if (FirebaseApp.getInstance() == null) {
                CMTracer.error(
                        "RemoteConfigFirebaselogFirebase",
                        "Firebase not initialized, initializing now");
                FirebaseApp.initializeApp(KexinApp.getInstance());
            }
            this.remoteConfig = FirebaseRemoteConfig.getInstance();
        } catch (IllegalStateException e) {
            CMTracer.error(
                    "RemoteConfigFirebaselogFirebase",
                    "Firebase not initialized, initializing now: " + e.getMessage());
            FirebaseApp.initializeApp(KexinApp.getInstance());
            try {
                this.remoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException e2) {
                CMTracer.error(
                        "RemoteConfigFirebaselogFirebase",
                        "Failed to get RemoteConfig instance after initialization: " + e2.getMessage());
                return;
            }
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults are set after getInstance succeeds, so getLong falls back to the bundled
        // defaults before any fetch activates.
        remoteConfig.setDefaultsAsync(ResourceIdsGroupK.getxmlremote_config_defaults);
    }

}
