/*
 * Shows a static explanation screen for the chat lock feature. It hides the window title, inflates
 * the layout, sets the screen title from a string resource, and closes itself when the back
 * control is tapped.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import resources.LayoutIds;
import app.resources.ResourceIds2;
import resources.ResourceString;

import ws.cysano.im.ui.view.BaseActivity;

/*
 * Description: 空间锁功能说明页
 */

public class ChatLockIllustrateActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to run before setContentView adds content, so
        // these two calls cannot swap.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.chat_lock_illustrate);
        findViewById(ResourceIds2.chat_lock_back).setOnClickListener(this);

        setTitleText(getString(ResourceString.chat_lock_title));

        initViews();
    }

    private void initViews() {
    }

    @Override
    public void onClick(View v) {
        // Only the back control is registered with this listener, so any other id is ignored.
        if (v.getId() == ResourceIds2.chat_lock_back) {
            finish();
        }
    }

}
