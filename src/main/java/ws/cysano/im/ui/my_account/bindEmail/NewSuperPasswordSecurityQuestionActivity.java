/*
 * Lets the user pick a security question, type an answer and submit them to link an email account,
 * then reacts to broadcast results until a confirmation screen takes over. The question picker's
 * result sets questionIndex and the question text. submitAnswer checks storage permission,
 * validates the answer, stores the index and answer on the shared AppSession and calls
 * SuperPasswordRequests.linkEmail. resultReceiver handles the link result by starting a key
 * upload, and the later space-URL result by opening NewConfirmEmailActivity. The receiver is
 * registered in onCreate and unregistered when the confirm screen opens; it is registered again if
 * that screen returns without success and unregistered in onDestroy.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.lorrovel.KeyUploadThread;

import app.core2.AppSession;

import app.permission.PermissionManager;

import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import app.dialog2.MessageDialog;

import app.superpassword.SuperPasswordRequests;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class NewSuperPasswordSecurityQuestionActivity extends
				BaseActivity implements View.OnClickListener {

	public AppSession account;
	/**
	 * Request codes for the question picker and the email confirmation screen; onActivityResult
	 * switches on them, which works because they are constant finals.
	 */
	public final int requestSelectQuestion = 1;
	public final int requestConfirmEmail = 2;
	/**
	 * Decimal string of the chosen question index; null until it is restored or picked, and "-1"
	 * if the picker result carries no index.
	 */
	public String questionIndex;
	public EditText answerInput;
	public RelativeLayout questionRow;
	public TextView questionText;
	public TextView titleText;
	public String fromSource;
	public String[] questions;
	public IClientInstance clientInstance;
	public Jucore jucore;
	public LoadingDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.j_mail_security_question_email);
		findViewById(ViewIds.done_layout).setOnClickListener(this);
		findViewById(ViewIds.back_img_layout).setOnClickListener(this);
		setTitleText(getString(StringIds.mail_bind_question));

		// initViews must run before initData, because initData writes into questionText and
		// answerInput.
		initViews();
		initData();
		registerResultReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterResultReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		SoftKeyboardUtil.hideKeyboard(this);
	}

	/**
	 * Restores the previously chosen question from the stored "question" setting, a double MD5
	 * digest of the index string. For example, a stored MD5(MD5("3")) gives index 3 and shows
	 * questions[3]. If nothing matches, the question text stays as laid out, and the answer box is
	 * disabled when that text is empty.
	 */
	private void initData() {
		account = AppSession.getInstance();
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();

		fromSource = getIntent().getStringExtra("from");
		questions = getResources().getStringArray(ArrayIds.newQuestions);
		int questionIndexTmp = findQuestionIndex(SettingDao.getStringSetting(
						"question", this));
		if (questions != null && questionIndexTmp >= 0
						&& questionIndexTmp < questions.length) {
			questionIndex = "" + questionIndexTmp;
			questionText.setText(questions[questionIndexTmp]);
		}
		String questionTmp = questionText.getText().toString().trim();
		if (StringHelper.isEmpty(questionTmp)) {
			answerInput.setEnabled(false);
		}
		progressDialog = new LoadingDialog(this);
	}

	// Returns the index whose double MD5 digest matches the stored value, or -1.
	public int findQuestionIndex(String environmentName) {
		IClientInstance clientInstance = Jucore.getInstance()
						.getClientInstance();
		for (int i = 0; i < 20; i++) {
			String s = "" + i;
			String md5s = clientInstance.MD5Digest(clientInstance.MD5Digest(s));
			if (md5s.equals(environmentName)) {
				return i;
			}
		}

		return -1;
	}

	private void initViews() {
		questionRow = (RelativeLayout) findViewById(ViewIds.question_view);
		questionRow.setOnClickListener((View.OnClickListener) this);
		answerInput = (EditText) findViewById(ViewIds.answer_edit);
		titleText = (TextView) findViewById(ViewIds.title_text);
		titleText.setText(StringIds.bind_security_question_title);
		findViewById(ViewIds.done_layout).setVisibility(View.VISIBLE);
		questionText = (TextView) findViewById(ViewIds.question_text);
	}

	/**
	 * A picked question clears the old answer and re-enables input. A failed confirmation
	 * re-registers the receiver, which was unregistered when the confirm screen opened.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case requestSelectQuestion:
			if (data == null) {
				return;
			}
			if (resultCode == Activity.RESULT_OK) {
				String q = data.getStringExtra("question");
				if (StringHelper.isEmpty(q)) {
					return;
				}
				questionText.setText(q);
				answerInput.setText("");
				if (answerInput.isEnabled() == false) {
					answerInput.setEnabled(true);
				}
				// getIntExtra falls back to -1, so questionIndex can become "-1" if the picker
				// omits the index.
				questionIndex = "" + data.getIntExtra("index", -1);
			}
			break;
		case requestConfirmEmail:
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				registerResultReceiver();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {

		if(ClickGuard.isFastClick()) {
			return;
		}

		int id = v.getId();
		if (id == ViewIds.back_img_layout) {
			finish();
		} else if (id == ViewIds.done_layout) {
			submitAnswer();
		} else if (id == ViewIds.question_view) {
			Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
			// The current selection is passed as an int, or -1 when none is chosen, so the picker
			// can mark it.
			intent.putExtra("index", StringHelper.isEmpty(questionIndex) ? -1 : Integer.valueOf(questionIndex));
			startActivityForResult(intent, requestSelectQuestion);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hide the soft keyboard when the user touches outside the input.
		if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null
				&& getCurrentFocus().getWindowToken() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Before Android 13, requestPermissions returning false means storage access is not yet
	 * granted. The method returns, and onGranted calls it again. A denial does nothing further.
	 */
	private void submitAnswer() {
		// Storage permission is requested first; once granted the submit is retried.
		if (!PermissionManager.isAndroid13OrLater()) {
			if (!requestPermissions("NewSuperPasswordSecruityQuestionActivity",
				"storage",
				true,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new PermissionManager.PermissionCallback() {
					@Override
					public void onGranted(PermissionManager.PermissionResult result) {
						submitAnswer();
					}

					@Override
					public void onDenied(PermissionManager.PermissionResult result, boolean hasPermanentDenied) {

					}
				}
			)) {
				return;
			}
		}
		String questionAnswer = answerInput.getText().toString().toLowerCase();
		questionAnswer = questionAnswer.trim();
		// The answer is lowercased and trimmed before the length check. Under 4 characters, the
		// byte length of the platform default charset (UTF-8 on Android) is used instead. So "ab"
		// (2 bytes) is rejected, but two CJK characters (6 bytes) pass.
		int len = questionAnswer.length();
		if (len < 4)
			len = questionAnswer.getBytes().length;
		if (len < 4) {
			Toast.makeText(this, StringIds.between_alter, Toast.LENGTH_SHORT).show();
		} else {
			// When FileUtils.isAvailable reports false, only the error dialog is shown and nothing
			// is stored or sent.
			if(FileUtils.isAvailable(this)) {
				// The chosen index and the normalized answer are kept on the shared AppSession in
				// its email and phoneNumber fields before the request is made.
				account.email = questionIndex;
				account.phoneNumber = questionAnswer;
				IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
				// Stores the same double digest that findQuestionIndex searches, so the selection
				// is restored the next time the screen opens.
				SettingDao.saveSetting("question",clientInstance.MD5Digest(clientInstance.MD5Digest(questionIndex)), this);
				progressDialog.show();
				SuperPasswordRequests.linkEmail(clientInstance, jucore, this, account.authToken);
			} else {
				showErrorDialog();
			}
		}
	}

	/**
	 * A missing errCode defaults to -1 and is treated as failure. After a successful link-email
	 * result the progress dialog stays open until the space-URL result arrives.
	 */
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent
							.getAction())) {
				intent.getIntExtra("errCode", -1);
			} else if ("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE".equals(intent
							.getAction())) {
				int errorCode = intent.getIntExtra("errCode", -1);
				CMTracer.infoLog("NewSuperPasswordSecurityQuestionActivity", "logEmail ACTION_LINK_EMAIL_REWRITE errorCode:" + errorCode, false);
				if (errorCode == 0) {
					// The auth token is lowercased for the key upload but saved unchanged under
					// linkEmailKey in the space-URL branch.
					new KeyUploadThread(NewSuperPasswordSecurityQuestionActivity.this, AppSession.getInstance().region,
							account.authToken.toLowerCase()).start();
				}else{
					showErrorDialog();
				}
			} else if ("ws.cysano.im.model.constant.SET_SPACEURL".equals(intent
					.getAction())) {
				int errorCode = intent.getIntExtra("errCode", -1);
				CMTracer.infoLog("NewSuperPasswordSecurityQuestionActivity", "logEmail ACTION_SET_SPACE_URL errorCode:" + errorCode, false);
				if(errorCode == 0){
					dismissDialogIfShowing();
					SettingDao.saveSetting(AppPreferences.linkEmailKey, account.authToken, NewSuperPasswordSecurityQuestionActivity.this);
					Intent i = new Intent(NewSuperPasswordSecurityQuestionActivity.this,NewConfirmEmailActivity.class);
					startActivityForResult(i, requestConfirmEmail);
					// Unregistering here stops further results being handled while the confirm
					// screen is in front. A non-OK return from it registers the receiver again.
					unregisterResultReceiver();
				}else{
					dismissDialogIfShowing();
					showErrorDialog();
				}
			}

		}
	};

	private void registerResultReceiver() {
		IntentFilter filter = new IntentFilter(
						"ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		filter.addAction("ws.cysano.im.model.constant.LINK_EMAIL_REWRITE");
		filter.addAction("ws.cysano.im.model.constant.SET_SPACEURL");

		PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
	}

	private void dismissDialogIfShowing() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Exceptions are caught because onDestroy may run after the receiver was already unregistered
	 * on the way to the confirm screen, and unregistering twice throws.
	 */
	public final void unregisterResultReceiver() {
		try{
			unregisterReceiver(resultReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * The progress dialog is dismissed first so the error message is not shown behind it.
	 */
	public final void showErrorDialog() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		MessageDialog errorDialog = new MessageDialog(this);
		errorDialog.setTitle(StringIds.bind_email_fail_title);
		errorDialog.showMessage(StringIds.bind_email_fail_message_2);
		errorDialog.setExtraButton(StringIds.ok, null);
		errorDialog.show();
	}

}
