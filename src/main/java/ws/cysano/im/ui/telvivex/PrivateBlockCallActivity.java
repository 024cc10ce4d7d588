/*
 * Screen for switching a private number between allowing incoming calls (mode 0) and blocking them
 * (mode 1). The record is loaded from CallPlanDao using the phone_number extra, the two icons
 * mirror its mode, and clicks change the in-memory PhoneBean until the save button writes it back
 * and closes the screen. Choosing allow also marks the number as using voicemail and sends a
 * deletePhone request when that flag was not already set.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import app.callforward.TelviVexCallback;
import app.callforward.TelviVexSettingUpdater;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.telvivex.bean.PhoneBean;

public class PrivateBlockCallActivity extends BasePrivateActivity implements View.OnClickListener {
    public ImageView allowIcon;
    public ImageView blockIcon;
    public PhoneBean phoneBean;
    public TelviVexCallback callBlockManager;

    private void initFields() {
        String phoneNumber = getIntent().getStringExtra("phone_number");
        // The record must exist for the number passed in, since its mode is read straight away.
        phoneBean = CallPlanDao.getPhoneBean(
                String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
        callBlockManager = new TelviVexSettingUpdater();

        if (phoneBean.mode == 0) {
            allowIcon.setVisibility(View.VISIBLE);
            blockIcon.setVisibility(View.GONE);
        } else {
            allowIcon.setVisibility(View.GONE);
            blockIcon.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews() {
        allowIcon = findViewById(ResourceIds2.allowIconId);
        blockIcon = findViewById(ResourceIds2.blockIconId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.saveButtonId) {
            CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                    phoneBean);
            finish();
        } else if (ResourceIds2.blockButtonId == v.getId()) {
            allowIcon.setVisibility(View.GONE);
            blockIcon.setVisibility(View.VISIBLE);
            phoneBean.mode = 1;
        } else if (ResourceIds2.allowButtonId == v.getId()) {
            allowIcon.setVisibility(View.VISIBLE);
            blockIcon.setVisibility(View.GONE);
            phoneBean.mode = 0;
            // The deletePhone request is sent only when useVoicemail first becomes 1, so repeated
            // allow clicks send nothing.
            if (phoneBean.useVoicemail == 1) {
                return;
            }
            phoneBean.useVoicemail = 1;
            callBlockManager.deletePhone(1, phoneBean);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.blockCall);
        findViewById(ResourceIds2.saveButtonId).setOnClickListener(this);
        findViewById(ResourceIds2.blockButtonId).setOnClickListener(this);
        findViewById(ResourceIds2.allowButtonId).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.blockCallTitle));
        bindViews();
        // bindViews must run before initFields, which sets the icons' visibility.
        initFields();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Saves the record again when a parameter update reports success, but only while the session
     * is idle and the dialog is enabled.
     */
    public BroadcastReceiver paramReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppSession.getInstance().isIdle && isDialogEnabled()) {
                String action = intent.getAction();
                if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    boolean status = intent.getBooleanExtra("param_staus", false);

                    if (status) {
                        CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()),
                                phoneBean);
                    }
                }
            }
        }
    };

}
