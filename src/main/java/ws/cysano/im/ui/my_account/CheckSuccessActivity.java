/*
 * Shows a small dialog-style window with the email address stored under the bound-email setting,
 * and closes when the OK text is tapped. onCreate requests the no-title feature before
 * setContentView, then sizes the window through setupDialogWindow.
 */
package ws.cysano.im.ui.my_account;

import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.db2.AppPreferences;
import app.db2.SettingDao;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.BaseActivity;

public class CheckSuccessActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.checkSuccessLayout);
        setupDialogWindow();

        TextView emailView = (TextView) findViewById(ResourceIds2.checkSuccessEmail);
        emailView.setText(SettingDao.getStringSetting(AppPreferences.bindedEmailKey, this));
        TextView okView = (TextView) findViewById(ResourceIds2.checkSuccessOk);
        okView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Closing is the only action here, and no result is set for the caller.
               finish();
            }
        });
   }

    /**
     * Shows the window as a dimmed dialog, 80% of the screen width.
     */
    private void setupDialogWindow() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is 80% of the display width, truncated to int; a 1080-pixel-wide display gives
        // 864.
        lp.width = (int) (display.getWidth() * 0.8);
        lp.dimAmount = 0.5f;
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        getWindow().setAttributes(lp);
        // setGravity overwrites the gravity written into lp above, so the window ends up centered
        // on both axes.
        getWindow().setGravity(Gravity.CENTER);
    }
}
