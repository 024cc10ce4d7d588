/*
 * Bottom-anchored, full-width dialog that lists strings and reports the tapped row's position to a
 * caller-supplied listener. The constructor sets up the window, finds the list, installs an inner
 * adapter that reads the dialog's items array, and wires the click and dismiss listeners.
 * showItems swaps in the array and installs a key listener that cancels on back or on a later key
 * release. Dismissal resets the key counter.
 */
package dialogs;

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
import android.widget.ListView;
import android.widget.TextView;

import ws.cysano.im.R;

public class ListDialog extends Dialog implements  AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    public Context context;
    public String[] items;
    public ListView listView;
    public ItemAdapter adapter;

    public int clickCount;
    public DialogInterface.OnClickListener clickListener;

    public ListDialog(Context context, DialogInterface.OnClickListener clickListener) {
        super(context, R.style.screen);
        this.setContentView(R.layout.activity_list);
        this.setCanceledOnTouchOutside(false);
        this.clickListener = clickListener;
        this.context = context;

        // Order matters: initViews finds listView, which initAdapter needs for setAdapter and
        // bindListeners needs for the click listener.
        initViews();
        initAdapter();
        bindListeners();
    }

    public final void initAdapter() {
        // Starts empty, so getCount returns 0 until showItems supplies an array.
        this.items = new String[0];
        adapter = new ItemAdapter(context);
        listView.setAdapter(adapter);
    }
    public final void bindListeners() {
        listView.setOnItemClickListener(this);
        this.setOnDismissListener(this);
    }
    public final void initViews() {
        setupWindow();
        listView = (ListView)findViewById(R.id.list_view);
    }
    public void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // Uses the default display's width in pixels, so the dialog spans the screen.
        lp.width = ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getWidth();
        window.setAttributes(lp);
    }

    public void showItems(String[] items) {
        this.items = items;
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Counts every key event. From zero, the first press down makes it 1, so its
                // release makes it 2 and cancels. Back cancels on any event, and returning false
                // leaves the event to default handling.
                ++clickCount;
                if(clickCount>1 && event.getAction() == KeyEvent.ACTION_UP){
                    cancel();
                }
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    cancel();
                }
                return false;
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel also ends here, so counting restarts at zero the next time the dialog is shown.
        this.clickCount = 0;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The dialog is dismissed before the callback, which receives the row position as its
        // which argument.
        this.dismiss();
        if (null != clickListener) {
            this.clickListener.onClick(this, position);
        }
    }

    public class ItemAdapter extends app.dialog2.ItemAdapter {

        public ItemAdapter(Context context) {
            super(context, R.layout.item_list);
        }

        @Override
        public app.dialog2.ItemAdapter.ViewHolder createViewHolder(View view) {
            return new ItemHolder(view);
        }

        @Override
        public String getItem(int position) {
            // Reads the outer dialog's current items, so it reflects the latest showItems array.
            return items[position];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        public class ItemHolder extends app.dialog2.ItemAdapter.ViewHolder {
            public TextView displayText;

            public ItemHolder(View view) {
                super(view);
                displayText = (TextView) view.findViewById(R.id.item_text);
            }

            @Override
            public void bindView(int position, View view, ViewGroup parent) {
                displayText.setText(ItemAdapter.this.getItem(position));
            }
        }
    }

}
