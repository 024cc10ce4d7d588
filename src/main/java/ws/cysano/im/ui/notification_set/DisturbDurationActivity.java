/*
 * Edits the start and end of the do-not-disturb period with one 24-hour TimePicker shared by two
 * labels. Each label holds a prefix plus "HH:mm" in its last five characters. Tapping a label
 * makes it the picker's target and loads its time, and picker changes rewrite the last five
 * characters of that label. finish() saves both times from those last five characters. The start
 * label is the target at first.
 */
package ws.cysano.im.ui.notification_set;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import app.alerts.NotificationUtil;
import app.util.CMTracer;
import app.util.SoftKeyboardUtil;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class DisturbDurationActivity extends BaseActivity implements View.OnClickListener {

	public TextView startTimeView;
	public TextView endTimeView;
	public TimePicker mPicker;
	public TextView selectedTimeView;
	public NotificationUtil disturbSettings;
	public final String TAG = "DisturbDurationActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_disturb_duration);

		setTitleText(this.getString(R.string.do_not_disturb_duration));

		initViews();
		
		loadSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadSettings() {
		disturbSettings = new NotificationUtil(this);
		// Stored times must split on ":" into two integers, since setPickerTime parses them
		// directly.
		String startTimeStr = disturbSettings.getWuraoStartTime();
		startTimeView.setText(getString(R.string.starttime) + " " + startTimeStr);
		String endTimeStr = disturbSettings.getWuraoEndTime();
		endTimeView.setText(getString(R.string.endtime) + " " + endTimeStr);
		
		// The picker opens on the start time to match selectedTimeView's initial target.
		setPickerTime(startTimeStr);
	}

	private void initViews() {
		startTimeView = (TextView) findViewById(R.id.start_time);
		startTimeView.setOnClickListener(this);

		endTimeView = (TextView) findViewById(R.id.end_time);
		endTimeView.setOnClickListener(this);
		findViewById(R.id.title_left_btn).setOnClickListener(this);
		selectedTimeView = startTimeView;

		mPicker = (TimePicker) findViewById(R.id.timePicker1);
		// 24-hour mode gives hours 0 to 23, the same form the labels and stored times use.
		mPicker.setIs24HourView(true);
		
		TimeChangedListener listener = new TimeChangedListener();
		mPicker.setOnTimeChangedListener(listener);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On each touch down, if any view has focus, the picker loses focus and the keyboard is
		// hidden; the event is still dispatched normally afterwards.
		if (event.getAction() == MotionEvent.ACTION_DOWN) { // touch down
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				mPicker.clearFocus();
				SoftKeyboardUtil.hideKeyboard(this);
			}
		}
		
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Saving in finish() covers both the title back button and any other path that calls finish.
	 * For example, a label "Start time 22:00" saves as "22:00".
	 */
	@Override
	public void finish() {
		// save time set
		String startTime = startTimeView.getText().toString();
		String endTime = endTimeView.getText().toString();
		// Each label must be at least five characters long and end in the time, or substring
		// throws.
		disturbSettings.setWuraoTimes(startTime.substring(startTime.length() - 5), 
				endTime.substring(endTime.length() - 5));
		
		super.finish();
	}
	/**
	 * Splits on ":" and parses both parts; for example "07:30" sets hour 7 and minute 30. A part
	 * that is not a number throws NumberFormatException.
	 */
	public final void setPickerTime(String time){
		String[] h_m = time.split(":");
		int h = Integer.parseInt(h_m[0]);
		int m = Integer.parseInt(h_m[1]);
		mPicker.setCurrentHour(h);
		mPicker.setCurrentMinute(m);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.title_left_btn) {
			finish();
		} else if (id == R.id.start_time) {
			// Highlights the tapped label, unhighlights the other, and moves the picker to the
			// tapped label's time.
			startTimeView.setBackgroundColor(getResources()
					.getColor(
							R.color.time_item_selected));
			endTimeView.setBackgroundColor(getResources()
					.getColor(
							R.color.time_item_unselected));
			selectedTimeView = startTimeView;
			String startTimeStr = selectedTimeView.getText().toString();
			setPickerTime(startTimeStr.substring(startTimeStr.length() - 5));
		} else if (id == R.id.end_time) {
			endTimeView.setBackgroundColor(getResources().getColor(R.color.time_item_selected));
			startTimeView.setBackgroundColor(getResources().getColor(R.color.time_item_unselected));
			selectedTimeView = endTimeView;
			String endTimeStr = selectedTimeView.getText().toString();
			setPickerTime(endTimeStr.substring(endTimeStr.length() - 5));
		}
	}

	public class TimeChangedListener implements TimePicker.OnTimeChangedListener {

		@Override
		public void onTimeChanged(TimePicker view, int hour, int minute) {
			CMTracer.info(TAG, "h:" + hour + " m:" + minute);
			
			// Zero-pads both fields; for example hour 7 and minute 5 give "07:05".
			String timeStr = "";
			if (minute < 10) {
				timeStr = "0" + minute;
			} else {
				timeStr = String.valueOf(minute);
			}
			timeStr = ":" + timeStr;
			if (hour < 10) {
				timeStr = "0" + hour + timeStr;
			} else {
				timeStr = hour + timeStr;
			}
			
			// mark changes to the time text
			String preString = selectedTimeView.getText().toString();
			// A label longer than five characters keeps its prefix and swaps the time, so "Start
			// 22:00" with 07:05 becomes "Start 07:05"; a shorter label is replaced by the time
			// alone.
			if (preString.length() > 5) {
				preString = preString.substring(0, preString.length() - 5);
				preString += timeStr;
			} else {
				preString = timeStr;
			}
			selectedTimeView.setText(preString);

		}

	}

}
