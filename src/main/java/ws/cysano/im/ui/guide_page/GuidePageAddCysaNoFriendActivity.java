/*
 * Shows a guide screen with an add-friend button and a back button. The add-friend button opens
 * AddFriendActivity with request code 0. When that screen returns RESULT_OK, this screen passes
 * RESULT_OK up to its own caller and closes, so a successful add reaches whoever opened the guide.
 */
package ws.cysano.im.ui.guide_page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ws.cysano.im.ui.friends.AddFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class GuidePageAddCysaNoFriendActivity extends BaseActivity implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView on the next line; Android throws
        // if a feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.guidePageAddFriend);
        findViewById(ViewIds.guideAddFriendBtn).setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);


        setTitleText(getString(StringIds.addFriendTitle));

        initData();
        initLayout();
    }

    private void initData() {

    }

    private void initLayout() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the one used when AddFriendActivity is launched, with RESULT_OK
        // closes this screen; any other result leaves it open.
        if(requestCode == 0 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case ViewIds.guideAddFriendBtn:
                Intent intent = new Intent();
                intent.setClass(this, AddFriendActivity.class);
                // Request code 0 must match the check in onActivityResult, or a successful add
                // would not close this screen.
                startActivityForResult(intent, 0);
                break;
            case ViewIds.backButton: // 返回
                finish();
                break;

            default:
                break;
        }
    }
}
