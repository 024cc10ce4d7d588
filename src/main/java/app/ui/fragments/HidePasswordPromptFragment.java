/*
 * Presents a feature page with a scaled image, a blinking cover image and a button that opens
 * HideSetPasswordActivity. onCreate records the shorter screen side, onCreateView sizes the image
 * from it and wires the button, and setMP hides or disables the button based on FeatureGate and
 * HideAppUtil.isAppHidden. The blink animation is created in onCreateView, restarted in onResume
 * and cancelled in onPause, so onCreateView must run before onResume.
 */
package app.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.launcher.HideAppUtil;
import app.premium.FeatureGate;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.hidemode.HideSetPasswordActivity;

public class HidePasswordPromptFragment extends Fragment implements View.OnClickListener {
    public ImageView mImage;
    public ImageView mCoverView;
    public Button mButton;
    public int screenSize;
    public Animation blink;

    /**
     * With premium features, the button is hidden only when the app is hidden. Otherwise it is
     * greyed out and unclickable when premium is not in use, hidden when premium has expired, and
     * hidden when the app is hidden. This method never makes the button visible or clickable
     * again, so a change lasts until the view is recreated.
     */
    public void setMP() {
        boolean isPremium = FeatureGate.hasPremiumFeatures();
        if (isPremium) {
            if (HideAppUtil.isAppHidden()) {
                mButton.setVisibility(View.GONE);
                return;
            }
        } else {
            boolean isNormalUser = !FeatureGate.isPremiumInUse();
            if (isNormalUser) {
                mButton.setBackgroundResource(ResourceIds.disabledButtonBg);
                mButton.setClickable(false);
                return;
            } else {
                boolean isExpired = FeatureGate.isExpired();
                if (isExpired) {
                    mButton.setVisibility(View.GONE);
                    return;
                } else {
                    if (HideAppUtil.isAppHidden()) {
                        mButton.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Display d = getActivity().getWindowManager().getDefaultDisplay();
        int screenHeight = d.getHeight();
        int screenWidth = d.getWidth();
        // Using the shorter side keeps the image within the screen in either orientation.
        screenSize = screenHeight > screenWidth ? screenWidth : screenHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsGroupG.hidePasswordLayout, null);
        mImage = (ImageView) view.findViewById(ResourceIds2.featureImage);
        mButton = (Button) view.findViewById(ResourceIds2.setPasswordButton);
        mButton.setOnClickListener(this);
        mCoverView = (ImageView) view.findViewById(ResourceIds2.coverImage);
        int mWidth = screenSize - 8;
        // Height keeps a 461:355 ratio. For example, a screenSize of 1080 gives a width of 1072
        // and a height of 1072*355/461 = 825.5, which is cast to 825.
        double mHeight = mWidth * 355 / 461.0f;

        ViewGroup.LayoutParams linearParams;
        linearParams = mImage.getLayoutParams();
        linearParams.width = mWidth;
        linearParams.height = (int) mHeight;
        mImage.setLayoutParams(linearParams);

        // Fades the cover from opaque to transparent over 1500 ms, after a 500 ms offset,
        // repeating indefinitely.
        blink = new AlphaAnimation(1, 0);
        blink.setDuration(1500);
        blink.setStartOffset(500);
        blink.setRepeatCount(Animation.INFINITE);
        blink.start();
        mCoverView.setAnimation(blink);

        setMP();

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == ResourceIds2.setPasswordButton) {
            Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), HideSetPasswordActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        blink.reset();
        blink.start();
        // Called on each resume so the button matches the current premium and hidden state
        // whenever the page becomes active.
        setMP();
    }

    @Override
    public void onPause() {
        super.onPause();

        blink.cancel();
    }
}
