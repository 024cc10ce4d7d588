/*
 * Shows the current user's stored reset question and checks the typed answer against the stored
 * answer. On a match it broadcasts an in-package PIN action, returns RESULT_OK with an "off" extra
 * and closes. onCreate calls initViews before loadResetAnswer because loadResetAnswer writes into
 * questionText and fills savedAnswer, which onClick later compares against. The soft keyboard is
 * hidden on pause and on touch-downs that reach the activity.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AppSession;
import guide.UserDataDao;
import app.resources.ArrayIds;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import resources.StringRes;
import app.util.CMTracer;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * Answer reset passcode question
 *
 */
public class AnswerResetActivity extends BaseActivity implements View.OnClickListener {
    public TextView questionText;
    public EditText answerInput;
    public Button confirmButton;

    /**
     * Stored answer, already trimmed; it stays null when the stored field is empty, and then no
     * typed input can pass the check in onClick.
     */
    public String savedAnswer;

    private void loadResetAnswer() {
        //2, question index; 3, saved answer
        String[] data = UserDataDao.getUserDataFields(
                AppSession.getInstance().getCurrentUserId(), AnswerResetActivity.this);
        // With no record, the question keeps its layout text and savedAnswer stays null.
        if (data != null) {
            if (!StringHelper.isEmpty(data[2])) {
                String index = data[2];
                // -1 means no usable index. A non-numeric field is caught below and leaves -1, so
                // the bounds check skips setting the question. For example, "2" with five
                // questions shows questions[2], while "7" shows nothing.
                int tempIndex = -1;
                try {
                    tempIndex = Integer.valueOf(index);
                } catch (Throwable e) {
                    CMTracer.error("AnswerResetActivity", "index error");
                }
                String[] questions = getResources().getStringArray(ArrayIds.resetQuestions);
                if (questions != null && tempIndex > -1 && tempIndex < questions.length) {
                    questionText.setText(questions[tempIndex]);
                }
            }
            if (!StringHelper.isEmpty(data[3])) {
                savedAnswer = data[3].trim();
            }
        }
    }

    private void initViews() {
        questionText = (TextView) findViewById(ResourceIds2.questionTextView);
        answerInput = (EditText) findViewById(ResourceIds2.answerEditText);
        confirmButton = (Button) findViewById(ResourceIds2.confirmButton);
        confirmButton.setOnClickListener(AnswerResetActivity.this);
        findViewById(ResourceIds2.backButton).setOnClickListener(AnswerResetActivity.this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.confirmButton) {
            // Both sides are trimmed and case is ignored, so a stored " Blue" matches a typed
            // "blue ".
            if (!StringHelper.isEmpty(savedAnswer)
                    && savedAnswer.equalsIgnoreCase(answerInput.getText().toString().trim())) {
                Toast.makeText(AnswerResetActivity.this, StringRes.answerCorrect, Toast.LENGTH_SHORT).show();
                //set pin off and exit
                Intent turnOffPin = new Intent(
                        "ws.cysano.im.model.constant.ACTION_PIN");
                // Setting the package limits delivery of the PIN action to receivers inside this
                // app.
                turnOffPin.setPackage(AppSession.getInstance().getContext().getPackageName());
                sendBroadcast(turnOffPin);
                Intent data = new Intent();
                // The "off" extra set to true tells the calling activity that the PIN was switched
                // off.
                data.putExtra("off", true);
                setResult(RESULT_OK, data);
                finish();
            } else {
                Toast.makeText(AnswerResetActivity.this, StringRes.answerWrong, Toast.LENGTH_SHORT).show();
            }
        } else if (id == ResourceIds2.backButton) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.answerResetLayout);
        initViews();
        loadResetAnswer();
        setTitleText(getString(StringRes.answerResetTitle));
    }

    @Override
    public void onPause() {
        super.onPause();
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // hideSoftInputFromWindow needs a window token, so both the focused view and its token
            // must exist. HIDE_NOT_ALWAYS leaves the keyboard up if it was forced open.
            if (AnswerResetActivity.this.getCurrentFocus() != null &&
                    AnswerResetActivity.this.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(AnswerResetActivity.this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }
}
