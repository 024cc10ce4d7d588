package ws.cysano.im.ui.facebook;

import com.facebook.android.Facebook;

/**
 * What the Facebook screens share: the signed-in session and the profile picture cache.
 */
public class Utility {
    /** The code names no Facebook app id. */
    public static Facebook mFacebook = new Facebook(null);
    public static FriendsGetProfilePics model;
}
