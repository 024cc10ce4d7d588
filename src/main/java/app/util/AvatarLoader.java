package app.util;

import android.content.Context;

/**
 * Shows the photos of the phone's contacts by id, as ContactPhotoLoader2 does.
 */
public class AvatarLoader extends ContactPhotoLoader2 {

    public AvatarLoader(Context context, int placeholderResId) {
        super(context, placeholderResId);
    }
}
