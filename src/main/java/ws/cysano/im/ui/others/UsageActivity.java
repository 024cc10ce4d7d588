/*
 * Shows photo counts and data amounts for the current or the previous calendar month, and links to
 * two login log lists. onCreate looks up the widgets, builds one UseData per month from a
 * "yyyy-MM" key, and shows this month's figures. The two month buttons swap highlight styles and
 * display the chosen month. Both months are loaded only once, so the figures do not change while
 * the screen stays open.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ws.cysano.im.R;
import app.core2.AppSession;
import ws.cysano.im.model.others.UseData;
import ws.cysano.im.ui.login_registe.LoginFailedListActivity;
import ws.cysano.im.ui.login_registe.LoginSuccessListActivity;
import ws.cysano.im.ui.view.BaseActivity;
import app.util.CMTracer;
import java.util.Calendar;

public class UsageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * currentData is only ever set to thisMonthData or lastMonthData. onClick compares it by
	 * reference to skip redrawing the month already shown.
	 */
	private UseData currentData;
	private UseData lastMonthData;
	private UseData thisMonthData;
	private AppSession kexinData = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.usage);

		// findWidget must run first, because showUseData writes into the text views it looks up.
		findWidget();

		initData();
	}

	private void initData() {
		kexinData = AppSession.getInstance(this);
		getUseData();
		currentData = thisMonthData;
		showUseData(currentData);
	}

	private void showUseData(UseData useData) {
		// Concatenating with "" turns the count into text. setText with an int argument would
		// treat the number as a resource id.
		photoSentValueTextView.setText("" + useData.photoSentCount);
		photoReceivedValueTextView.setText("" + useData.photoReceivedCount);
		// The sent and received amounts are divided by 1024 and given a "KB" suffix before
		// display.
		dataSentValueTextView
				.setText(new StringBuilder().append(useData.dataSend / 1024)
						.append("KB").toString());
		dataReceivedValueTextView.setText(new StringBuilder()
				.append(useData.dataReceived / 1024).append("KB").toString());
	}

	private void getUseData() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		String curM = sdf.format(new Date());
		Calendar lastMonth = Calendar.getInstance();
		// Calendar.add also rolls the year back, so in the first month of a year lastM is the
		// twelfth month of the previous year.
		lastMonth.add(Calendar.MONTH, -1);
		String lastM = sdf.format(lastMonth.getTime());
		CMTracer.info("UsageActivity", "currentMonth----" + curM);
		CMTracer.info("UsageActivity", "lasttMonth----" + lastM);
		// Each UseData is built from its month key, with this activity as the context.
		thisMonthData = new UseData(curM, this);
		lastMonthData = new UseData(lastM, this);
	}

	private Button backBtn;
	private Button thisMonthBtn;
	private Button lastMonthBtn;
	private TextView photoSentValueTextView;
	private TextView photoReceivedValueTextView;
	private TextView dataSentValueTextView;
	private TextView dataReceivedValueTextView;
	private RelativeLayout intruderLoginRealativeLayout;
	private RelativeLayout youLoginRelativeLayout;

	private void findWidget() {
		backBtn = (Button) findViewById(R.id.usage_back_btn);
		backBtn.setOnClickListener(this);

		thisMonthBtn = (Button) findViewById(R.id.usage_this_month_btn);
		thisMonthBtn.setOnClickListener(this);

		lastMonthBtn = (Button) findViewById(R.id.usage_last_month_btn);
		lastMonthBtn.setOnClickListener(this);

		photoSentValueTextView = (TextView) findViewById(R.id.usage_photo_sent_value_textview);
		photoReceivedValueTextView = (TextView) findViewById(R.id.usage_photo_received_value_textview);
		dataSentValueTextView = (TextView) findViewById(R.id.usage_data_sent_value_textview);
		dataReceivedValueTextView = (TextView) findViewById(R.id.usage_data_received_value_textview);

		intruderLoginRealativeLayout = (RelativeLayout) findViewById(R.id.usage_login_logs_intruder_relativelayout);
		intruderLoginRealativeLayout.setOnClickListener(this);

		youLoginRelativeLayout = (RelativeLayout) findViewById(R.id.usage_login_logs_your_relativelayout);
		youLoginRelativeLayout.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.usage_login_logs_intruder_relativelayout:
			Intent intent = new Intent(UsageActivity.this,
					LoginFailedListActivity.class);
			startActivity(intent);
			break;
		case R.id.usage_login_logs_your_relativelayout:
			Intent youIntent = new Intent(UsageActivity.this,
					LoginSuccessListActivity.class);
			startActivity(youIntent);
			break;
		case R.id.usage_back_btn:
			finish();
			break;
		case R.id.usage_this_month_btn:
			// The selected button gets the "_in" background and white text, and the other gets the
			// "_on" background and black text.
			thisMonthBtn.setBackgroundResource(R.drawable.button_blue_left_in);
			thisMonthBtn
					.setTextColor(getResources().getColor(R.drawable.white));
			lastMonthBtn.setBackgroundResource(R.drawable.button_blue_right_on);
			lastMonthBtn
					.setTextColor(getResources().getColor(R.drawable.black));
			if (currentData != thisMonthData) {
				currentData = thisMonthData;
				showUseData(currentData);
			}
			break;
		case R.id.usage_last_month_btn:
			// This mirrors the styling above with the roles swapped, so the last month button
			// shows as selected.
			thisMonthBtn.setBackgroundResource(R.drawable.button_blue_left_on);
			thisMonthBtn
					.setTextColor(getResources().getColor(R.drawable.black));
			lastMonthBtn
					.setBackgroundResource(R.drawable.button_blue_right_in);
			lastMonthBtn
					.setTextColor(getResources().getColor(R.drawable.white));
			// Pressing the month already shown only restyles the buttons and does not redraw the
			// figures.
			if (currentData != lastMonthData) {
				currentData = lastMonthData;
				showUseData(currentData);
			}
			break;
		default:
			break;
		}
	}

}
