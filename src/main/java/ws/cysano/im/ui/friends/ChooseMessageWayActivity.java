/*
 * Reuses the call-choice layout to offer chat or SMS with the friend from the friend extra. The
 * first button opens a chat by userId while the session isIdle, the second composes an SMS to the
 * friend's number, and cancel closes. When the session is not idle, a notice dialog replaces the
 * chat and the screen closes once it is dismissed.
 */
package ws.cysano.im.ui.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import app.core2.AppSession;
import app.dialog2.MessageDialog;
import ws.cysano.im.R;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

public class ChooseMessageWayActivity extends BaseActivity implements OnClickListener {

    //friend's information
    public Friend friend;

    //views
    public Button chatButton;
    public Button smsButton;
    public Button cancelButton;

    public String tag = ChooseCallActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_option_layout);
        initButtons();
        loadFriend();
    }

    private void initButtons() {
        // The ids come from the call layout: button_cover_me_call acts as chat and
        // button_phone_call as SMS.
        chatButton = (Button)findViewById(R.id.button_cover_me_call);
        smsButton = (Button)findViewById(R.id.button_phone_call);
        cancelButton = (Button)findViewById(R.id.button_cancel);

        chatButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void loadFriend(){
        Intent intent = this.getIntent();
        friend = (Friend)intent.getSerializableExtra("friend");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cover_me_call:
                if (AppSession.getOrCreateInstance(this).isIdle) {
                    // The chat opens only when the friend has a non-empty phone number, though the
                    // chat itself is keyed by userId; otherwise the screen just closes.
                    if(friend != null && !StringHelper.isNull(friend.number)){
                        PhoneSmsUtil.openGroupChat(this, friend.userId);
                    }
                    finish();
                } else {
                    MessageDialog messageDialog = new MessageDialog(this);
                    messageDialog.setTitle(R.string.call_plus_call);
                    messageDialog.showMessage(R.string.call_plus_calling);
                    messageDialog.setConfirmButton(R.string.ok, null);
                    // the screen closes with the notice, so the notice stays until the user dismisses it
                    messageDialog.setOnDismissListener(dialog -> finish());
                    messageDialog.show();
                }
                break;
            case R.id.button_phone_call:
                // Same guard as the chat path; a missing friend or empty number only closes the
                // screen.
                if (friend != null && !StringHelper.isNull(friend.number)) {
                    PhoneSmsUtil.openSmsCompose(this, friend.number);
                }
                finish();
                break;
            case R.id.button_cancel:
                finish();
                break;
        }
    }
}
