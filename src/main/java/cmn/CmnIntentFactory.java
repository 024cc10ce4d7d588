package cmn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class CmnIntentFactory {
    public static Intent createCmnIntent(Context arg) { return null; }
    public static Intent createEntryIntent(Activity arg) { return null; }
    public static void createLaunchIntent(Activity arg) { }
    public static void launch(Activity arg) { }
    public static void launchIntent(Activity arg) { }
}
