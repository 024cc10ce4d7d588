/*
 * Lets the user rename an existing circle. The current name is loaded into an edit field. On
 * confirm, the trimmed text is checked against the current name, a length range and the names of
 * other circles, and then sent as an UpdateGroupName request through the client instance. The
 * reply comes back as a message to the handler, which is attached to the callback in onResume; the
 * callback is unregistered in onPause. A success message saves the name locally and closes with
 * RESULT_OK, while a timeout shows a dialog and keeps the screen open.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.circle.Circle;
import app.circle.CircleList;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import app.circle.groupmsg.GroupManager;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.LoadingDialog;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Edits the name of a circle.
 */
public class GroupNameEditActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    public MyClientInstCallback callback;
    public Jucore jucore;
    public IClientInstanceBase clientInstance;

    public EditText nameEditText;

    /**
     * Holds the trimmed text captured on confirm. The success branch of the handler reads it, so
     * it must be set before the request is sent.
     */
    public String newGroupName;
    public Circle circle;
    public ImageView cleanBtn;
    public LoadingDialog progressDialog;
    public CircleList circleList;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * callback messages are handled on the UI thread where views and dialogs may be touched.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long circleId1 = 0;
            switch (msg.what) {
                // update group name response
                case 11:
                    CMTracer.debug("GroupNameEditActivity", "WHAT_OnUpdateGroupNameResponse");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Bundle bundle = msg.getData();
                    // Bundle.getLong yields 0 when the key is absent, so a response without a
                    // circle id also takes the rename branch below.
                    circleId1 = bundle.getLong("circleId");
                    // A response for a different circle skips the local save but still falls
                    // through to finish with RESULT_OK.
                    if (circleId1 == 0L || circleId1 == circle.circleId) {
                        circle.name = newGroupName;
                        circle.flags = AppSession.getInstance().getCurrentUserId();
                        // The renamed circle is persisted through the same CircleList it was found
                        // in, so other screens reading that list see the new name.
                        circleList.saveCircle(circle);
                        GroupManager.sendGroupExit(circleId1);
                    }
                    // The result carries no extras; the caller only learns that the edit finished.
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                    break;
                // response timeout
                case 16:
                    CMTracer.debug("GroupNameEditActivity", "WHAT_Response_Timeout");
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // On timeout the activity stays open with the typed name intact, so the user
                    // can press confirm again.
                    MessageDialog messageDialog = new MessageDialog(GroupNameEditActivity.this);
                    messageDialog.setTitle(R.string.timeout_title);
                    messageDialog.showMessage(R.string.timeout_message);
                    messageDialog.setExtraButton(R.string.ok, null);
                    messageDialog.show();
                    break;
                default:
                    break;
            }
        }
    };

    private void initData() {
        // Callers must pass the circleId extra; without it, -1 is looked up and the name lines
        // below depend on findCircle returning a circle.
        long circleId = getIntent().getLongExtra("circleId", -1);
        jucore = Jucore.getInstance();
        callback = new MyClientInstCallback(this);
        clientInstance = Jucore.getInstance().getClientInstance();
        progressDialog = new LoadingDialog(this);

        // The same list is used for the duplicate-name check in checkAndUpdateName.
        circleList = AppSession.getInstance().getFriendRequests();
        circle = circleList.findCircle(circleId);
        nameEditText.setText(circle.name);
        // Places the cursor after the last character so typing appends to the existing name.
        nameEditText.setSelection(circle.name.length());
    }

    private void bindViews() {
        nameEditText = findViewById(R.id.et_name);
        nameEditText.addTextChangedListener(this);
        cleanBtn = findViewById(R.id.image_btn_clear_name);
        cleanBtn.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is trimmed, so whitespace-only input hides the clear button just like empty
        // input.
        String content = s.toString().trim();
        if (StringHelper.isEmpty(content)) {
            cleanBtn.setVisibility(View.GONE);
        } else {
            cleanBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each early exit dismisses the loading dialog opened in onClick. An unchanged name just
     * closes the screen. A length outside 1..41 shows an error, so a 42-character name is rejected
     * here even though GroupNewActivity accepts it. A name used by another circle also shows an
     * error.
     */
    public final void checkAndUpdateName(Circle currentCircle, String newName) {
        if (currentCircle.name.equals(newName)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
            return;
        }
        if (newName.length() < 1 || newName.length() >= 42) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.group_name_error_title);
            messageDialog.showMessage(R.string.group_name_length_invalid);
            messageDialog.setExtraButton(R.string.ok, null);
            messageDialog.show();
            return;
        }

        // localId skips the circle being edited, so keeping its own name is never reported as a
        // duplicate. The comparison is exact and case-sensitive, so "Work" and "work" count as
        // different names.
        for (Circle circle : circleList) {
            if (circle.localId != currentCircle.localId && circle.name.equals(newName)) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(R.string.group_name_error_title);
                messageDialog.showMessage(R.string.group_name_exists);
                messageDialog.setExtraButton(R.string.ok, null);
                messageDialog.show();
                return;
            }
        }

        // From here the loading dialog stays up until the handler receives the response or timeout
        // message.
        CMTracer.debug("GroupNameEditActivity", "clientInstance.UpdateGroupName");
        // Request network
        clientInstance.UpdateGroupName(0, 0, currentCircle.circleId, newName);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.tv_left) {
            finish();
        } else if (id == R.id.tv_right) {
            // The dialog is shown before validation, which is why every return path in
            // checkAndUpdateName dismisses it.
            progressDialog.show();
            newGroupName = nameEditText.getText().toString().trim();
            checkAndUpdateName(circle, newGroupName);
        } else if (id == R.id.image_btn_clear_name) {
            // Clearing the text also triggers afterTextChanged, which hides the button for the
            // empty content.
            nameEditText.setText(null);
            cleanBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.group_name_edit_layout);
        setTitleText(getString(R.string.edit_group_name_title));

        View rightBtn = findViewById(R.id.tv_right);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
        findViewById(R.id.tv_left).setOnClickListener(this);
        TextView rightView = findViewById(R.id.tv_right_text);
        rightView.setText(getString(R.string.confirm));

        // bindViews must run first because initData writes the circle name into nameEditText.
        bindViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching here means responses that arrive while paused never reach this handler.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is registered before the handler is attached to it. Both calls repeat on
        // every resume, matching the unregister in onPause.
        jucore.registInstCallback(callback);
        callback.registHandler(handler);
    }
}
