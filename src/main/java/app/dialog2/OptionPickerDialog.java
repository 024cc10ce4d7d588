/*
 * Bottom dialog with five option rows that share one click handler; a tap on any row passes the
 * row view to the listener from setItemListener and then dismisses. The window is sized to 90% of
 * the screen's shorter side. Each touch inside the dialog is also echoed to the host activity as a
 * down event.
 */
package app.dialog2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIdsGroupJ;

public class OptionPickerDialog extends Dialog {
	private Context context;
	private int styleResource;
	private View contentView;
	private RelativeLayout firstItemLayout;
	private RelativeLayout secondItemLayout;
	private RelativeLayout thirdItemLayout;
	private RelativeLayout fourthItemLayout;
	private RelativeLayout fifthItemLayout;
	private View.OnClickListener itemListener;

	public OptionPickerDialog(Context context) {
		super(context, ResourceIdsGroupJ.MyDialogBottom);
		this.context = context;
		styleResource = ResourceIdsGroupJ.MyDialogBottom;
		LayoutInflater inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(ResourceIdsGroupG.view_option_picker_dialog, null);
		this.getWindow().setContentView(contentView);
		initViews();
		initWindow();
	}

	private void initViews() {
		firstItemLayout = (RelativeLayout) contentView.findViewById(ResourceIds2.first_item_rl);
		secondItemLayout = (RelativeLayout) contentView.findViewById(ResourceIds2.second_item_rl);
		thirdItemLayout = (RelativeLayout) contentView.findViewById(ResourceIds2.third_item_rl);
		fourthItemLayout = (RelativeLayout) contentView.findViewById(ResourceIds2.fourth_item_rl);
		fifthItemLayout = (RelativeLayout) contentView.findViewById(ResourceIds2.fifth_item_rl);
		firstItemLayout.setOnClickListener(itemClickHandler);
		secondItemLayout.setOnClickListener(itemClickHandler);
		thirdItemLayout.setOnClickListener(itemClickHandler);
		fourthItemLayout.setOnClickListener(itemClickHandler);
		fifthItemLayout.setOnClickListener(itemClickHandler);
	}

	/**
	 * The id check ignores clicks from other views. The listener gets the row view itself and
	 * tells the rows apart by getId; with no listener set, a tap only dismisses.
	 */
	View.OnClickListener itemClickHandler = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == ResourceIds2.first_item_rl || id == ResourceIds2.second_item_rl || id == ResourceIds2.third_item_rl
					|| id == ResourceIds2.fourth_item_rl || id == ResourceIds2.fifth_item_rl) {
				if (itemListener != null) {
					itemListener.onClick(v);
				}
				dismiss();
			}
		}
	};

	public void setItemListener(View.OnClickListener itemListener) {
		this.itemListener = itemListener;
	}

	private void initWindow() {
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Use the shorter side of the screen so landscape mode is handled
		int displayWidth = display.getWidth() > display.getHeight() ? display
				.getHeight() : display.getWidth();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// For a 1080x2340 display, displayWidth is 1080, so the width is (int)(1080*0.9) = 972
		// pixels.
		params.width = (int) (displayWidth * 0.9);
		params.dimAmount = 0.3f;
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		getWindow().setAttributes(params);
		// setGravity writes the window's gravity, replacing the gravity put in params above, so
		// the dialog ends up at the bottom.
		getWindow().setGravity(Gravity.BOTTOM);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The cast requires the dialog to be built with an Activity context; a non-null context of
		// another type throws ClassCastException here.
		Activity activity = (Activity) context;
		if (activity != null) {
			// A copy of each event, whatever its action, is rewritten as a down at (0,0), sent to
			// the activity and then recycled to release the obtained copy; the original still goes
			// through normal dialog dispatch.
			MotionEvent event = MotionEvent.obtain(ev);
			event.setAction(MotionEvent.ACTION_DOWN);
			event.setEdgeFlags(0);
			event.setLocation(0, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
		return super.dispatchTouchEvent(ev);
	}
}
