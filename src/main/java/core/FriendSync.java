package core;

import android.app.Service;

public class FriendSync {
    public static void refresh(Service arg) { }
}
