/*
 * Final step of hidden-launch setup. On creation it shows an explanatory note with one phrase
 * highlighted and resets the test-dial flags. It also reads the isSetted extra sent by the test
 * screen. When isSetted is true, the done button hides the app through HideAppUtil, records hide
 * mode and toasts success; when it is false, done toasts failure instead. When isSetted is true,
 * backing out clears the stored launch key so the abandoned setup leaves no key behind.
 */
package ws.cysano.im.ui.hidemode;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.db2.AppPreferences;

import app.launcher.HideAppUtil;

import app.core2.AppSession;

import app.util.ToastUtil;

import app.alerts.SecuritySettings;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class HideSetActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Copied from the isSetted extra in onCreate and false when the extra is absent. While it is
	 * false, done reports failure and back does not clear the key.
	 */
	public boolean isSet = false;

	private void initViews(){

		// done
		Button button = (Button) findViewById(ResourceIds2.app_entry_set_succ_done_btn);
		button.setOnClickListener(this);

		// note
		TextView contentNote = (TextView)findViewById(ResourceIds2.app_entry_set_succ_txt_note);
		String text = getString(ResourceIds3.app_entry_set_succ_txt_why);
		SpannableString spanText = new SpannableString(text);
		String why = getString(ResourceIds3.app_entry_set_succ_txt_Whysecretly);
		// indexOf returns -1 when the phrase does not occur in the note. In that case the plain
		// text is shown, because setSpan with a negative start would throw.
		int index = text.indexOf(why);
		if(-1 != index){
			spanText.setSpan(new ForegroundColorSpan(getResources().getColor(ColorRes.highlight)), index,
					index+why.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			contentNote.setText(spanText);
		}
		else{
			contentNote.setText(text);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.hide_set_activity);
		findViewById(ResourceIds2.common_head_back_btn_id).setOnClickListener(this);

		setTitleText(getString(ResourceIds3.secret_set_txt));

		initViews();

		// Resets the two flags TestDialActivity checks to detect a test call, so any later test
		// run starts again from false.
		AppPreferences.putBoolean2("hideTestMode", false, this);
		AppPreferences.putBoolean2("callLaunched", false, this);
		// directLogin is cleared only when it is currently set, which avoids a needless write.
		if(AppPreferences.getBoolean2("directLogin", this)){
			AppPreferences.putBoolean2("directLogin", false, this);
		}
		Intent intent = getIntent();
		if(null != intent){
			isSet = intent.getBooleanExtra("isSetted", false);
		}
	}

	@Override
	public void onClick(View view) {
		HideAppUtil hideAppUtil = new HideAppUtil();
		int id = view.getId();
		if (id == ResourceIds2.common_head_back_btn_id) {
			if(isSet){
				hideAppUtil.clearLaunchKey(this);
			}
			finish();
		} else if (id == ResourceIds2.app_entry_set_succ_done_btn) {
			if(isSet){
				hideAppUtil.hideApp(this);
				applyHideModeSetting();
				ToastUtil.showToastRes(this, ResourceIds3.secret_set_success);
			}
			else{
				ToastUtil.showToastRes(this, ResourceIds3.secret_set_done_fail);
			}
			finish();
		}
	}
	/**
	 * Sets hideMode on the session's SecuritySettings object and also persists it through the
	 * static setter. It then hands the same object back to the session, so the in-memory and
	 * stored states agree.
	 */
	public final void applyHideModeSetting() {
		AppSession session = AppSession.getInstance();
		SecuritySettings settings = session.getNotificationHelper();
		settings.hideMode = true;
		SecuritySettings.setHideMode(true, this);
		session.setNotificationHelper(settings);
	}
}
