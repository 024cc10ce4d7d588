/*
 * Lets the user choose between an auto-renewing subscription and a one-time package, shows a check
 * mark on the current choice, and returns that choice to the caller. initViews takes the starting
 * value from the "isAutoRenew" extra. In onClick the two option rows flip autoRenew and the check
 * marks, and the title's right button returns the value as the "isAutoRenew" result extra. Every
 * view of the screen and every handled click is counted through PurchaseNumberHelper.
 */
package ws.cysano.im.ui.subs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.PurchaseNumberHelper;

import app.resources.ResourceIds2;
import resources.LayoutIds;
import resources.StringRes;

import ws.cysano.im.ui.telvivex.PrivatePackageDetailsActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SubsExpirationSwitchActivity extends BaseActivity implements  android.view.View.OnClickListener {
    public TextView titleText;
    /**
     * Current selection. The constructor's true is replaced in initViews by the intent extra,
     * which defaults to false when absent.
     */
    public boolean autoRenew;
    public RelativeLayout subsOption, oneTimeOption;
    public ImageView subsCheck, oneTimeCheck;
    
    public SubsExpirationSwitchActivity() {
        autoRenew = true;
    }
    
    private void initViews() {
        titleText = (TextView) findViewById(ResourceIds2.titleText);
        titleText.setText(StringRes.packageTypeSwitchTitle);
        // The right title button is the save action handled in onClick.
        findViewById(ResourceIds2.titleRightButton).setVisibility(View.VISIBLE);
        
        subsOption = (RelativeLayout) findViewById(ResourceIds2.subsOptionLayout);
        subsCheck = (ImageView) findViewById(ResourceIds2.subsCheckImage);
        oneTimeOption = (RelativeLayout) findViewById(ResourceIds2.oneTimeOptionLayout);
        oneTimeCheck = (ImageView) findViewById(ResourceIds2.oneTimeCheckImage);
        
        subsOption.setOnClickListener(this);
        oneTimeOption.setOnClickListener(this);
        autoRenew = getIntent().getBooleanExtra("isAutoRenew", false);
        // Exactly one of the two check images is visible at a time, and onClick keeps the same
        // pairing.
        if(autoRenew){
        	subsCheck.setVisibility(View.VISIBLE);
            oneTimeCheck.setVisibility(View.GONE);
        }else{
        	subsCheck.setVisibility(View.GONE);
            oneTimeCheck.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.titleBackButton){
        	PurchaseNumberHelper.recordPurchaseNumber("number_package_type_switch_back");
        	// Back finishes without calling setResult, so the caller gets no isAutoRenew extra.
        	finish();
        }
        else if(v.getId() == ResourceIds2.titleRightButton) {
        	PurchaseNumberHelper.recordPurchaseNumber("package_type_switch_save_btn");
        	// The choice goes back as result data; this intent is handed to setResult and is not
        	// started.
        	Intent intent = new Intent(this, PrivatePackageDetailsActivity.class);
        	intent.putExtra("isAutoRenew", autoRenew);
        	setResult(RESULT_OK, intent);
        	finish();
        }else if(v.getId() == ResourceIds2.subsOptionLayout){
        	autoRenew = true;
        	PurchaseNumberHelper.recordPurchaseNumber("package_type_switch_choose_subs");
        	subsCheck.setVisibility(View.VISIBLE);
            oneTimeCheck.setVisibility(View.GONE);
        }else if(v.getId() == ResourceIds2.oneTimeOptionLayout){
        	autoRenew = false;
        	PurchaseNumberHelper.recordPurchaseNumber("package_type_switch_choose_one");
        	subsCheck.setVisibility(View.GONE);
            oneTimeCheck.setVisibility(View.VISIBLE);
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The content view must be set before the findViewById calls here and in initViews.
        setContentView(LayoutIds.subsExpirationSwitch);
        findViewById(ResourceIds2.titleBackButton).setOnClickListener(this);
        findViewById(ResourceIds2.titleRightButton).setOnClickListener(this);
        setTitleText(getString(StringRes.packageTypeScreenTitle));
        initViews();
        PurchaseNumberHelper.recordPurchaseNumberDefault("number_package_type_switch_view");
    }
}
