/*
 * A retention screen opened from the confirm flow; the isMc extra switches its message, its
 * analytics event names, and the place the "don't care" button leads. Close finishes without
 * setting a result. "Sure not" finishes with RESULT_OK, which PrivateConfirmActivity answers by
 * locking the number for the free trial. "Don't care" opens either the MC package selection with
 * CLEAR_TOP or the 29.99 offer screen, then finishes. onCreate also clears one GiftTrialManager
 * flag: trial allowed in the MC case, random order allowed otherwise.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.analytics.PurchaseNumberHelper;

import app.util.ClickGuard;

import app.telvivex.gift.GiftTrialManager;

import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class PrivateFTConfirmBackDetentionActivity extends BasePrivateActivity implements
        View.OnClickListener {

    public TextView messageView;
    public CodeBean codeBean;
    /**
     * False unless the launching intent sets isMc; it is read in initFields before onCreate
     * branches on it.
     */
    public boolean isMc;


    private void initFields() {
        Intent intent = getIntent();
        codeBean = intent.getParcelableExtra("code_bean");
        isMc = this.getIntent().getBooleanExtra("isMc", false);
        messageView = findViewById(ResourceIds2.private_ft_detention_content_textview);
        // Only the MC case replaces the message; otherwise the text from the layout stays.
        if (isMc) {
            messageView.setText(this.getResources().getText(ResourceIds3.mc_confirm_back_dlg_message_2));
        }
    }


    private void initWindow() {
        initPlaceholder();
    }

    private void initPlaceholder() {

    }

    @Override
    public void onClick(View v) {
        if (!ClickGuard.isFastClick()) {
            int id = v.getId();
            if (id == ResourceIds2.private_number_back_text_id) {
                if (isMc) {
                    PurchaseNumberHelper.recordPurchaseNumber("mc_paydetent_close");
                } else {
                    PurchaseNumberHelper.recordPurchaseNumber("ft_backdetent_close");
                }
                // No result is set, so the caller receives RESULT_CANCELED, and
                // PrivateConfirmActivity takes no action for request code 1.
                finish();
            } else if (id == ResourceIds2.private_ft_detention_surenot_button) {
                if (isMc) {
                    PurchaseNumberHelper.recordPurchaseNumber("mc_paydetent_surenot_click");
                } else {
                    PurchaseNumberHelper.recordPurchaseNumber("ft_surenot_click");
                }
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            } else if (id == ResourceIds2.private_ft_detention_dontcare_button) {
                if (isMc) {
                    PurchaseNumberHelper.recordPurchaseNumber("mc_paydetent_dontcare_click");
                    Intent mcIntent = new Intent(PrivateFTConfirmBackDetentionActivity.this, PrivateMCSelectPackageActivity.class);
                    // The MC path sends the international format of the number, not the national
                    // format used elsewhere.
                    mcIntent.putExtra("phone_number_format", codeBean.getInternationalNumber());
                    mcIntent.putExtra("phone_number", codeBean.phoneNumber);
                    mcIntent.putExtra("code_bean", codeBean);
                    // CLEAR_TOP means that if the MC selection screen is already in the task, the
                    // activities above it are closed instead of a second copy being stacked.
                    mcIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mcIntent);
                } else {
                    PurchaseNumberHelper.recordPurchaseNumber("ft_dontcare_click");
                    Intent it = new Intent(PrivateFTConfirmBackDetentionActivity.this, Private29dot99PackageDetentionActivity.class);
                    it.putExtra("code_bean", codeBean);
                    startActivity(it);
                }
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.group13);
        findViewById(ResourceIds2.private_ft_detention_dontcare_button).setOnClickListener(this);
        findViewById(ResourceIds2.private_ft_detention_surenot_button).setOnClickListener(this);
        findViewById(ResourceIds2.private_number_back_text_id).setOnClickListener(this);
        initWindow();
        // initFields must run before the branch below, because it is where isMc is read.
        initFields();
        if (isMc) {
            // In the MC case, only the trial flag is cleared, and the early return skips the
            // random-order flag and the free-trial view event.
            GiftTrialManager.getInstance().setTrialAllowed(false);
            PurchaseNumberHelper.recordPurchaseNumberDefault("mc_pay_cancel_detent_view");
            return;
        }
        GiftTrialManager.getInstance().setRandomOrderAllowed(false);
        PurchaseNumberHelper.recordPurchaseNumberDefault("ft_back_detent_view");
    }

}
