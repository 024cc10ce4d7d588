/*
 * Runs the pattern-creation screen. It registers nine dot views with GrapicalTouchView and
 * animates them in 200 ms after onCreate, and touch on the pattern is enabled when the animation
 * on the eighth dot ends. The touch view calls back into onInputRight and onInputWrong. When
 * isConfirm is 1 a prompt is shown and the screen stays open. Otherwise the pattern goes back to
 * the caller under "dot_lock_value", and it is saved for the current user when this is not the
 * vault app and passcode is enabled. Wrong input shows its message in red.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AppSession;
import guide.UserDataDao;
import app.resources.AnimRes;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.StringRes;
import app.util.ClickGuard;
import app.util.PackageUtil;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * Pattern passcode creation
 *
 */
public class CreateZaltaTorActivity extends BaseActivity
        implements View.OnClickListener, GrapicalTouchView.InputOverListen {
    /**
     * Dots in layout order dot1 to dot9. initViews hands them to touchView in this index order, so
     * this order is the order the touch view receives them.
     */
    public ImageView[] dotViews = new ImageView[9];
    public RelativeLayout lockLayout;
    public TextView messageText;
    public TextView forgetText;
    public GrapicalTouchView touchView;

    /**
     * Uses the looper of the thread that creates the activity. Message 1, posted from onCreate,
     * starts the dot animations, and any other what value is ignored.
     */
    public Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    CreateZaltaTorActivity.this.startDotAnimations();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        View statusBar = findViewById(ResourceIds2.statusBar);
        statusBar.setBackgroundResource(ResourceIds.statusBarBackground);
        View titleBar = findViewById(ResourceIds2.titleBar);
        titleBar.setVisibility(View.VISIBLE);
        applyStatusBar(statusBar, Color.rgb(3, 125, 255), false);
        touchView = (GrapicalTouchView) findViewById(ResourceIds2.touchView);
        touchView.setInputOverListener(this);
        //set touchView used to create dot lock
        touchView.setUsedForCreateZaltaTor(true);
        lockLayout = (RelativeLayout) findViewById(ResourceIds2.lockLayout);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        messageText = (TextView) findViewById(ResourceIds2.messageText);
        forgetText = (TextView) findViewById(ResourceIds2.forgetText);
        forgetText.setOnClickListener(this);
        // The forget link is hidden on this screen, even though onClick has a branch for it.
        forgetText.setVisibility(View.GONE);
        dotViews[0] = (ImageView) findViewById(ResourceIds2.dot1);
        dotViews[1] = (ImageView) findViewById(ResourceIds2.dot2);
        dotViews[2] = (ImageView) findViewById(ResourceIds2.dot3);
        dotViews[3] = (ImageView) findViewById(ResourceIds2.dot4);
        dotViews[4] = (ImageView) findViewById(ResourceIds2.dot5);
        dotViews[5] = (ImageView) findViewById(ResourceIds2.dot6);
        dotViews[6] = (ImageView) findViewById(ResourceIds2.dot7);
        dotViews[7] = (ImageView) findViewById(ResourceIds2.dot8);
        dotViews[8] = (ImageView) findViewById(ResourceIds2.dot9);
        for (int i = 0; i < 9; i++) {
            touchView.addDotView(dotViews[i]);
        }
    }

    public final void startDotAnimations() {
        Animation anim1 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim1);
        Animation anim2 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim2);
        Animation anim3 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim3);
        Animation anim4 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim4);
        Animation anim5 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim5);
        Animation anim6 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim6);
        Animation anim7 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim7);
        Animation anim8 = AnimationUtils.loadAnimation(this, AnimRes.dotAnim8);
        // The ninth dot, index 8, is shown without animation. anim8 actually plays on dotViews[7],
        // and its end callback is what enables touch input.
        dotViews[8].setVisibility(View.VISIBLE);
        anim8.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                CreateZaltaTorActivity.this.touchView.setTouchEnable(true);
            }
        });
        Animation[] ans = {anim1, anim2, anim3, anim4, anim5, anim6, anim7, anim8};
        // Pairs dotViews[i] with ans[i] for i from 0 to 7, so dot 1 gets dotAnim1 and dot 8 gets
        // dotAnim8.
        for (int i = 0; i < 8; i++) {
            dotViews[i].setVisibility(View.VISIBLE);
            dotViews[i].startAnimation(ans[i]);
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped, so back or forget can't fire twice in a row.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == ResourceIds2.backButton) {
            finish();
        } else if (id == ResourceIds2.forgetText) {
            Intent intent = new Intent(CreateZaltaTorActivity.this, ForgetGraphicalPasswordActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.createZaltaTorLayout);
        initViews();
        // Message 1 arrives after 200 ms, and the handler then calls startDotAnimations on its
        // looper.
        startHandler.sendEmptyMessageDelayed(1, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onInputRight(int isConfirm, int resId, String result) {
        // An isConfirm of 1 only shows resId in the normal colour, which also resets any red set
        // by onInputWrong.
        if (isConfirm == 1) {
            messageText.setTextColor(getResources().getColor(ColorRes.messageTextColor));
            messageText.setText(resId);
        } else {
            // The caller gets the pattern with RESULT_OK whether or not it was stored here.
            Intent data = new Intent();
            data.putExtra("dot_lock_value", result);
            // In the vault app there is neither storage nor a toast. Elsewhere the toast shows
            // even when passcode is off and nothing is stored.
            if (!PackageUtil.isVaultApp(CreateZaltaTorActivity.this)) {
                if (AppSession.getInstance().isPasscodeEnabled()) {
                    //store the new pattern for the current user
                    UserDataDao.updateZaltaTorValue(AppSession.getInstance().getCurrentUserId(),
                            CreateZaltaTorActivity.this, result);
                }
                Toast.makeText(CreateZaltaTorActivity.this,
                        StringRes.zaltaTorSaved,
                        Toast.LENGTH_SHORT).show();
            }
            CreateZaltaTorActivity.this.setResult(RESULT_OK, data);
            CreateZaltaTorActivity.this.finish();
        }
    }

    @Override
    public void onInputWrong(int isConfirmInput, int resId) {
        // Red marks the failure until the next onInputRight with isConfirm 1 resets the colour.
        messageText.setTextColor(Color.RED);
        messageText.setText(resId);
    }
}
