/*
 * Shows the user's email address and lets them change it. initData reads the profile from
 * AppSession and either shows the stored email or switches straight to edit mode when none is set.
 * The action button enables editing on its first press if the field is disabled. Once editing, it
 * validates the address and opens a confirm screen with request code 1. A RESULT_OK for that
 * request closes this screen too, and touching outside the inputs hides the keyboard.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import app.core2.AppSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.profile.UserProfile;

import app.util.PackageUtil;
import app.util.StringHelper;
import app.util.SoftKeyboardUtil;
import app.util.ToastUtil;

import ws.cysano.im.ui.others.vault.VaultEmailSetConfirmActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class EmailSetActivity extends BaseActivity implements View.OnClickListener {
    public EditText emailEdit;
    public Button actionButton;
    public AppSession appSession;
    public UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(1);
        setContentView(ResourceIdsGroupG.email_set);
        findViewById(ResourceIds2.back_button).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.email_set_title));
        // initViews must run first, since initData writes to emailEdit and actionButton.
        initViews();
        initData();
    }

    private void initData() {
        appSession = AppSession.getOrCreateInstance(this);
        userProfile = appSession.getMyProfile();
        if (!StringHelper.isEmpty(userProfile.email)) {
            emailEdit.setText(userProfile.email);
        } else {
            // With no stored email the field starts editable and the button reads submit, skipping
            // the extra press that enables editing.
            actionButton.setText(ResourceIds3.email_submit);
            emailEdit.setEnabled(true);
            emailEdit.setTextColor(getResources().getColor(ColorRes.email_editable_text));
        }
    }

    private void initViews() {
        actionButton = findViewById(ResourceIds2.email_action_button);
        actionButton.setOnClickListener(this);
        emailEdit = findViewById(ResourceIds2.email_edit);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the confirm screen started from onClick, is handled; RESULT_OK
        // means the email was confirmed, so this screen closes as well.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.email_action_button) {
            if (emailEdit.isEnabled()) {
                String email = emailEdit.getText().toString();
                boolean isRightEmail = isValidEmail(email);
                if (isRightEmail) {
                    Intent intent = new Intent();
                    // Vault builds open their own confirm screen; both receive the entered address
                    // in the "email" extra.
                    if (PackageUtil.isVaultApp(this)) {
                        intent.setClass(this, VaultEmailSetConfirmActivity.class);
                    } else {
                        intent.setClass(this, EmailSetConfirmActivity.class);
                    }
                    intent.putExtra("email", email);
                    startActivityForResult(intent, 1);
                } else {
                    SoftKeyboardUtil.hideKeyboard(this);
                    ToastUtil.showToastRes(this, ResourceIds3.email_invalid);
                }
            } else {
                String email = emailEdit.getText().toString();
                actionButton.setText(ResourceIds3.email_submit);
                emailEdit.setEnabled(true);
                emailEdit.setTextColor(getResources().getColor(ColorRes.email_editable_text));
                emailEdit.setSelection(email.length());
            }
        } else if (id == ResourceIds2.back_button) {
            SoftKeyboardUtil.hideKeyboard(this);
            finish();
        }
    }

    public final boolean isValidEmail(String email) {
        String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // onTouchEvent only sees touches no child view consumed, so tapping empty space hides the
        // keyboard; the null checks cover having no focused view or a view without a window.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (EmailSetActivity.this.getCurrentFocus() != null) {
                if (EmailSetActivity.this.getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(EmailSetActivity.this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
