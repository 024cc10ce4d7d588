/*
 * Declares an empty activity that adds nothing to BaseActivity.
 */
package ws.cysano.im.ui.telvivex;

import ws.cysano.im.ui.view.BaseActivity;

public class PrivatePackagePaypalActivity extends BaseActivity {
}
