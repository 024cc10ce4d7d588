package util;

import android.content.Context;

import app.util.ContactPhotoLoader2;

/**
 * Shows the photos of the phone's contacts by id, as ContactPhotoLoader2 does.
 */
public class ContactImageLoader extends ContactPhotoLoader2 {

    public ContactImageLoader(Context context, int placeholderResId) {
        super(context, placeholderResId);
    }
}
