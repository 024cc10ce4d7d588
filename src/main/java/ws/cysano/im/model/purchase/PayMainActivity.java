/*
 * An activity that adds nothing of its own to BaseActivity.
 */
package ws.cysano.im.model.purchase;

import ws.cysano.im.ui.view.BaseActivity;

public class PayMainActivity extends BaseActivity {
}
