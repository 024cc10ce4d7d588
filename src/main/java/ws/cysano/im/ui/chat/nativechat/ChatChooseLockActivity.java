/*
 * Lets the user pick a lock level for a chat and, for the timed level, a deletion delay in
 * minutes, then returns both to the calling activity as a RESULT_OK result. onCreate inflates the
 * layout and binds views, then reads the incoming level and time so the checkmarks, label colors
 * and time row match them before any tap. Taps go through selectLockLevel or selectTimeOption,
 * which keep lockLevel and lockTimeChoose in step with the screen, and returnResultAndFinish
 * copies those two fields into the result. The sync checkbox is separate from the result: each
 * toggle is written straight to the chat group table.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.db2.ChatGroupTableOperation;
import app.dialog2.MessageDialog;
import ws.cysano.im.R;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class ChatChooseLockActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * Level code shown as selected; filled from the lockLevel extra (-1 when absent) and
	 * overwritten by selectLockLevel before it is returned.
	 */
	public int lockLevel;// 锁的等级
	/**
	 * Deletion delay in minutes (5 to 43200) once selectTimeOption has run; if the timed level is
	 * never shown it keeps the incoming extra, which may be -1.
	 */
	public int lockTimeChoose;// 删除的时间

	/**
	 * Containers whose layout params are rebuilt by updateLayoutForOrientation; timeOptionsLayout
	 * is also shown or hidden by updateTimeVisibility.
	 */
	public RelativeLayout levelLayout, timeOptionsLayout, syncLayout;
	public ImageView levelHelpIcon;
	public RelativeLayout confirmLayout;
	
	// level text
	public TextView normalLevelText, protectedLevelText, deletedTimeLevelText, deletedLevelText;
	// level icon
	public ImageView normalLevelCheck, protectedLevelCheck, deletedTimeLevelCheck, deletedLevelCheck;
	// time option
	public TextView fiveMinuteOption, fifteenMinuteOption, thirtyMinuteOption, oneHourOption,
			threeHourOption, twelveHourOption, oneDayOption, oneWeekOption, thirtyDayOption;
	// sync
	public ImageView syncHelpIcon;
	public CMCheckBox syncCheckBox;
	/**
	 * 1 when the sync box is checked and 0 when unchecked; until the box is toggled it holds the
	 * synDelete extra, or -1 if that is missing.
	 */
	public int synDeleteFlag;
	/**
	 * Row id of the chat group whose data1 field receives the sync flag; -1 when the extra is
	 * missing.
	 */
	public int chatGroupId;
	public TextView syncHintText;

	/**
	 * Must run after bindViews, since every step below writes to bound views.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		lockLevel = intent.getIntExtra("lockLevel", -1);
		lockTimeChoose = intent.getIntExtra("lockTimeChoose", -1);
		// Selecting level 1 here already shows the time row and normalizes lockTimeChoose, so an
		// incoming -1 becomes 5.
		selectLockLevel(lockLevel);
		// Hides the time row for any level other than 1; for level 1 it repeats the selection done
		// just above.
		updateTimeVisibility(lockTimeChoose);
		// Runs after the time has been normalized, so the timed level label shows the chosen
		// delay; an unknown value falls back to the five minute text.
		updateTimeText(lockTimeChoose);
		readSyncExtras(intent);
	}

	/**
	 * Every level row and time option sends taps to onClick; the sync checkbox reports to
	 * checkedChangeListener instead.
	 */
	private void bindViews() {
		normalLevelText = (TextView) findViewById(R.id.secret_normal_text);
		protectedLevelText = (TextView) findViewById(R.id.secret_protected_text);
		deletedTimeLevelText = (TextView) findViewById(R.id.secret_delete_time_text);
		deletedLevelText = (TextView) findViewById(R.id.secret_delete_text);
		findViewById(R.id.secret_normal).setOnClickListener(this);
		findViewById(R.id.secret_protected).setOnClickListener(this);
		findViewById(R.id.secret_delete_time).setOnClickListener(this);
		findViewById(R.id.secret_delete).setOnClickListener(this);

		
		fiveMinuteOption = (TextView) findViewById(R.id.secret_five_minute);
		fiveMinuteOption.setOnClickListener(this);
		fifteenMinuteOption = (TextView) findViewById(R.id.secret_fifteen_minute);
		fifteenMinuteOption.setOnClickListener(this);
		thirtyMinuteOption = (TextView) findViewById(R.id.secret_thirty_minute);
		thirtyMinuteOption.setOnClickListener(this);
		oneHourOption = (TextView) findViewById(R.id.secret_one_hour);
		oneHourOption.setOnClickListener(this);
		threeHourOption = (TextView) findViewById(R.id.secret_three_hour);
		threeHourOption.setOnClickListener(this);
		twelveHourOption = (TextView) findViewById(R.id.secret_twelve_hour);
		twelveHourOption.setOnClickListener(this);
		oneDayOption = (TextView) findViewById(R.id.secret_one_day);
		oneDayOption.setOnClickListener(this);
		oneWeekOption = (TextView) findViewById(R.id.secret_one_week);
		oneWeekOption.setOnClickListener(this);
		thirtyDayOption = (TextView) findViewById(R.id.secret_thirty_day);
		thirtyDayOption.setOnClickListener(this);

		normalLevelCheck = (ImageView) findViewById(R.id.secret_normal_check);
		protectedLevelCheck = (ImageView) findViewById(R.id.secret_protected_check);
		deletedTimeLevelCheck = (ImageView) findViewById(R.id.secret_delete_time_check);
		deletedLevelCheck = (ImageView) findViewById(R.id.secret_delete_check);
		levelLayout = (RelativeLayout) findViewById(R.id.level_options_layout);
		timeOptionsLayout = (RelativeLayout) findViewById(R.id.secret_delete_time_options_layout);

		levelHelpIcon = (ImageView) findViewById(R.id.secret_help_icon);
		levelHelpIcon.setOnClickListener(this);
		confirmLayout = (RelativeLayout) findViewById(R.id.confirm_layout);
		confirmLayout.setOnClickListener(this);
		syncLayout = (RelativeLayout) findViewById(R.id.secret_option_synch_layout);
		syncHelpIcon = (ImageView) findViewById(R.id.secret_synchronize_icon);
		syncHelpIcon.setOnClickListener(this);
		syncCheckBox = (CMCheckBox) findViewById(R.id.secret_synchronize_checkbox);
		syncCheckBox.setOnCheckedChangeListener(checkedChangeListener);
		syncHintText = (TextView) findViewById(R.id.secret_synchronize_text);
	}

	/**
	 * Paints all four level labels white so that selectLockLevel can then color only the chosen
	 * one.
	 */
	public final void resetLevelTextColors(int switch_level) {
		normalLevelText.setTextColor(getResources().getColor(R.color.WhiteText));
		protectedLevelText.setTextColor(getResources().getColor(R.color.WhiteText));
		deletedTimeLevelText.setTextColor(getResources().getColor(R.color.WhiteText));
		deletedLevelText.setTextColor(getResources().getColor(R.color.WhiteText));
	}

	/**
	 * click
	 */
	@Override
	public void onClick(View v) {
		// Taps on levels 3, 0 and 2 finish at once; level 1 only reveals the time options and
		// waits for a time tap, which stores minutes and finishes.
		int id = v.getId();
		if (id == R.id.secret_help_icon) {
			startActivity(new Intent(this, ChatLockIllustrateActivity.class));
			Analytics.logEvent("message","chat_secret_level_guide");
		} else if (id == R.id.secret_normal) {
			// The level field must be set before returnResultAndFinish reads it; finish() only
			// schedules the close, so the analytics call after it still runs.
			selectLockLevel(3);
			returnResultAndFinish();
			Analytics.logEvent("message","chat_secret_level_normal");
		} else if (id == R.id.secret_protected) {
			selectLockLevel(0);
			returnResultAndFinish();
			Analytics.logEvent("message","chat_secret_level_protected");
		} else if (id == R.id.secret_delete_time) {
			// No finish here: selectLockLevel(1) makes the time row visible so the user can pick a
			// delay next.
			selectLockLevel(1);
			Analytics.logEvent("message","chat_secret_level_deleted_time");
		} else if (id == R.id.secret_delete) {
			selectLockLevel(2);
			returnResultAndFinish();
			Analytics.logEvent("message","chat_secret_level_deleted");
		} else if (id == R.id.secret_five_minute) {
			// Time taps leave lockLevel unchanged; they can only happen while the timed level's
			// row is visible.
			selectTimeOption(5);
			returnResultAndFinish();
		} else if (id == R.id.secret_fifteen_minute) {
			selectTimeOption(15);
			returnResultAndFinish();
		} else if (id == R.id.secret_thirty_minute) {
			selectTimeOption(30);
			returnResultAndFinish();
		} else if (id == R.id.secret_one_hour) {
			selectTimeOption(60);
			returnResultAndFinish();
		} else if (id == R.id.secret_three_hour) {
			selectTimeOption(180);
			returnResultAndFinish();
		} else if (id == R.id.secret_twelve_hour) {
			// Values are minutes: twelve hours is 720, one day 1440, one week 10080 and thirty
			// days 43200, matching the cases in selectTimeOption and updateTimeText.
			selectTimeOption(60 * 12);
			returnResultAndFinish();
		} else if (id == R.id.secret_one_day) {
			selectTimeOption(60 * 24);
			returnResultAndFinish();
		} else if (id == R.id.secret_one_week) {
			selectTimeOption(60 * 24 * 7);
			returnResultAndFinish();
		} else if (id == R.id.secret_thirty_day) {
			selectTimeOption(60 * 24 * 30);
			returnResultAndFinish();
		} else if (id == R.id.confirm_layout) {
			// Confirm returns whatever level and time are currently held, for example level 1 with
			// the time preselected from the extra.
			returnResultAndFinish();
		} else if (id == R.id.secret_synchronize_icon) {// 同步会话的透视图
			// Explanatory dialog only; its button is given no listener, and nothing here touches
			// the sync flag.
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.sync_hint_title);
			dialog.showMessageText(getString(R.string.sync_dialog_button_content));
			dialog.setExtraButton(R.string.ok, null);
			dialog.show();
			Analytics.logEvent("message","chat_local_deleted_msg_guide");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the same code-built layout params as onCreate so the panels match the new
		// orientation.
		int type = getResources().getConfiguration().orientation;
		updateLayoutForOrientation(type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android requires window features to be
		// requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_choice_destory_dailog_new);
		// Views are bound before readIntentExtras paints them, and the orientation layout comes
		// last because it replaces the params of the bound containers.
		bindViews();
		readIntentExtras();
		int type = getResources().getConfiguration().orientation;
		updateLayoutForOrientation(type);
	}

	/**
	 * when we change screen,we should adjust our view.
	 * 
	 * @param orientation
	 */
	public final void updateLayoutForOrientation(int orientation) {
		// Portrait stacks the three panels at full width: levels on top, time options below them,
		// sync below the time options with equal side margins.
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {// 竖屏
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_margin_top_vertical);
			levelLayout.setLayoutParams(params);
			// time
			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_margin_top);
			params.addRule(RelativeLayout.BELOW, R.id.level_options_layout);
			timeOptionsLayout.setLayoutParams(params);
			// sync
			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_margin_top);
			params.addRule(RelativeLayout.BELOW,
					R.id.secret_delete_time_options_layout);
			params.leftMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_title_left_margin_vertical);
			params.rightMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_title_left_margin_vertical);
			syncLayout.setLayoutParams(params);
			// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension's pixel size is applied as
			// is.
			syncHintText.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.chat_destory_layout_tips_text_size_vertical));
		} else {// 横屏
			int randLayoutChangeDropSpace = getResources().getDimensionPixelSize(R.dimen.randLayoutChangeDropSpace);
			// Landscape panel width is half of ChatListViewActivity.pendingSendCount when that is
			// nonzero, else the dimension; for example 901 gives 450 px through integer division.
			int layoutWidth = ChatListViewActivity.pendingSendCount != 0 ? ChatListViewActivity.pendingSendCount / 2
					: randLayoutChangeDropSpace;
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					layoutWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Levels are pinned to the right edge; time and sync sit to their left, with sync
			// below time.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.topMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_margin_top_vertical);
			levelLayout.setLayoutParams(params);
			// time
			params = new RelativeLayout.LayoutParams(layoutWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_margin_top_vertical);
			params.addRule(RelativeLayout.LEFT_OF, R.id.level_options_layout);
			timeOptionsLayout.setLayoutParams(params);
			// sync
			params = new RelativeLayout.LayoutParams(layoutWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_margin_top_vertical);
			params.addRule(RelativeLayout.LEFT_OF,
					R.id.level_options_layout);
			params.addRule(RelativeLayout.BELOW,
					R.id.secret_delete_time_options_layout);
			params.leftMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_title_left_margin_vertical);
			params.rightMargin = getResources().getDimensionPixelSize(
					R.dimen.chat_destory_layout_title_left_margin_vertical);
			syncLayout.setLayoutParams(params);
			syncHintText.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.chat_destory_layout_tips_text_size_vertical));

		}
	}

	public final void returnResultAndFinish() {
		// The result goes back to whichever activity started this one for a result; that caller
		// reads lockLevel and lockTimeChoose from these extras.
		Intent intent = new Intent(this, ChatListViewActivity.class);// 返回ChatListViewActivity

		intent.putExtra("lockLevel", lockLevel);
		intent.putExtra("lockTimeChoose", lockTimeChoose);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * @param switch_level
	 *            0.保护 1.自动删除时间 2.已读立即删除 3.正常
	 */
	public final void selectLockLevel(int switch_level) {
		// Stores the level first, then clears every checkmark and label color so at most one level
		// appears selected; a code outside 0 to 3 leaves none selected.
		lockLevel = switch_level;
		normalLevelCheck.setVisibility(View.GONE);
		protectedLevelCheck.setVisibility(View.GONE);
		deletedTimeLevelCheck.setVisibility(View.GONE);
		deletedLevelCheck.setVisibility(View.GONE);
		resetLevelTextColors(switch_level);

		switch (switch_level) {
		case 3:
			normalLevelCheck.setVisibility(View.VISIBLE);
			normalLevelText.setTextColor(getResources().getColor(R.color.BlueText));
			break;
		case 0:
			protectedLevelCheck.setVisibility(View.VISIBLE);
			protectedLevelText.setTextColor(getResources().getColor(R.color.GreenText));
			break;
		case 2:
			deletedLevelCheck.setVisibility(View.VISIBLE);
			deletedLevelText.setTextColor(getResources().getColor(R.color.RedText));
			break;
		case 1:
			deletedTimeLevelCheck.setVisibility(View.VISIBLE);
			deletedTimeLevelText.setTextColor(getResources().getColor(R.color.GreenText2));
			// Level 1 also needs the time row, and this call highlights the stored delay in it.
			updateTimeVisibility(lockTimeChoose);
			break;
		}
	}

	public final void selectTimeOption(int time) {
		// All nine options are reset to white before one is highlighted.
		fiveMinuteOption.setTextColor(getResources().getColor(R.color.WhiteText));
		fifteenMinuteOption.setTextColor(getResources().getColor(R.color.WhiteText));
		oneHourOption.setTextColor(getResources().getColor(R.color.WhiteText));
		twelveHourOption.setTextColor(getResources().getColor(R.color.WhiteText));
		oneDayOption.setTextColor(getResources().getColor(R.color.WhiteText));
		oneWeekOption.setTextColor(getResources().getColor(R.color.WhiteText));
		thirtyDayOption.setTextColor(getResources().getColor(R.color.WhiteText));
		thirtyMinuteOption.setTextColor(getResources().getColor(R.color.WhiteText));
		threeHourOption.setTextColor(getResources().getColor(R.color.WhiteText));
		switch (time) {
		case 5:
			fiveMinuteOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 15:
			fifteenMinuteOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 30:
			thirtyMinuteOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 60:
			oneHourOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 3 * 60:
			threeHourOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 12 * 60:
			twelveHourOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 24 * 60:
			oneDayOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 7 * 24 * 60:
			oneWeekOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		case 30 * 24 * 60:
			thirtyDayOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		default:
			// A value not in the list, such as -1 from a missing extra, becomes 5 minutes and
			// highlights that option, so after this method lockTimeChoose is always a listed
			// value.
			time = 5;
			fiveMinuteOption.setTextColor(getResources().getColor(R.color.GreenText2));
			break;
		}
		lockTimeChoose = time;
	}

	// -----------------------------------------------------------sync------------------------------------------------------------------
	public final void readSyncExtras(Intent intent) {
		// A missing synDelete extra reads as -1, which leaves the box unchecked.
		synDeleteFlag = intent.getIntExtra("synDelete", -1);
		chatGroupId = intent.getIntExtra("chatGroupId", -1);
		updateSyncCheckbox(synDeleteFlag);
	}

	// 根据选中的时间，设置锁等级下方时间显示
	public final void updateTimeText(int time) {
		// Case values are minutes matching selectTimeOption; each picks a duration string that is
		// inserted into the secret_normal_time_text format.
		switch (time) {
		case 5:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_five_minutes)));
			break;
		case 15:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_fifteen_minutes)));
			break;
		case 30:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_thirty_minutes)));
			break;
		case 60:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_one_hour)));
			break;
		case 180:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_three_hours)));
			break;
		case 720:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_twelve_hours)));
			break;
		case 1440:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_one_day)));
			break;
		case 10080://7*24*60
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_one_week)));
			break;
		case 43200://30*24*60 
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_one_month)));
			break;
		default:
			deletedTimeLevelText.setText(getString(R.string.secret_normal_time_text, getString(R.string.secret_five_minutes)));
			break;
		}
	}

	// 根据同步开关改变情况设置选择情况
	public CMCheckBox.OnCheckedChangeListener checkedChangeListener = new CMCheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CMCheckBox cb, boolean isChecked) {
			// The id check ties the handler to the sync box, the only view it is registered on.
			if (cb.getId() == R.id.secret_synchronize_checkbox) {
				if (isChecked) {
					synDeleteFlag = 1;
					Analytics.logEvent("message", "chat_local_deleted_msg_guide_on");
				} else {
					synDeleteFlag = 0;
					Analytics.logEvent("message", "chat_local_deleted_msg_guide_off");
				}
				// Re-applies the box from the flag, then the flag is written at once as the string
				// "1" or "0" into the data1 field of row chatGroupId; it is not part of the
				// activity result.
				updateSyncCheckbox(synDeleteFlag);
				// 设置chatGroup中的标志
				ChatGroupTableOperation.updateStringField(ChatChooseLockActivity.this, chatGroupId, synDeleteFlag + "",
						"data1");
			}
		}

	};

	public final void updateSyncCheckbox(int synDelete) {
		// Only exactly 1 checks the box; 0, -1 or any other value unchecks it.
		if (1 == synDelete) {
			syncCheckBox.setChecked(true);
		} else {
			syncCheckBox.setChecked(false);
		}
	}

	public final void updateTimeVisibility(int lockTime) {
		// Tests the lockLevel field, not the argument, so it must run after the level has been
		// stored.
		if (1 == lockLevel) {
			timeOptionsLayout.setVisibility(View.VISIBLE);
			selectTimeOption(lockTime);
		} else {
			timeOptionsLayout.setVisibility(View.GONE);
		}
	}

}
