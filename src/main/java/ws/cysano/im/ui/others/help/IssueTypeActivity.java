/*
 * Lets the user pick a feedback issue category and maps each tapped item to an issue id from 1 to
 * 15. When launched with issue_only_get_issueId set to true, it returns the chosen id to the
 * caller and finishes. Otherwise it opens FeedbackActivity or FeedBackHelpActivity with the id.
 * initIssueData reads the flag once in onCreate, hides the number item on tablets and walks the
 * user's stored phone records.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.product.PaySubsHelper;
import ws.cysano.im.R;
import app.util.ClickGuard;
import app.util.FileUtils;

import java.util.List;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Activity select issue type ,then browse issue list
 */
public class IssueTypeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Defaults to false when the launching intent omits the extra.
     */
    public boolean issueIdOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_type_main);
        setTitleText(getString(R.string.select_category));

        initIssueData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the launch flag and prepares the issue items
     */
    private void initIssueData() {
        issueIdOnly = getIntent().getBooleanExtra("issue_only_get_issueId", false);
        // On tablets the number item is hidden, so id 13 cannot be picked there.
        if (FileUtils.isTabletDevice(this)) {
            findViewById(R.id.item_number).setVisibility(View.GONE);
        }
        String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
        List<PhoneBean> phones = CallPlanDao.getPhoneBeans(userId);
        // Null entries in the stored list are skipped.
        for (PhoneBean phoneBean : phones) {
            if (phoneBean != null) {
                boolean isAr = PaySubsHelper.isArGroupPrefix(phoneBean.planCode);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped; views not listed below do nothing.
        if (ClickGuard.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.topbar_back_layout) {
            finish();
        } else if (v.getId() == R.id.call_fwd_item) {
            onIssueSelected(1);
        } else if (v.getId() == R.id.conference_call_item) {
            onIssueSelected(2);
        } else if (v.getId() == R.id.show_number_item) {
            onIssueSelected(3);
        } else if (v.getId() == R.id.callback_confirmation_item) {
            onIssueSelected(4);
        } else if (v.getId() == R.id.xicall_auto_speaker_item) {
            onIssueSelected(5);
        } else if (v.getId() == R.id.numberassociated_item) {
            onIssueSelected(6);
        } else if (v.getId() == R.id.unlimited_phone_item) {
            onIssueSelected(7);
        } else if (v.getId() == R.id.reservation_phone_item) {
            onIssueSelected(8);
        } else if (v.getId() == R.id.remote_call_forwarding_item) {
            onIssueSelected(9);
        } else if (v.getId() == R.id.calllog_item) {
            onIssueSelected(10);
        } else if (v.getId() == R.id.idn_item) {
            onIssueSelected(11);
        } else if (v.getId() == R.id.download_term_item) {
            onIssueSelected(12);
        } else if (v.getId() == R.id.item_number) {
            onIssueSelected(13);
        } else if (v.getId() == R.id.cost_effective_call_item) {
            onIssueSelected(14);
        } else if (v.getId() == R.id.item_eu) {
            onIssueSelected(15);
        }
    }

    /**
     * Get list of issues by type
     *
     * @param issueId issue type selected by user
     */
    public final void onIssueSelected(int issueId) {
        // Result mode returns RESULT_OK with feedback_issue_id and finishes without opening any
        // screen.
        if (issueIdOnly) {// caller only wants the issue id
            Intent returnIntent = new Intent();
            returnIntent.putExtra("feedback_issue_id", issueId);
            setResult(RESULT_OK, returnIntent);
            finish();
            return;
        }
        Intent intent = new Intent();
        // Ids 1, 2, 3, 14 and 15 go to FeedbackActivity and ids 4 to 13 go to
        // FeedBackHelpActivity, both with the id in feedback_issue_id.
        if (issueId == 1
            || issueId == 2
            || issueId == 3
            || issueId == 14
            || issueId == 15) {
            intent.setClass(this, FeedbackActivity.class);
            intent.putExtra("feedback_issue_id", issueId);
        } else if (issueId == 4
            || issueId == 5
            || issueId == 6
            || issueId == 7
            || issueId == 8
            || issueId == 9
            || issueId == 10
            || issueId == 11
            || issueId == 12
            || issueId == 13) {
            intent.putExtra("feedback_issue_id", issueId);
            intent.setClass(this, FeedBackHelpActivity.class);
        }
        // Request code 101; onActivityResult only calls super, so the result has no effect here.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
