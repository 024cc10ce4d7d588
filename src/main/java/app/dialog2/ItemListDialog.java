/*
 * Shows a list of strings in a full-width dialog pinned to the bottom of the screen and reports
 * the tapped row's position to a DialogInterface.OnClickListener. The constructor sets the content
 * layout, then sizes the window and finds the views, attaches an adapter that reads the shared
 * items array, and finally binds the click and dismiss handlers. It runs in that order because
 * each step uses what the previous one set. Any dismissal, including a row tap, finishes the
 * owning activity unless it is already finishing.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import resources.Ids;
import resources.Layouts;
import res.Styles;

public class ItemListDialog extends Dialog implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
    public ListView listView;

    public Context context;
    public Activity ownerActivity;
    public ItemAdapter adapter;

    public DialogInterface.OnClickListener itemClickListener;

    public String[] items;

    public TableLayout titleTable;
    public ImageView iconView;
    public String headerText1;
    public String headerText2;
    public String headerText3;
    public String headerText4;

    public int selectedIndex;

    public int checkedIndex;

    /**
     * Counts key events since the dialog was last dismissed; only the key listener installed by
     * setItems reads it.
     */
    public int eventCount;

    public ItemListDialog(Activity activity, DialogInterface.OnClickListener itemClickListener) {
        super(activity, Styles.bottomListDialog);
        this.setContentView(Layouts.itemListDialog);
        setCanceledOnTouchOutside(true);

        // context must be set before initViews, because setupWindow reads it to get the window
        // service.
        this.itemClickListener = itemClickListener;
        this.context = activity;
        this.ownerActivity = activity;

        initViews();
        initAdapter();

        bindListeners();

    }

    /**
     * Stretches the window to the full display width and anchors it to the bottom edge.
     */
    public void setupWindow() {
        Window aWindow = getWindow();
        WindowManager.LayoutParams aParams = aWindow.getAttributes();

        int aDisplayWidth;
        aWindow.setGravity(Gravity.BOTTOM);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        aDisplayWidth = wm.getDefaultDisplay().getWidth();
        aParams.width = aDisplayWidth;

        aWindow.setAttributes(aParams);

    }

    public final void initViews() {
        this.setupWindow();

        headerText1 = "";
        headerText2 = "";
        headerText3 = "";
        headerText4 = "";

        listView = (ListView) findViewById(Ids.itemList);
        titleTable = (TableLayout) findViewById(Ids.titleTable);
        iconView = (ImageView) findViewById(Ids.titleIcon);

        selectedIndex = 0;
        checkedIndex = 0;
    }

    /**
     * Starts with an empty array so getCount returns 0 before setItems is called. The adapter
     * reads the items field on every call, so it sees whichever array setItems stored last.
     */
    public final void initAdapter() {
        items = new String[0];
        adapter = new ItemAdapter(context);
        listView.setAdapter(adapter);
    }

    public final void bindListeners() {
        listView.setOnItemClickListener(this);
        this.setOnDismissListener(this);
    }

    public class ItemAdapter extends ViewHolderAdapter {

        public ItemAdapter(Context context) {
            super(context, Layouts.itemListRow);
        }

        @Override
        public ViewHolder createViewHolder(View convertView) {
            return new ItemViewHolder(convertView);
        }

        public class ItemViewHolder extends ViewHolder {
            public TextView textView;

            public ItemViewHolder(View convertView) {
                super(convertView);

                textView = (TextView) convertView.findViewById(Ids.itemText);
            }

            @Override
            public void bindView(int position, View convertView,
                    ViewGroup parent) {
                textView.setText(ItemAdapter.this.getItem(position));
            }
        }

        /**
         * Indexes straight into items, so position must be below items.length.
         */
        @Override
        public String getItem(int position) {
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }
    }

    /**
     * items must be non-null once the list draws, because getCount reads its length. This method
     * also installs the key listener: the Back key cancels on any event, and once more than one
     * key event has arrived since the last dismiss, any key release cancels too. Returning false
     * lets the event continue to default handling.
     */
    public void setItems(String items[]) {
        this.items = items;

        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                eventCount++;
                if (eventCount > 1) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        cancel();
                    }
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancel();
                }
                return false;
            }
        });

    }

    public void showMessage(String message) {
        ((TextView) findViewById(Ids.listMessageText)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(Ids.listMessageText)).setText(message);
    }

    /**
     * Resets the key counter, then finishes the owning activity unless it is already finishing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        eventCount = 0;
        if (ownerActivity != null) {
            if (!ownerActivity.isFinishing()) {
                ownerActivity.finish();
            }
        }
    }

    /**
     * Dismisses first and then passes the row position as the which argument. Because the dismiss
     * path finishes the owning activity, the callback runs after that finish has been requested.
     */
    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        dismiss();
        if (itemClickListener != null) {
            itemClickListener.onClick(this, position);
        }
    }
}
