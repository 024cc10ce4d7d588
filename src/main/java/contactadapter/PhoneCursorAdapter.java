package contactadapter;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import adapter.ContactCursorAdapter;
import app.resources.ResourceIds2;
import app.util.ContactPhotoLoader2;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * The phone picker's rows of the phone-invite cursor: ContactCursorAdapter with the picker's row
 * ids (item_check, item_name, item_number) and its names for the selection and the filter cursor.
 */
public class PhoneCursorAdapter extends ContactCursorAdapter {

    /** The picked contacts by id; the same map as selectedNamesById. */
    public final HashMap<Long, String> selectedContacts;

    public PhoneCursorAdapter(Context context, Cursor cursor, ContactPhotoLoader2 photoLoader, QuickAlphabeticBar alphabeticBar) {
        super(context, cursor, photoLoader, alphabeticBar, ResourceIds2.item_check, ResourceIds2.item_name, ResourceIds2.item_number);
        selectedContacts = selectedNamesById;
    }

    public void setCurrentCursor(Cursor cursor) {
        updateCursor(cursor);
    }
}
