package cmn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.util.PackageUtil;
import ws.cysano.im.ui.login_registe.AdActivity;

/**
 * The cmn build opens on its own entry screen (AdActivity) wherever the other builds show their
 * sign-in or lock screen. For the other builds the factory gives no intent, and the callers use
 * their own screen.
 */
public abstract class CmnIntentFactory {

    public static Intent createCmnIntent(Context context) {
        if (context == null || !PackageUtil.isExCmnApp(context)) {
            return null;
        }
        return new Intent(context, AdActivity.class);
    }

    public static Intent createLaunchIntent(Activity activity) {
        return createCmnIntent(activity);
    }

    public static Intent createEntryIntent(Activity activity) {
        return createCmnIntent(activity);
    }

    public static void launchIntent(Activity activity) {
        Intent intent = createCmnIntent(activity);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void launch(Activity activity) {
        launchIntent(activity);
    }
}
