/*
 * Hides or restores the app's launcher entry by disabling or enabling the LauncherActivity
 * component, and keeps an optional launch key in settings. hideApp also broadcasts an
 * uninstall-shortcut intent naming the same activity, so a home-screen shortcut is dropped as
 * well; showApp does not recreate one. The launch key is stored encrypted behind a fixed header,
 * and getLaunchKey reverses both steps, with a fallback to a separate preference store when the
 * setting is empty.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.StringHelper;

public class HideAppUtil {
    private static final String TAG = "HideAppUtil";

    public void hideApp(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName launchActivity = new ComponentName(context.getPackageName(),  ws.cysano.im.ui.login_registe.LauncherActivity.class.getName());
        // DONT_KILL_APP keeps the running process alive while the component state changes, so
        // hiding can be started from inside the app without ending it.
        pm.setComponentEnabledSetting(launchActivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        sendRemoveShortcut(context);
        CMTracer.info(TAG, "HideApp!");
    }

    public void showApp(Context context) {
        PackageManager pm = context.getPackageManager();
        ComponentName launchActivity = new ComponentName(context.getPackageName(),  ws.cysano.im.ui.login_registe.LauncherActivity.class.getName());
        pm.setComponentEnabledSetting(launchActivity, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        CMTracer.info(TAG, "ShowApp!");
    }

    public static void sendRemoveShortcut(Context context) {
        // The local constant is named INSTALL but holds the uninstall action; the name and intent
        // extras below identify which shortcut the launcher should remove.
        final String INSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

        Intent shortcut = new Intent(INSTALL_SHORTCUT);
        String shortcutName = context.getString(ResourceIds3.launcher_shortcut_name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);

        String className = "ws.cysano.im.ui.login_registe.LauncherActivity";
        ComponentName component = new ComponentName(context.getPackageName(), className);

        Intent realIntent = new Intent(Intent.ACTION_MAIN).setComponent(component);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, realIntent);

        context.sendBroadcast(shortcut);
    }

    static public boolean isAppHidden() {
        // The hidden state is read from a flag on the session's notification helper, not from the
        // component state that hideApp and showApp change.
        return AppSession.getInstance().getNotificationHelper().hideMode;
    }

    static public boolean saveLaunchKey(String key, Context context) {
        if (key == null)
            return false;
        LocalCrypto crypto = new LocalCrypto();
        key = crypto.encryptTextNoKey(key);
        // For example, key "1234" is stored as "encrypt1V" followed by its ciphertext;
        // getLaunchKey strips this header before decrypting.
        key = "encrypt1V" + key; // add version number and header
        SettingDao.saveSetting("appLaunchKey", key, context);
        return true;
    }

    public boolean clearLaunchKey(Context context) {
        // Stores the encrypted form of an empty string instead of removing the setting, so a later
        // getLaunchKey takes the decrypt path, not the fallback.
        return saveLaunchKey("", context);
    }

    static public String getLaunchKey(Context context) {
        // check sp value
        String tmp = SettingDao.getStringSetting("appLaunchKey", context);

        // if empty
        if(StringHelper.isEmpty(tmp)) {
            // The fallback value is returned as stored, with no header removal and no decryption.
            tmp = AppPreferences.getString2("appLaunchKey", context);
            return tmp;
        }
        // replace removes every occurrence of the header, not only the leading one.
        tmp = tmp.replace("encrypt1V", ""); // remove version number and header
        LocalCrypto crypto = new LocalCrypto();
        tmp = crypto.decryptTextNoKey(tmp);
        return tmp;
    }
}
