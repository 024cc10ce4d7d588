package util;

import android.content.Context;

import app.util.FriendPhotoLoader2;

/**
 * FriendPhotoLoader2 under the name some adapters use.
 */
public class FriendPhotoLoader extends FriendPhotoLoader2 {

    public FriendPhotoLoader(Context context, int placeholderResId) {
        super(context, placeholderResId);
    }
}
