/*
 * Provides the first step of creating a circle: the user types a name, optionally prefilled from
 * the DefaultName extra. The create button is enabled only while the trimmed text is 1 to 42
 * characters long. On click, the name is checked for length and against existing circle names. It
 * is then passed, together with the preset type, to GroupAddMemberWhenCreateActivity. When that
 * screen returns RESULT_OK, this one finishes and opens GroupDetailActivity for the new circle id.
 */
package ws.cysano.im.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.circle.Circle;
import app.circle.CircleList;
import app.core2.AppSession;
import app.dialog2.MessageDialog;
import ws.cysano.im.R;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

public class GroupNewActivity extends BaseActivity implements View.OnClickListener {
    public final String tag = "GroupNewActivity";
    /**
     * Tags the add-member launch so onActivityResult reacts only to that screen's result.
     */
    public final int requestCode = 1;
    public EditText nameEdit;
    public String newGroupName;
    public CircleList circleList;
    public Button createButton;

    private void initData() {
        String defaultCircleName = getIntent().getStringExtra("DefaultName");
        if (!StringHelper.isEmpty(defaultCircleName)) {
            nameEdit.setText(defaultCircleName);
            nameEdit.setSelection(defaultCircleName.length());
        }
        // Logged even when the extra is missing, in which case the null value is printed.
        CMTracer.debugLog(tag, "logCircle initData defaultCircleName :" + defaultCircleName, false);

        // The list may be null; checkAndCreateGroup then skips the duplicate-name check.
        circleList = AppSession.getInstance().getFriendRequests();
        if (circleList != null) {
            CMTracer.debugLog(tag, "logCircle initData circle list size  :" + circleList, false);
        }
    }

    private void bindViews() {
        createButton = findViewById(R.id.btn_creat);
        createButton.setOnClickListener(this);
        findViewById(R.id.tv_left).setOnClickListener(this);
        nameEdit = findViewById(R.id.et_new_group_name);
        // The watcher is attached here, before initData prefills the name, so a valid default name
        // immediately enables the button.
        nameEdit.addTextChangedListener(nameWatcher);
        // Starts disabled; only nameWatcher turns it on once the text is valid.
        createButton.setEnabled(false);
        createButton.setClickable(false);
    }

    public TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newName = s.toString().trim();
            // Example: "  ab " trims to "ab", length 2, which enables the button. Whitespace-only
            // text trims to length 0 and disables it.
            if (newName.length() >= 1 && newName.length() <= 42) {
                createButton.setEnabled(true);
                createButton.setClickable(true);
            } else {
                createButton.setEnabled(false);
                createButton.setClickable(false);
            }
        }
    };

    /**
     * newName arrives untrimmed from onClick, so surrounding spaces count toward the length and
     * the duplicate comparison. For example, "Work " does not match an existing "Work".
     */
    public final void checkAndCreateGroup(String newName) {
        if (newName.length() < 1 || newName.length() > 42) {
            MessageDialog messageDialog = new MessageDialog(this);
            messageDialog.setTitle(R.string.group_name_error_title);
            messageDialog.setupWindowSize();
            messageDialog.showMessage(R.string.group_name_length_invalid);
            messageDialog.setExtraButton(R.string.ok, null);
            messageDialog.show();
        } else {
            // A null list skips the check entirely. Otherwise the first exact, case-sensitive
            // match shows the error and stops the flow.
            if (circleList != null) for (Circle circle : circleList) {
                if (circle.name.equals(newName)) {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.group_name_error_title);
                    messageDialog.showMessage(R.string.group_name_exists);
                    messageDialog.setupWindowSize();
                    messageDialog.setExtraButton(R.string.ok, null);
                    messageDialog.show();
                    return;
                }
            }

            CMTracer.debugLog(tag, "logCircle createCircle :" + newGroupName + " GroupAddMemberWhenCreateActivity:", false);
            Intent addMemberWhenCreateIntent = new Intent(this, GroupAddMemberWhenCreateActivity.class);

            // newGroupName holds the same text onClick passed in as newName.
            addMemberWhenCreateIntent.putExtra("NewGroupName",
                    newGroupName);
            // Forwards the preset type received from GroupPresetActivity, or 0 when this screen
            // was opened without one.
            addMemberWhenCreateIntent.putExtra("GroupPresetType",
                    getIntent().getIntExtra("GroupPresetType", 0));
            startActivityForResult(addMemberWhenCreateIntent, requestCode);
        }
    }

    /**
     * Receives the id of the newly created circle and opens its details.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            // finish only schedules destruction, so the detail screen below is still started from
            // this context.
            finish();
            if (data != null) {
                // A missing extra gives 0, and the detail screen is opened with that id.
                long newCircleId = data.getLongExtra("NewCircleID", 0);
                CMTracer.debugLog(tag, "logCircle onActivityResult newCircleId:" + newCircleId,
                        false);
                Intent intent = new Intent(this, GroupDetailActivity.class);
                intent.putExtra("circleId", newCircleId);
                startActivity(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps so the add-member screen cannot be launched twice.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_left) {
            finish();
        } else if (id == R.id.btn_creat) {
            newGroupName = nameEdit.getText().toString();
            checkAndCreateGroup(newGroupName);
            // The event is tracked on every create click, including clicks whose validation fails.
            Analytics2.trackEvent(this, "Friends", "新建圈子-下一步", null, 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.creat_group_layout);
        setTitleText(getString(R.string.new_group_title));
        bindViews();
        initData();
        Analytics.logEvent("Contact", "contact_circle_create_new_show_view");
    }
}
