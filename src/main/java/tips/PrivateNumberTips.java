package tips;

import android.app.Activity;

public class PrivateNumberTips {
    public static String getMessage(Activity arg) { return null; }
}
