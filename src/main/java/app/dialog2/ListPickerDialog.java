/*
 * Bottom-anchored, full-width dialog listing strings; clicking an entry dismisses it and reports
 * the position to the callback as the "which" argument. The inner adapter reads the outer items
 * array directly, so setItems changes what getCount and getItem return. setItems also installs the
 * key handling, and onDismiss clears its event counter.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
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

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIdsGroupJ;

public class ListPickerDialog extends Dialog implements
		AdapterView.OnItemClickListener, DialogInterface.OnDismissListener{
	private Context context;
	ListView listView;
	private StringListAdapter adapter;
	private DialogInterface.OnClickListener clickListener;
	private String titleText;
	private TableLayout table;
	private ImageView iconView;
	private String subtitle;
	private String hint;
	private String footer;
	private String note;

	private int resultCode;
	private int resultCount;
	private String[] items;
	private int keyCount;

	public String getDialogTitle() {
		return titleText;
	}

	public ListPickerDialog(Context context,
			DialogInterface.OnClickListener callBack) {
		super(context, ResourceIdsGroupJ.MyDialogList);
		setContentView(ResourceIdsGroupG.list_dialog);
		setCanceledOnTouchOutside(false);
		this.clickListener=callBack;
		// context is assigned before initViews because initWindowSize reads it to reach the
		// WindowManager.
		this.context = context;
		initViews();
		initAdapter();
		bindListeners();
	}

	private void initAdapter() {
		// Starts as an empty array, so the adapter reports zero rows rather than failing before
		// setItems is called.
		items = new String[0];
		adapter = new StringListAdapter(context);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		listView.setOnItemClickListener(this);
		this.setOnDismissListener(this);
	}

	private void initViews() {
		initWindowSize();
		subtitle = "";
		hint = "";
		footer = "";
		note = "";
		listView = (ListView)findViewById(ResourceIds2.list_view);
		table = (TableLayout) findViewById(ResourceIds2.list_table);
		iconView = (ImageView) findViewById(ResourceIds2.list_icon_iv);
		resultCode = 0;
		resultCount = 0;
	}

    public void initWindowSize(){
    	Window window = getWindow();
    	WindowManager.LayoutParams p = window.getAttributes();
    	window.setGravity(Gravity.BOTTOM);
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		p.width=display.getWidth();//getWidth() from Display will return the value depends on the current configuration.
    	window.setAttributes(p);
    }


	public void toggleVisibility() {
		if (isShowing()) {
			dismiss();
		} else {
			show();
		}
	}

	public void setItems(String[] items){
		this.items=items;
		// keyCount counts every key event, both down and up. Back closes the dialog on any event;
		// other keys close it on the first up after the first event. For example, one key press
		// gives a down (count 1, nothing happens) and then an up (count 2, cancel). Returning
		// false leaves the event unconsumed.
		setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				keyCount++;
				if(keyCount>1){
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

	/**
	 * Set the dialog title string.
	 * @param title title
	 */
	public void setDialogTitle(String title) {
		// Only stores the text for getDialogTitle; nothing here puts it on screen.
		this.titleText = title;
	}


	public void showMessage(String message) {
		((TextView) findViewById(ResourceIds2.list_message_tv)).setVisibility(View.VISIBLE);
		((TextView) findViewById(ResourceIds2.list_message_tv)).setText(message);
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// Resets the counter so the next showing counts key events from zero again.
		keyCount=0;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Dismisses first, then reports the position; with no callback the click only closes the
		// dialog.
		dismiss();
		if (clickListener != null)
		{
			clickListener.onClick(this, position);
		}
	}

	public class StringListAdapter extends ItemAdapter {
		public StringListAdapter(Context context) {
			super(context, ResourceIdsGroupG.simple_list_item_radio);
		}
		@Override
		public ViewHolder createViewHolder(View convertView) {
			return new StringViewHolder(convertView);
		}
		public class StringViewHolder extends ViewHolder {
			TextView textView;
			public StringViewHolder(View convertView) {
				super(convertView);
				textView = (TextView) convertView
						.findViewById(ResourceIds2.item_text_tv);
			}

			@Override
			public void bindView(int index, View convertView, ViewGroup viewGroup) {
				textView.setText(getItem(index));
			}
		}
		@Override
		public String getItem(int position) {
			// There is no bounds check, so position must be below items.length.
			return items[position];
		}
		@Override
		public int getCount() {
			return items.length;
		}
	}
}
