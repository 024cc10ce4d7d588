/*
 * Shows a full-screen preview of one lock-screen style for the app named by the launching intent,
 * and saves that style to the app's lock record on request. The style number from the intent picks
 * one of three panels in initViews. Types 7 and 8 show an input panel with a rotating hint and an
 * inline icon, types 9 and 10 show a panel with fixed crash-log text, and every other value shows
 * a background image. The toggle and switch buttons flip 7/8 and 9/10 in place, so screenType
 * holds the style that a save would store. Saving goes through the trial and close-password checks
 * in onClick, possibly via showConfirmDialog, before saveLockState writes the record and the
 * activity finishes with result code 1.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.applock.AppLockManager;
import app.db2.LockAppTable;
import app.dialog2.MessageDialog;
import app.alerts.PremiumCloudFlow;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.core2.AppSession;

import ws.cysano.im.model.applockmanager.LockAppData;
import ws.cysano.im.ui.view.BaseActivity;

public class AppLockScreenActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Style numbers 1 to 10, which saveLockState stores as text and AppLockSettingActivity parses
	 * back.
	 */
	public static int SCREEN_TYPE_1 = 1;
	public static int SCREEN_TYPE_2 = 2;
	public static int SCREEN_TYPE_3 = 3;
	public static int SCREEN_TYPE_4 = 4;
	public static int SCREEN_TYPE_5 = 5;
	public static int SCREEN_TYPE_6 = 6;

	public static int SCREEN_TYPE_7 = 7;
	public static int SCREEN_TYPE_8 = 8;

	public static int SCREEN_TYPE_9 = 9;
	public static int SCREEN_TYPE_10 = 10;

	/**
	 * Current style; it starts from the intent extra and is changed by the toggle and switch
	 * buttons.
	 */
	public int screenType = 0;
	/**
	 * Last hint shown, 1 to 7, or 1 to 4 once the trial has expired; it starts at 0, so the first
	 * call shows hint 1.
	 */
	public int hintIndex = 0;
	public RelativeLayout backgroundLayout;
	public RelativeLayout themeLayout;
	public RelativeLayout inputLayout;
	public RelativeLayout toggleLayout;
	public RelativeLayout switchLayout;
	public TextView inputTitle;
	public EditText messageEdit;
	public TextView switchText;
	public TextView traceText;
	public TextView subTitle;
	public TextView footerText;
	public View divider;

	/**
	 * Decoded background for the image styles, kept so onDestroy can recycle it when the screen
	 * goes away.
	 */
	public Bitmap background = null;
	/**
	 * Package whose lock record saveLockState updates, read from the "packageName" extra.
	 */
	public String lockedPackage = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.appLockScreen);
		this.initViews();
	}

	public void onDestroy() {
		if (this.background != null) {
			this.background.recycle();
		}
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Maps a style number to its background image; any value outside 1 to 10, e.g. 0, gets the
	 * type 3 image. AppLockSettingActivity also uses it for its preview.
	 */
	public static int getLockImageResId(int screenType) {
		if (screenType == SCREEN_TYPE_1)
			return ResourceIds.lockScreenType1;
		if (screenType == SCREEN_TYPE_2)
			return ResourceIds.lockScreenType2;
		if (screenType == SCREEN_TYPE_3)
			return ResourceIds.lockScreenType3;
		if (screenType == SCREEN_TYPE_4)
			return ResourceIds.lockScreenType4;
		if (screenType == SCREEN_TYPE_5)
			return ResourceIds.lockScreenType5;
		if (screenType == SCREEN_TYPE_6)
			return ResourceIds.lockScreenType6;
		if (screenType == SCREEN_TYPE_7)
			return ResourceIds.lockScreenType7;
		if (screenType == SCREEN_TYPE_8)
			return ResourceIds.lockScreenType8;
		if (screenType == SCREEN_TYPE_9)
			return ResourceIds.lockScreenType9;
		if (screenType == SCREEN_TYPE_10)
			return ResourceIds.lockScreenType10;

		return ResourceIds.lockScreenType3;
	}

	private void initViews() {
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// A missing "screentype" extra reads as 0, which lands in the image branch below with the
		// type 3 image.
		this.screenType = extras.getInt("screentype");
		this.lockedPackage = intent.getStringExtra("packageName");

		this.backgroundLayout = (RelativeLayout) this.findViewById(ViewIds.backgroundLayout);
		this.themeLayout = (RelativeLayout) this.findViewById(ViewIds.themeLayout);

		this.inputLayout = (RelativeLayout) this.findViewById(ViewIds.inputLayout);
		this.toggleLayout = (RelativeLayout) this.findViewById(ViewIds.toggleLayout);
		this.inputTitle = (TextView) this.findViewById(ViewIds.inputTitle);
		this.messageEdit = (EditText) this.findViewById(ViewIds.messageEdit);

		this.switchLayout = (RelativeLayout) this.findViewById(ViewIds.switchLayout);
		this.switchText = (TextView) this.findViewById(ViewIds.switchText);
		this.traceText = (TextView) this.findViewById(ViewIds.traceText);
		// Fixed crash-log text for traceText; it is only visible on the type 9 and 10 panel.
		String traceString = "E/AndroidRuntime( 5196): FATAL EXCEPTION: main\n" +
				"E/AndroidRuntime( 5196): java.lang.StackOverflowError\n" +
				"E/AndroidRuntime( 5196):    at android.text.Styled.measureText(Styled.java:430)\n" +
				"E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6740)\n" +
				"E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n" +
				"E/AndroidRuntime( 5196):    at android.view.ViewGroup.dispatchDraw(ViewGroup.java:1367)\n" +
				"E/AndroidRuntime( 5196):    at android.view.View.draw(View.java:6743)\n" +
				"W/ActivityManager(   71):   Force finishing activity com.baidu.test/.CloudDemActivity\n"
				+ "W/WindowManager(   71): No window to dispatch pointer action 1";
		traceText.setText(traceString);
		this.subTitle = (TextView) this.findViewById(ViewIds.subTitle);
		this.divider = this.findViewById(ViewIds.divider);
		this.footerText = (TextView) this.findViewById(ViewIds.footerText);

		// Each branch makes one of the three panels visible and hides the other two.
		if (this.screenType == SCREEN_TYPE_7 || this.screenType == SCREEN_TYPE_8) {
			this.inputLayout.setVisibility(View.VISIBLE);
			this.backgroundLayout.setVisibility(View.GONE);
			this.themeLayout.setVisibility(View.GONE);
			// Type 8 swaps type 7's primary and secondary colours; onClick's toggle branch repeats
			// these settings, so a colour change must be made in both places.
			if (this.screenType == SCREEN_TYPE_8) {
				this.inputLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.toggleLayout.setBackgroundResource(ResourceIds.toggleOnSecondary);
				this.inputTitle.setTextColor(getResources().getColor(ColorRes.lockPanelPrimary));
				this.messageEdit.setBackgroundResource(ResourceIds.editOnSecondary);
				this.messageEdit.setTextColor(getResources().getColor(ColorRes.lockPanelPrimary));
			} else if (this.screenType == SCREEN_TYPE_7) {
				this.inputLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPanelPrimary));
				this.toggleLayout.setBackgroundResource(ResourceIds.toggleOnPrimary);
				this.inputTitle.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.messageEdit.setBackgroundResource(ResourceIds.editOnPrimary);
				this.messageEdit.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
			}
			this.messageEdit.setVisibility(View.VISIBLE);
			// With hintIndex still 0, this fills the edit box with hint 1.
			this.showNextHint();
		} else if (this.screenType == SCREEN_TYPE_9 || this.screenType == SCREEN_TYPE_10) {
			this.themeLayout.setVisibility(View.VISIBLE);
			this.inputLayout.setVisibility(View.GONE);
			this.backgroundLayout.setVisibility(View.GONE);
			// Type 10 uses the trace-panel colours and type 9 the lock-panel colours; onClick's
			// switch branch repeats these settings.
			if (this.screenType == SCREEN_TYPE_10) {
				this.themeLayout.setBackgroundColor(getResources().getColor(ColorRes.tracePanelBackground));
				this.traceText.setTextColor(getResources().getColor(ColorRes.tracePanelText));
				this.subTitle.setTextColor(getResources().getColor(ColorRes.tracePanelText));
				this.divider.setBackgroundColor(getResources().getColor(ColorRes.tracePanelText));
				this.footerText.setTextColor(getResources().getColor(ColorRes.tracePanelText));
				this.switchLayout.setBackgroundResource(ResourceIds.switchOnTracePanel);
				this.switchText.setTextColor(getResources().getColor(ColorRes.tracePanelText));
			} else if (this.screenType == SCREEN_TYPE_9) {
				this.themeLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPanelPrimary));
				this.traceText.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.subTitle.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.divider.setBackgroundColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.footerText.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.switchLayout.setBackgroundResource(ResourceIds.toggleOnPrimary);
				this.switchText.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
			}
		} else {
			this.backgroundLayout.setVisibility(View.VISIBLE);
			this.inputLayout.setVisibility(View.GONE);
			this.themeLayout.setVisibility(View.GONE);
			int bgResId = getLockImageResId(this.screenType);
			try {
				// A failed or null decode leaves the layout's own background, and any exception is
				// dropped.
				this.background = AppLockManager.loadSampledBitmap(this, bgResId, 2);
				if (this.background != null) {
					Drawable drawable = new BitmapDrawable(this.background);
					this.backgroundLayout.setBackgroundDrawable(drawable);
				}
			} catch (Exception e) {
			}
		}
	}

	public void showNextHint() {
		// The trailing space keeps the hint apart from the icon tag that setDisplayText appends.
		this.setDisplayText(this.getNextHintText() + " ");
	}

	public String getNextHintText() {
		// Cycles through 1 to 7: from 7 the increment gives 8, which wraps to 1.
		if (++this.hintIndex > 7) {
			this.hintIndex = 1;
		}
		// After the trial expires only hints 1 to 4 are used; e.g. from 4 the increment gives 5,
		// which is reset to 1.
		if (AppLockManager.isTrialExpired(this)) {
			if (this.hintIndex > 4) {
				this.hintIndex = 1;
			}
		}
		String text = "";
		switch (this.hintIndex) {
			case 1:
				text = this.getString(StringIds.lockHint1);
				break;
			case 2:
				text = this.getString(StringIds.lockHint2);
				break;
			case 3:
				text = this.getString(StringIds.lockHint3);
				break;
			case 4:
				text = this.getString(StringIds.lockHint4);
				break;
			case 5:
				text = this.getString(StringIds.lockHint5);
				break;
			case 6:
				text = this.getString(StringIds.lockHint6);
				break;
			case 7:
				text = this.getString(StringIds.lockHint7);
				break;
			// After the two resets above this label cannot be reached; it maps any other index to
			// hint 1.
			case 0: // fall through
			default:
				text = this.getString(StringIds.lockHint1);
		}
		return text;
	}

	public void setDisplayText(String text) {
		// The icon drawable matches the panel colours of type 7 or type 8.
		int resid = 0;
		if (this.screenType == SCREEN_TYPE_7) {
			resid = ResourceIds.loveIconOnPrimary;
		}
		if (this.screenType == SCREEN_TYPE_8) {
			resid = ResourceIds.loveIconOnSecondary;
		}
		Drawable d = getResources().getDrawable(resid);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

		// The bounds above give the icon its natural size, and ALIGN_BASELINE sets it on the text
		// baseline.
		ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
		Spannable spannable = null;
		// Text read back from messageEdit already holds the tag. The icon is then placed over the
		// last tag found in it, so no second tag is added.
		if (!text.contains("[love]")) {
			// The span covers the six characters of the appended tag; e.g. "Hello " (6 chars)
			// becomes "Hello [love]", and the icon covers indices 6 to 12.
			spannable = new SpannableString(text + "[love]");
			try {
				spannable.setSpan(imageSpan, text.length(), text.length() + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception ex) {
			}
		} else {
			spannable = new SpannableString(text);
			try {
				int tagStart = text.lastIndexOf("[love]");
				spannable.setSpan(imageSpan, tagStart, tagStart + 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} catch (Exception ex) {
			}
		}

		// The text arrives as a plain String, so the span built here is the only icon in the box.
		this.messageEdit.setText(spannable);
	}

	public void onClick(View view) {
		int viewId = view.getId();
		// Back and cancel leave without saving or setting a result.
		if (viewId == ViewIds.backButton || viewId == ViewIds.cancelButton) {
			this.finish();
		} else if (viewId == ViewIds.saveButton || viewId == ViewIds.applyButton) {
			// Styles 4 and up need an active trial; e.g. type 5 with an expired trial gets the
			// upgrade dialog, and nothing is saved.
			if (screenType > SCREEN_TYPE_3) {
				if (AppLockManager.isTrialExpired(this)) {
					this.showConfirmDialog(0, null);
					return;
				}
			}
			// Styles 7 to 10 also need the close password enabled; otherwise dialog 1 explains
			// this, and its confirm button saves anyway.
			if (this.screenType > SCREEN_TYPE_6) {
				if (!AppLockManager.isClosePasswordEnabled(this)) {
					this.showConfirmDialog(1, null);
					return;
				}
			}
			this.saveLockState(this.lockedPackage, this.screenType);
			Toast.makeText(this, this.getString(StringIds.lockStyleSaved), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			this.setResult(1, intent);
			this.finish();
		} else if (viewId == ViewIds.toggleLayout) {//切换背景
			// Flipping between 7 and 8 makes a save store the colour scheme now on screen; other
			// types keep screenType as it is.
			if (this.screenType == SCREEN_TYPE_7) {
				this.screenType = SCREEN_TYPE_8;
				this.inputLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.toggleLayout.setBackgroundResource(ResourceIds.toggleOnSecondary);
				this.inputTitle.setTextColor(getResources().getColor(ColorRes.lockPanelPrimary));
				this.messageEdit.setBackgroundResource(ResourceIds.editOnSecondary);
				this.messageEdit.setTextColor(getResources().getColor(ColorRes.lockPanelPrimary));
			} else if (this.screenType == SCREEN_TYPE_8) {
				this.screenType = SCREEN_TYPE_7;
				this.inputLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPanelPrimary));
				this.toggleLayout.setBackgroundResource(ResourceIds.toggleOnPrimary);
				this.inputTitle.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.messageEdit.setBackgroundResource(ResourceIds.editOnPrimary);
				this.messageEdit.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
			}
			// Rebuilds the icon with the new scheme's drawable; the "[love]" already in the text
			// is reused, not appended again.
			this.setDisplayText(this.messageEdit.getText().toString());
		} else if (viewId == ViewIds.switchLayout) {//切换背景
			// Flips between 9 and 10 so that a save stores the panel colours now shown.
			if (this.screenType == SCREEN_TYPE_9) {
				this.screenType = SCREEN_TYPE_10;
				this.themeLayout.setBackgroundColor(getResources().getColor(ColorRes.tracePanelBackground));
				this.traceText.setTextColor(getResources().getColor(ColorRes.tracePanelText));
				this.subTitle.setTextColor(getResources().getColor(ColorRes.tracePanelText));
				this.divider.setBackgroundColor(getResources().getColor(ColorRes.tracePanelText));
				this.footerText.setTextColor(getResources().getColor(ColorRes.tracePanelText));
				this.switchLayout.setBackgroundResource(ResourceIds.switchOnTracePanel);
				this.switchText.setTextColor(getResources().getColor(ColorRes.tracePanelText));
			} else if (this.screenType == SCREEN_TYPE_10) {
				this.screenType = SCREEN_TYPE_9;
				this.themeLayout.setBackgroundColor(getResources().getColor(ColorRes.lockPanelPrimary));
				this.traceText.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.subTitle.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.divider.setBackgroundColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.footerText.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
				this.switchLayout.setBackgroundResource(ResourceIds.toggleOnPrimary);
				this.switchText.setTextColor(getResources().getColor(ColorRes.lockPanelSecondary));
			}
		} else if (viewId == ViewIds.nextHintButton) {
			// Makes the edit box visible before filling it with the next hint.
			this.messageEdit.setVisibility(View.VISIBLE);
			this.showNextHint();
		}
	}

	/**
	 * Stores the style number as the record's password string (type 8 becomes "8") and sets
	 * lockDelay to 1, which is how AppLockSettingActivity knows to parse it. It sets level 1 for
	 * types 7 to 10, while lower types keep the record's level. A package with no record is left
	 * unsaved.
	 */
	public final void saveLockState(String packageName, int screenType) {
		LockAppData lockApp = LockAppTable.getLockAppByPackage(packageName);
		if (lockApp != null) {
			lockApp.setPassword(screenType + "");
			if (screenType == SCREEN_TYPE_7 || screenType == SCREEN_TYPE_8 ||
					screenType == SCREEN_TYPE_9 || screenType == SCREEN_TYPE_10) {
				lockApp.setLevel(1);
			}
			lockApp.setLockDelay(1);
			// The write goes through the manager under the current session user's id.
			AppLockManager.getInstance(this).updateApp(AppSession.getInstance().getCurrentUserId(), packageName, lockApp);
		}
	}

	public void showConfirmDialog(int dialogId, Bundle bundle) {
		MessageDialog dialog = new MessageDialog(this);

		// Dialog 0 offers the upgrade screen in place of saving.
		if (dialogId == 0) {
			dialog.setTitle(StringIds.noticeTitle);
			StringBuffer tips = new StringBuffer().append(getResources().getString(StringIds.upgradeRequiredMessage));
			dialog.showMessageText(tips.toString());
			dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmButton(StringIds.upgrade, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Dismisses first, then opens the premium screen; nothing is saved on this
					// path.
					PremiumCloudFlow.getInstance().openPremiumScreen(AppLockScreenActivity.this);
				}
			});
		}

		// Dialog 1 lets the user save even though the close password is off.
		if (dialogId == 1) {
			dialog.setTitle(StringIds.noticeTitle);
			StringBuffer tips = new StringBuffer().append(getResources().getString(StringIds.closePasswordRequiredMessage));
			dialog.showMessageText(tips.toString());
			dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setConfirmButton(StringIds.confirm, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Same save-and-finish steps as onClick's save path, without checking the
					// close password again.
					AppLockScreenActivity.this.saveLockState(AppLockScreenActivity.this.lockedPackage, screenType);

					Toast.makeText(AppLockScreenActivity.this, getString(StringIds.lockStyleSaved), Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					setResult(1, intent);
					finish();
				}
			});
		}
		dialog.show();
	}
}
