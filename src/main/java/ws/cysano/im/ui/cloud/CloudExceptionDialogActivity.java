/*
 * Shows a full-screen cloud error dialog chosen by an integer exception id taken from the
 * launching intent. That id picks the visible button layout, the title, the message and the button
 * labels. onCreate must run findViews before applyExceptionState, because every update method
 * writes to the view fields. A click maps the pressed button plus the stored id to a pair of cloud
 * action and state. That pair is broadcast in a bundle, and the activity then finishes. For ids 9
 * and 10, showing the message also clears the enabled flag on the shared backup or restore pool
 * singleton.
 */
package ws.cysano.im.ui.cloud;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core3.BroadcastActions;
import app.cloud.CloudBackUpThreadPool;
import app.cloud.CloudRestoreThreadPool;
import app.config.FilePaths;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;
import app.util.FileUtils;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 根据传入的异常编号显示云端异常提示，并把用户的选择以广播发出
 */
public class CloudExceptionDialogActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the positive and secondary buttons. It is made visible for ids 1, 2, 4, 6, 9 and 10.
     */
    public LinearLayout listLayout;
    /**
     * Holds the single button. It is made visible for ids 3, 5, 7 and 8.
     */
    public RelativeLayout placeholderLayout;
    public TextView titleText;
    public TextView messageText;
    public Button positiveButton;
    public Button secondaryButton;
    public Button tertiaryButton;
    /**
     * Stays 0 when the intent has no id. Neither 0 nor any value outside 1 to 10 matches a case,
     * so the layouts keep their XML visibility, no text changes, and a click only finishes.
     */
    public int exceptionId = 0;

    /**
     * Registered as the back callback in onCreate. Its body is empty, so it does no work of its
     * own.
     */
    private void resetState() {
    }

    private void applyExceptionState() {
        // A missing extra yields 0, which every switch below ignores.
        exceptionId = getIntent().getIntExtra("cloud_exception_id", 0);
        updateContentVisibility(exceptionId);
        updateTitleText(exceptionId);
        updateMessageText(exceptionId);
        updateButtonTexts(exceptionId);
    }

    private void bindClickListeners() {
        positiveButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        tertiaryButton.setOnClickListener(this);
    }

    /**
     * Only two outcomes exist: ids 3, 5, 7 and 8 get the single-button layout, and ids 1, 2, 4, 6,
     * 9 and 10 get the two-button layout. The separate case groups with identical bodies behave
     * the same.
     */
    public final void updateContentVisibility(int id) {
        switch (id) {
            case 1:
            case 6:
                showListLayout();
                break;
            case 2:
            case 4:
                showListLayout();
                break;
            case 3:
            case 5:
            case 7:
            case 8:
                showPlaceholderLayout();
                break;
            case 9:
            case 10:
                showListLayout();
                break;
            default:
                break;
        }
    }

    /**
     * Ids 3, 7, 8, 9 and 10 all share the common title, while 1 and 6 share one of their own.
     */
    public final void updateTitleText(int id) {
        switch (id) {
            case 1:
            case 6:
                titleText.setText(ResourceIds3.cloud_exception_title_1_6);
                break;
            case 2:
                titleText.setText(ResourceIds3.cloud_exception_title_2);
                break;
            case 3:
            case 7:
            case 8:
                titleText.setText(ResourceIds3.cloud_exception_title_common);
                break;
            case 4:
                titleText.setText(ResourceIds3.cloud_exception_title_4);
                break;
            case 5:
                titleText.setText(ResourceIds3.cloud_exception_title_5);
                break;
            case 9:
            case 10:
                titleText.setText(ResourceIds3.cloud_exception_title_common);
                break;
            default:
                break;
        }
    }

    public final void updateMessageText(int id) {
        switch (id) {
            case 1:
            case 6:
                messageText.setText(ResourceIds3.cloud_exception_msg_1_4_6);
                break;
            case 2:
                messageText.setText(ResourceIds3.cloud_exception_msg_2);
                break;
            case 3:
            case 5:
                // The extra is a minimum size in MB, formatted into the string. For example, 200
                // shows 200, and a missing extra shows 0.
                int min_cloud = getIntent().getIntExtra("cloud_min_space", 0);
                messageText.setText(getString(ResourceIds3.cloud_exception_msg_min_space, min_cloud));
                break;
            case 4:
                messageText.setText(ResourceIds3.cloud_exception_msg_1_4_6);
                break;
            case 7:
            case 8:
                messageText.setText(ResourceIds3.cloud_exception_msg_7_8);
                break;
            case 9:
                // The flag is read and then cleared. The first display with the flag set shows the
                // flagged text. A later display, including one from onCreate running again, shows
                // the plain text unless the pool sets the flag again.
                if (CloudBackUpThreadPool.getInstance().enabled) {
                    messageText.setText(ResourceIds3.cloud_exception_msg_9_flagged);
                    CloudBackUpThreadPool.getInstance().enabled = false;
                } else {
                    messageText.setText(ResourceIds3.cloud_exception_msg_9);
                }
                break;
            case 10:
                if (CloudRestoreThreadPool.getInstance().enabled) {
                    messageText.setText(ResourceIds3.cloud_exception_msg_10_flagged);
                    CloudRestoreThreadPool.getInstance().enabled = false;
                } else {
                    messageText.setText(ResourceIds3.cloud_exception_msg_10);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The single button is labelled only for 3, 5, 7 and 8, which matches the layout that
     * updateContentVisibility shows for those ids.
     */
    public final void updateButtonTexts(int id) {
        switch (id) {
            case 1:
                positiveButton.setText(ResourceIds3.cloud_exception_btn_positive_1_4_6);
                secondaryButton.setText(ResourceIds3.cloud_exception_btn_secondary_1_4_6);
                break;
            case 2:
                positiveButton.setText(ResourceIds3.cloud_exception_btn_common);
                secondaryButton.setText(ResourceIds3.cloud_exception_btn_secondary_2);
                break;
            case 3:
            case 7:
            case 5:
            case 8:
                tertiaryButton.setText(ResourceIds3.cloud_exception_btn_common);
                break;
            case 4:
                positiveButton.setText(ResourceIds3.cloud_exception_btn_positive_1_4_6);
                secondaryButton.setText(ResourceIds3.cloud_exception_btn_secondary_1_4_6);
                break;
            case 6:
                positiveButton.setText(ResourceIds3.cloud_exception_btn_positive_1_4_6);
                secondaryButton.setText(ResourceIds3.cloud_exception_btn_secondary_1_4_6);
                break;
            case 9:
                positiveButton.setText(ResourceIds3.cloud_exception_btn_positive_9);
                secondaryButton.setText(ResourceIds3.cloud_exception_btn_secondary_9_10);
                break;
            case 10:
                positiveButton.setText(ResourceIds3.cloud_exception_btn_positive_10);
                secondaryButton.setText(ResourceIds3.cloud_exception_btn_secondary_9_10);
                break;
            default:
                break;
        }
    }


    /**
     * The two layouts are always set opposite to each other, so exactly one button area is
     * visible.
     */
    public final void showListLayout() {
        listLayout.setVisibility(View.VISIBLE);
        placeholderLayout.setVisibility(View.GONE);
    }

    public final void showPlaceholderLayout() {
        listLayout.setVisibility(View.GONE);
        placeholderLayout.setVisibility(View.VISIBLE);
    }

    /**
     * This must run after setContentView, or findViewById finds no views and later setText calls
     * fail.
     */
    private void findViews() {
        titleText = findViewById(ResourceIds2.cloud_exception_title);
        messageText = findViewById(ResourceIds2.cloud_exception_message);

        listLayout = findViewById(ResourceIds2.cloud_exception_two_button_layout);
        placeholderLayout = findViewById(ResourceIds2.cloud_exception_one_button_layout);

        positiveButton = findViewById(ResourceIds2.cloud_exception_positive_btn);
        secondaryButton = findViewById(ResourceIds2.cloud_exception_secondary_btn);
        tertiaryButton = findViewById(ResourceIds2.cloud_exception_single_btn);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::resetState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.cloud_exception_dialog);
        // Stretches the window to fill the screen instead of wrapping its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        findViews();
        applyExceptionState();
        bindClickListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // The branch is chosen by the button's view id, and the case inside it by the stored
        // exceptionId.
        int id = view.getId();
        if (id == ResourceIds2.cloud_exception_positive_btn) {
            // Only ids 1, 2, 4, 6, 9 and 10 broadcast here. For example, id 4 sends action
            // categoryTwo with state 4.
            switch (exceptionId) {
                case 1:
                    sendCloudActionBroadcast(FilePaths.categoryOne, 2);
                    break;
                case 2:
                    sendCloudActionBroadcast(FilePaths.categoryOne, 6);
                    break;
                case 4:
                    sendCloudActionBroadcast(FilePaths.categoryTwo, 4);
                    break;
                case 6:
                    sendCloudActionBroadcast(FilePaths.categoryThree, 2);
                    break;
                case 9:
                    sendCloudActionBroadcast(FilePaths.categoryOne, 8);
                    break;
                case 10:
                    sendCloudActionBroadcast(FilePaths.categoryTwo, 10);
                    break;
                default:
                    break;
            }
        } else if (id == ResourceIds2.cloud_exception_secondary_btn) {
            // Id 2 is the only case that also calls onDismissAction, which has an empty body.
            switch (exceptionId) {
                case 1:
                    sendCloudActionBroadcast(FilePaths.categoryOne, 6);
                    break;
                case 2:
                    sendCloudActionBroadcast(FilePaths.categoryOne, 7);
                    onDismissAction();
                    break;
                case 4:
                    sendCloudActionBroadcast(FilePaths.categoryTwo, 8);
                    break;
                case 6:
                    sendCloudActionBroadcast(FilePaths.categoryThree, 5);
                    break;
                case 9:
                    sendCloudActionBroadcast(FilePaths.categoryOne, 9);
                    break;
                case 10:
                    sendCloudActionBroadcast(FilePaths.categoryTwo, 11);
                    break;
                default:
                    break;
            }
        } else if (id == ResourceIds2.cloud_exception_single_btn) {
            // Only id 5 broadcasts from the single button. Ids 3, 7 and 8 simply close.
            switch (exceptionId) {
                case 5:
                    int min_cloud = getIntent().getIntExtra("cloud_min_space", 0);
                    //可用空间是否大于所需的最小空间（MB）
                    if (FileUtils.getAvailableSpace(this) > min_cloud * 1024d * 1024d) {
                        sendCloudActionBroadcast(FilePaths.categoryTwo, 4);
                    } else {
                        sendCloudActionBroadcast(FilePaths.categoryTwo, 8);
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after every click, including clicks where no case matched and nothing was sent.
        finish();
    }

    /**
     * The receiver gets both ints under the keys "cloud_action" and "cloud_action_state" on the
     * fixed action string, and the pair is logged first.
     */
    public final void sendCloudActionBroadcast(int cloudAction, int cloudActionState) {
        CMTracer.debug("CloudExceptionDialogActivity", "send broadcast cloudAction:" + cloudAction + ", cloudActionState:" + cloudActionState);
        Bundle bundle = new Bundle();
        bundle.putInt("cloud_action", cloudAction);
        bundle.putInt("cloud_action_state", cloudActionState);
        BroadcastActions.sendBroadcastWithBundle("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this, bundle);
    }

    /**
     * Its body is empty, so the id 2 secondary click only broadcasts and finishes.
     */
    public final void onDismissAction() {
    }
}
