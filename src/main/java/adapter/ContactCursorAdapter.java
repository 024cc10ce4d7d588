package adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.util.ContactPhotoLoader2;
import ws.cysano.im.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * Rows of a system-contacts cursor (display_name, photo_id, and data1 for the email or number
 * where the cursor has it): photo, name, number and a check mark. selectedNamesById holds the
 * picked rows by contact id (contact_id column, else _id) and shows them checked. The check view
 * carries its state as a Boolean tag, the number view the contact id as a Long tag. The letter
 * bar is indexed from the cursor's names.
 */
public class ContactCursorAdapter extends CursorAdapter implements AbsListView.OnScrollListener {

    public final ContactPhotoLoader2 photoLoader;
    public final QuickAlphabeticBar alphabeticBar;
    public HashMap<Long, String> selectedNamesById = new HashMap<Long, String>();

    private final int checkId;
    private final int nameId;
    private final int numberId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ContactCursorAdapter(Context context, Cursor cursor, ContactPhotoLoader2 photoLoader, QuickAlphabeticBar alphabeticBar) {
        this(context, cursor, photoLoader, alphabeticBar, R.id.v_layout_search_contact_selectedIcon,
                R.id.v_layout_search_contact_name, R.id.v_layout_search_contact_number);
    }

    protected ContactCursorAdapter(Context context, Cursor cursor, ContactPhotoLoader2 photoLoader,
                                   QuickAlphabeticBar alphabeticBar, int checkId, int nameId, int numberId) {
        super(context, cursor, 0);
        this.photoLoader = photoLoader;
        this.alphabeticBar = alphabeticBar;
        this.checkId = checkId;
        this.nameId = nameId;
        this.numberId = numberId;
        indexLetters(cursor);
    }

    /** Shows a newly queried cursor; may be called off the main thread (filter queries). */
    public void updateCursor(final Cursor cursor) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cursor != getCursor()) {
                    changeCursor(cursor);
                }
                indexLetters(cursor);
            }
        });
    }

    private void indexLetters(Cursor cursor) {
        if (alphabeticBar == null || cursor == null || cursor.isClosed()) {
            return;
        }
        HashMap<String, Integer> index = new HashMap<String, Integer>();
        int column = cursor.getColumnIndex("display_name");
        int position = cursor.getPosition();
        if (column >= 0 && cursor.moveToLast()) {
            do {
                String name = cursor.getString(column);
                String letter = name == null || name.isEmpty() ? "#" : name.substring(0, 1).toUpperCase();
                if (!Character.isLetter(letter.charAt(0))) {
                    letter = "#";
                }
                index.put(letter, cursor.getPosition());
            } while (cursor.moveToPrevious());
        }
        cursor.moveToPosition(position);
        alphabeticBar.setAlphaIndexer(index);
    }

    private static String text(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index < 0 ? null : cursor.getString(index);
        return value == null ? "" : value;
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);

        ImageView photo = new ImageView(context);
        int size = pad * 5;
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(size, size);
        photoParams.rightMargin = pad;
        row.addView(photo, photoParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(context);
        name.setId(nameId);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setTextColor(Color.BLACK);
        TextView number = new TextView(context);
        number.setId(numberId);
        number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        number.setTextColor(Color.GRAY);
        texts.addView(name);
        texts.addView(number);
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageView check = new ImageView(context);
        check.setId(checkId);
        row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        row.setTag(new View[]{photo, name, number, check});
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        View[] views = (View[]) view.getTag();
        ImageView photo = (ImageView) views[0];
        TextView name = (TextView) views[1];
        TextView number = (TextView) views[2];
        ImageView check = (ImageView) views[3];

        long contactId = cursor.getColumnIndex("contact_id") >= 0 ? number(cursor, "contact_id") : number(cursor, "_id");
        name.setText(text(cursor, "display_name"));
        String data = text(cursor, "data1");
        number.setText(data);
        number.setVisibility(data.isEmpty() ? View.GONE : View.VISIBLE);
        number.setTag(Long.valueOf(contactId));

        boolean selected = selectedNamesById.containsKey(contactId);
        check.setTag(Boolean.valueOf(selected));
        check.setBackgroundResource(selected
                ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);

        if (photoLoader != null) {
            photoLoader.loadImage(photo, number(cursor, "photo_id"));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
