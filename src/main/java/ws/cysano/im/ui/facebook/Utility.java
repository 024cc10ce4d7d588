package ws.cysano.im.ui.facebook;

import com.facebook.android.Facebook;

/**
 * What the Facebook screens share: the signed-in session and the profile picture cache.
 */
public class Utility {
    public static Facebook mFacebook;
    public static FriendsGetProfilePics model;
}
