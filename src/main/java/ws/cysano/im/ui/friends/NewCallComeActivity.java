/*
 * Screen that registers as its own click listener but ignores every click.
 */
package ws.cysano.im.ui.friends;

import android.view.View;

import ws.cysano.im.ui.view.BaseActivity;

public class NewCallComeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
    }
}
