package guide;

import android.app.Activity;

public class PrivateMessageTable {
    public static int getUnreadCount(Activity arg) { return 0; }
}
