/*
 * Guide screen that sends the user to the private number manager and closes itself when a
 * broadcast with the GET_PRIVATE_NUMBER_PACKAGE_DETAILS action arrives, returning RESULT_OK to its
 * caller. The receiver is registered in onCreate and unregistered in onDestroy. The back callback
 * and the back button just finish without setting a result.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.friends.ListScrollState;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

import app.util.PhoneUtils;

import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AddTelviVexGuideActivity extends BaseActivity implements View.OnClickListener {

    public final int REQUEST_CODE = 101;

    /**
     * onActivityResult does nothing, so the caller gets RESULT_OK only through this broadcast.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS")){
                AddTelviVexGuideActivity.this.setResult(RESULT_OK);
                finishGuide();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> finishGuide());
        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.add_telvivex_guide_view);
        setTitleText(getString(ResourceIds3.prn_tip));

        setupListeners();
        setupViews();
        registerResultReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        if(resultReceiver != null){
            unregisterReceiver(resultReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    private void finishGuide() {
        finish();
    }

    private void setupListeners() {
        findViewById(ResourceIds2.add_private_number_btn).setOnClickListener(this);
        findViewById(ResourceIds2.common_back_btn).setOnClickListener(this);
    }

    private void setupViews() {

    }

    private void registerResultReceiver(){
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
        // The filter matches only the one action that onReceive checks for.
        PhoneUtils.registerNotExportedReceiver(this, resultReceiver, filter);
    }


    /**
     * Forwards the two ids to ListScrollState.saveScroll; the activity argument does not change
     * which call is made.
     */
    private void reportGuideEvent(int type, int eventType) {
        new Object() {
            public void reportEvent(Activity activity, int type, int eventType) {
                if (activity != null) {
                    ListScrollState.saveScroll(type, eventType);
                } else {
                    ListScrollState.saveScroll(type, eventType);
                }
            }
        }.reportEvent(this, type, eventType);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == ResourceIds2.add_private_number_btn) {
            Intent intent = new Intent(this, PrivatePhoneNumberManagerActivity.class);
            // Launched with REQUEST_CODE 101, after which the enter and exit animation ids are
            // passed to reportGuideEvent.
            startActivityForResult(intent, REQUEST_CODE);
            reportGuideEvent(AnimRes.enter_anim, AnimRes.exit_anim);
        } else if (i == ResourceIds2.common_back_btn) {
            finishGuide();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
