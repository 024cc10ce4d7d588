/*
 * Lets the user choose a security question and enter an answer, then stores a hashed form of the
 * question index and moves on to geo-fence setup. On creation, loadState recovers the earlier
 * question by hashing the indices 0 to 19 and comparing each with the saved "question" setting.
 * Tapping the question row opens a picker, and its result updates the text and selectedIndex. The
 * next button checks the answer length and GPS, writes the index and answer to AppSession, saves
 * the hash and opens the geo-fence choice screen; an OK result from it finishes this screen with
 * the same data.
 */
package ws.cysano.im.ui.my_account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AppSession;
import app.db2.SettingDao;
import app.dialog2.MessageDialog;
import app.resources.ArrayIds;
import resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.graphical_psw.SelectSecurityQuestionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SuperPasswordSecurityQuestionActivity extends BaseActivity implements OnClickListener {

    public EditText answerInput;

    public TextView questionText;

    public RelativeLayout questionLayout;

    public TextView titleText;

    public String from;

    public String[] questionList;

    // save current index information
    public String selectedIndex;

    /**
     * Request code for the question picker. It is checked in onActivityResult to update the
     * question and selectedIndex.
     */
    public final int requestPickQuestion = 1;

    public final int requestGeoFence = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.superPasswordSecurityQuestion);
        findViewById(ResourceIds2.nextButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        String question = getString(ResourceIds3.securityQuestionTitle);
        setTitleText(question);

        findViews();
        loadState();
    }

    /**
     * questionList must be loaded before the index lookup, because the index is only used if it
     * lies within the list.
     */
    private void loadState() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");

        questionList = getResources().getStringArray(ArrayIds.securityQuestions);
        String superPwdSetting = SettingDao.getStringSetting("question", this);
        int selectedIndex = findQuestionIndex(superPwdSetting);
        // No match gives -1, which leaves the question blank and selectedIndex null.
        if (questionList != null && selectedIndex >= 0 && selectedIndex < questionList.length) {
            this.selectedIndex = "" + selectedIndex;
            questionText.setText(questionList[selectedIndex]);
        }

        // The answer field stays disabled until a question is shown. onActivityResult turns it on
        // after a pick.
        if (StringHelper.isEmpty(questionText.getText().toString().trim())) {
            answerInput.setEnabled(false);
        }
    }

    private void findViews() {
        questionLayout = (RelativeLayout) findViewById(ResourceIds2.questionLayout);
        questionLayout.setOnClickListener(this);
        answerInput = (EditText) findViewById(ResourceIds2.answerInput);
        titleText = (TextView) findViewById(ResourceIds2.titleView);

        titleText.setText(ResourceIds3.questionTitle);
        findViewById(ResourceIds2.nextButton).setVisibility(View.VISIBLE);
        questionText = (TextView) findViewById(ResourceIds2.questionText);
    }

    /**
     * Tries only the indices 0 to 19. Each one is hashed twice as a decimal string: for count 3,
     * "3" is digested and then that digest is digested again. The first equal value wins, and -1
     * is returned when none matches, including when md5Value is null. This must stay in step with
     * the double hash saved in onClick.
     */
    public int findQuestionIndex(String md5Value) {
        int result = -1;
        String md5Current;
        boolean isDone = false;
        int count = 0;
        IClientInstance i = Jucore.getInstance().getClientInstance();

        while (!isDone) {
            if (count < 20) {
                md5Current = count + "";
                md5Current = i.MD5Digest(md5Current);
                md5Current = i.MD5Digest(md5Current);

                if (md5Current.equals(md5Value)) {
                    isDone = true;
                    result = count;
                    break;
                }
                count++;
            } else {
                break;
            }
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == requestPickQuestion) {
            if (data != null && resultCode == RESULT_OK) {
                String question = data.getStringExtra("question");
                if (!StringHelper.isEmpty(question)) {
                    questionText.setText(question);
                    answerInput.setText("");
                    if (!answerInput.isEnabled()) {
                        answerInput.setEnabled(true);
                    }

                    // A missing "index" extra is stored as "-1".
                    selectedIndex = "" + data.getIntExtra("index", -1);
                }
            }
        } else if (requestCode == requestGeoFence) {
            if (resultCode == RESULT_OK) {
                // The geo-fence chain finished, so this screen closes and passes its data to its
                // own caller.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (ClickGuard.isFastClick()) {
            return;
        }

        int id = view.getId();

        if (id == ResourceIds2.backButton) {
            finish();

        } else if (id == ResourceIds2.nextButton) {
            // answer
            String answer = answerInput.getText().toString().trim().toLowerCase();
            // The answer is trimmed and lower-cased first. If it has fewer than 4 characters, its
            // byte count in the default charset is used instead. For example, two CJK characters
            // take 6 bytes in UTF-8 and pass the check.
            int length = answer.length();
            if (length < 4) {
                length = answer.getBytes().length;
            }

            if (length >= 4) {
                // GPS is checked before anything is stored, so this branch returns without
                // changing any state.
                if (!FileUtils.isGpsEnabled(this)) {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(ResourceIds3.dialogTitle);
                    messageDialog.showMessage(ResourceIds3.dialogMessage);
                    messageDialog.setExtraButton(ResourceIds3.dialogOk, null);
                    messageDialog.show();
                    return;
                }

                AppSession appSession = AppSession.getInstance();
                // The selected index and the normalised answer are kept on the shared AppSession
                // instance.
                appSession.email = selectedIndex;
                appSession.phoneNumber = answer;

                IClientInstance i = Jucore.getInstance().getClientInstance();
                // Same double hash as findQuestionIndex, so loadState can recover the index the
                // next time.
                String md5Current = i.MD5Digest(selectedIndex);
                md5Current = i.MD5Digest(md5Current);

                SettingDao.saveSetting("question", md5Current, this);

                // add intent jump
                Intent intent = new Intent(this,
                        SuperPasswordSetupGeoFenceChooseActivity.class);
                if ("modifypwd".equals(from)) {
                    intent.putExtra("from", "modifypwd");
                }
                startActivityForResult(intent, requestGeoFence);

            } else {
                Toast.makeText(this, ResourceIds3.invalidAnswer, Toast.LENGTH_SHORT).show();

            }

        } else if (id == ResourceIds2.questionLayout) {
            Intent intent = new Intent(this, SelectSecurityQuestionActivity.class);
            // Passes the current index to the picker, or -1 when none has been chosen.
            intent.putExtra("index",
                    !StringHelper.isEmpty(selectedIndex) ? Integer.valueOf(selectedIndex) : -1);
            startActivityForResult(intent, requestPickQuestion);

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();

        SoftKeyboardUtil.hideKeyboard(this);
    }

}
