package util;

import android.content.Context;

import app.util.ContactPhotoLoader2;

/**
 * ContactPhotoLoader2 under the name some adapters use.
 */
public class ContactPhotoLoader extends ContactPhotoLoader2 {

    public ContactPhotoLoader(Context context, int placeholderResId) {
        super(context, placeholderResId);
    }
}
