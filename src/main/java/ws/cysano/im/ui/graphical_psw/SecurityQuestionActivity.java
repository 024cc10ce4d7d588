/*
 * Lets the user choose a security question and enter an answer before creating the pattern lock.
 * questionIndex holds the question's index as a string. It is loaded from the third user data
 * field and updated by the picker launched with request 1. Next saves the index and the answer,
 * then starts CreateZaltaTorActivity with request 2. A RESULT_OK from that screen is passed back
 * to this screen's caller, and this activity finishes.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.KexinUserDao;

import app.core2.AppSession;

import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class SecurityQuestionActivity extends BaseActivity implements View.OnClickListener {

    public RelativeLayout questionLayout;
    public EditText answerEdit;
    public TextView questionText;

    public String questionIndex;                   // 相对于问题数组的下标

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activitySecurityQuestion);
        initViews();
        initQuestionState();
        String title = getString(StringIds.securityQuestionTitle);
        setTitleText(title);
        // The next button is shown and wired here, after the layout is set, because initViews does
        // not handle it.
        findViewById(ViewIds.nextButton).setVisibility(View.VISIBLE);
        findViewById(ViewIds.nextButton).setOnClickListener(this);
    }

    private void initQuestionState() {
        String[] dataFields = KexinUserDao.getKexinUserDataFields(AppSession.getInstance().getCurrentUserId(), this);
        // The data fields are indexed directly here, with no null check as in PinResetActivity.
        questionIndex = dataFields[2];
        // With no stored question, the answer box stays disabled until a question is picked.
        if (StringHelper.isEmpty(questionIndex)) {
            answerEdit.setEnabled(false);
        } else if (!StringHelper.isEmpty(questionIndex)) {
            int index = Integer.valueOf(questionIndex);
            String[] questions = getResources().getStringArray(ArrayIds.securityQuestions);
            // The range check keeps a stored index outside the array from reaching the lookup, and
            // leaves the text unchanged.
            if (questions != null && index > -1 && index < questions.length)
                questionText.setText(questions[index]);
        }
    }

    private void initViews() {
        questionLayout = (RelativeLayout) findViewById(ViewIds.questionLayout);
        questionLayout.setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        answerEdit = (EditText) findViewById(ViewIds.inputEdit);
        questionText = (TextView) findViewById(ViewIds.questionText);
    }

    /**
     * These are final ints with constant initialisers, so Java allows them as switch case labels
     * below.
     */
    public final int requestSelectQuestion = 1;                // 进入选择问题请求id
    public final int requestCreateLock = 2;                    // 下一步请求id

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestSelectQuestion:
                if (data != null && resultCode == RESULT_OK) {
                    String question = data.getStringExtra("question");
                    if (!StringHelper.isEmpty(question)) {
                        questionText.setText(question);
                        // The old answer belonged to the previous question, so it is cleared.
                        answerEdit.setText("");
                        if (!answerEdit.isEnabled()) {      // 如当问题从未设置变为已经设置的时候。
                            answerEdit.setEnabled(true);
                        }
                        // 此处记录了问题相对于问题数组的下标index
                        questionIndex = "" + data.getIntExtra("index", -1);
                    }
                }
                break;
            case requestCreateLock:                                 // 下一步
                if (resultCode == RESULT_OK) {
                    // The lock screen's result data is forwarded unchanged to whoever started this
                    // screen.
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == ViewIds.backButton) { // 取消
            finish();
        } else if (id == ViewIds.nextButton) {
            final String answerString = answerEdit.getText().toString();
            // Below four characters, the byte count in Android's default UTF-8 is used instead.
            // Two CJK characters are 6 bytes and pass, while "abc" is 3 bytes and fails.
            int realLen = answerString.length();
            if (realLen < 4)
                realLen = answerString.getBytes().length;
            if (realLen >= 4) {
                // 传入问题下标以及答案
                KexinUserDao.updateKexinUserData3And4(AppSession.getInstance().getCurrentUserId(), this, questionIndex, answerString);
                startActivityForResult(new Intent(this, CreateZaltaTorActivity.class), requestCreateLock);
            } else {
                Toast t = Toast.makeText(this, StringIds.answerTooShort, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER, 0, 0);
                t.show();
            }
        } else if (id == ViewIds.questionLayout) { // 安全问题
            Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
            // -1 is sent when no question has been chosen yet.
            int index = -1;
            if (!StringHelper.isEmpty(questionIndex)) {
                index = Integer.valueOf(questionIndex);
            }
            intent.putExtra("index", index);
            startActivityForResult(intent, requestSelectQuestion);
        }
    }

    /**
     * 暂停时隐藏软键盘
     */
    @Override
    public void onPause() {
        super.onPause();
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(this
                                            .getCurrentFocus()
                                            .getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        return super.onTouchEvent(event);
    }
}
