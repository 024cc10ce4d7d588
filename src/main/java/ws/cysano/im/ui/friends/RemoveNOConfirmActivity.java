/*
 * Confirms removal of the user's primary phone number. Confirm sends UnregisterPrimaryPhoneNumber
 * with fresh cookie and tag values. The reply comes back through a callback that is registered
 * only between onResume and onPause and arrives in resultHandler as message 26. On success it
 * clears and saves the profile's mobile, deletes matched friends, stores the SIM country, finishes
 * the tracked activities and opens MainActivity; on failure it shows a toast.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import app.core2.ActivityStack;
import app.core2.AppSession;
import app.data.Country;
import app.db2.AppPreferences;
import app.db2.MatchedFriendDao;
import app.profile.UserProfile;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.PackageUtil;
import app.util.PhoneSmsUtil;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * ConfirmActivity of removing my phone number
 */
public class RemoveNOConfirmActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Both stay null until initJucore runs in onCreate. onResume and onPause depend on jucore
     * being set by then.
     */
    public Jucore jucore = null;
    public IClientInstance clientInstance = null;
    public UserProfile account;
    public Button confirmButton;
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // result of unregistering the primary phone number
                case 26:
                    // Bundle.getBoolean returns false for a missing key, so a reply without
                    // "unregister" counts as a failure.
                    boolean unregister = msg.getData().getBoolean("unregister");
                    if (unregister) {
                        // The profile is fetched from the session, its mobile cleared and saved to
                        // the database, then set back into the session so memory and storage
                        // agree.
                        account = AppSession.getOrCreateInstance(
                                RemoveNOConfirmActivity.this).getMyProfile();
                        account.mobile = null;
                        account.updateProfileToDb(RemoveNOConfirmActivity.this);
                        AppSession.getOrCreateInstance(
                                        RemoveNOConfirmActivity.this)
                                .setMyProfile(account);
                        // Removes matched-friend rows stored for the current user id.
                        MatchedFriendDao.deleteByAuthority(AppSession.getInstance().getCurrentUserId(),
                                RemoveNOConfirmActivity.this);
                        Country country = PhoneSmsUtil
                                .getSimCountry(RemoveNOConfirmActivity.this);
                        // The "" + concatenation stores the fields as strings, so a null field
                        // becomes the text "null".
                        AppPreferences.putString2("domainName",
                                "" + country.domainName, RemoveNOConfirmActivity.this);
                        AppPreferences.putString2("phoneCode",
                                "" + country.phoneCode, RemoveNOConfirmActivity.this);
                        Toast.makeText(RemoveNOConfirmActivity.this,
                                Strings.vc_remove_number_removed, Toast.LENGTH_SHORT)
                                .show();
                        Intent intent = new Intent();
                        intent.setClass(RemoveNOConfirmActivity.this,
                                MainActivity.class);
                        intent.putExtra("toFriends", true);
                        intent.putExtra("enterMyAccountActivity", true);
                        // Finishes the activities that ActivityStack tracks before MainActivity
                        // starts with the two extras.
                        ActivityStack.getInstance().finishAll();
                        startActivity(intent);
                    } else {
                        // On failure the screen stays open, so confirm can be tapped again.
                        Toast.makeText(RemoveNOConfirmActivity.this,
                                Strings.vc_remove_number_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initJucore() {
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
    }

    private void initViews() {
        confirmButton = (Button) findViewById(Ids.remove_number_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(Ids.back).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.remove_number_confirm_layout2);
        setTitleText(getString(Strings.vc_remove_number_title));

        initViews();
        initJucore();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.remove_number_confirm) {
            // Each tap sends a separate request with new cookie and tag values from
            // CmdCookieAndTag. The result is handled only in resultHandler.
            clientInstance.UnregisterPrimaryPhoneNumber(
                    CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag());
        } else if (v.getId() == Ids.back) {
            this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so replies reach resultHandler only while this
        // screen is in the foreground.
        jucore.unRegistInstCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The vault build and the regular build use different callback classes. Both forward to
        // resultHandler, so message 26 is handled the same way.
        if (PackageUtil.isVaultApp(this)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(
                    this);
            callback.registHandler(resultHandler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(this);
            callback.registHandler(resultHandler);
            jucore.registInstCallback(callback);
        }
    }
}
