package adapter;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import app.util.ContactPhotoLoader2;
import resources.ViewIds;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * The import screen's contact rows: ContactCursorAdapter with the screen's row ids
 * (itemCheckImage, itemNameText) and its names for the selection and the filter cursor.
 */
public class ContactsAdapter extends ContactCursorAdapter {

    /** The picked contacts by id; the same map as selectedNamesById. */
    public final HashMap<Long, String> selectedNames;

    public ContactsAdapter(Context context, Cursor cursor, ContactPhotoLoader2 photoLoader, QuickAlphabeticBar alphabeticBar) {
        super(context, cursor, photoLoader, alphabeticBar, ViewIds.itemCheckImage, ViewIds.itemNameText, ViewIds.itemNumberText);
        selectedNames = selectedNamesById;
    }

    public void setFilterCursor(Cursor cursor) {
        updateCursor(cursor);
    }
}
