package app.util;

import android.widget.ImageView;

/**
 * Shows the photo of a contact by its id; ContactPhotoLoader2 is the one the screens hand in.
 */
public interface ContactAvatarLoader {

    void loadImage(ImageView target, long contactId);
}
