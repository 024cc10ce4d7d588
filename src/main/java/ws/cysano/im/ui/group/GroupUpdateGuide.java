/*
 * Shows a one-time guide screen for circles. Pressing start saves "isFirstOpenCircle" as false,
 * then either returns to the caller (when "from" is "GroupDetail") or opens GroupActivity. In both
 * cases the screen then applies the guide enter and exit animations and finishes.
 */
package ws.cysano.im.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import guide.PreferenceKeys;

import resources.Anims;
import resources.Layouts;
import resources.ViewIds;

import ws.cysano.im.ui.view.BaseActivity;

public class GroupUpdateGuide extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(Layouts.activityGroupUpdateGuide);

        final String from = getIntent().getStringExtra("from");

        Button btnStart = (Button) findViewById(ViewIds.startButton);
        btnStart.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag is saved before either branch runs, so the guide counts as seen on both
                // paths.
                PreferenceKeys.putBoolean("isFirstOpenCircle", false, GroupUpdateGuide.this);
                // Calling equals on the constant keeps a missing "from" extra from throwing; such
                // a case goes to GroupActivity.
                if ("GroupDetail".equals(from)) {
                    finishWithTransition();
                    finish();
                } else {
                    Intent intent = new Intent(GroupUpdateGuide.this, GroupActivity.class);
                    startActivity(intent);
                    finishWithTransition();
                    finish();
                }

            }
        });
    }

    /**
     * The helper receives this activity, which is never null here, so overridePendingTransition is
     * applied to this screen with the guide enter and exit animations.
     */
    private void finishWithTransition() {
        new Object() {
            public void overrideTransition(Activity activity, int enterAnim, int exitAnim) {
                if (activity != null) {
                    activity.overridePendingTransition(enterAnim, exitAnim);
                    return;
                }
                GroupUpdateGuide.this.overridePendingTransition(enterAnim, exitAnim);
            }
        }.overrideTransition(this, Anims.guideEnter, Anims.guideExit);
    }

}
