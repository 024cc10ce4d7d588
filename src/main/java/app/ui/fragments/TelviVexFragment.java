/*
 * Shows one of two feature pages whose image and texts depend on a mode number, 2 or 3, passed as
 * the "Mode" argument. The mode is stored as an image resource ID, which onCreateView uses to pick
 * the title and detail strings. The title links to PrivatePhoneNumberManagerActivity only when
 * premium features are available and the current user has at least one number in CallPlanDao.
 * Otherwise its compound drawables are removed and it gets no listener.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.premium.FeatureGate;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.PhoneUtils;

import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;

public class TelviVexFragment extends Fragment implements View.OnClickListener {
    public ImageView img;
    public TextView title;
    public TextView detail;
    /**
     * Holds a drawable resource ID and defaults to the page-2 image.
     */
    public int mode = ResourceIds.featurePage2Image;
    public int screenSize;

    /**
     * Only 2 and 3 change mode; any other value keeps the current one.
     */
    private void setMode(int mode) {
        switch (mode) {
            case 2:
                this.mode = ResourceIds.featurePage2Image;
                break;
            case 3:
                this.mode = ResourceIds.featurePage3Image;
                break;
            default:
                break;
        }
    }

    /**
     * Counts phone entries for the current user's ID converted to a string; a null session or a
     * count of zero returns true.
     */
    public final boolean hasNoTelviVex() {
        AppSession appSession = AppSession.getInstance();
        if (appSession == null) {
            return true;
        }

        int _count = CallPlanDao.getPhoneCount(appSession.getCurrentUserId()
                + "");

        if (_count == 0) {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        int screenHeight = d.getHeight();
        int screenWidth = d.getWidth();
        screenSize = screenHeight > screenWidth ? screenWidth : screenHeight;

        if (arguments != null) {
            int mode = arguments.getInt("Mode");
            setMode(mode);
        } else if (savedInstanceState != null) {
            setMode(savedInstanceState.getInt("Mode"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsGroupG.telviVexLayout, null);
        img = (ImageView) view.findViewById(ResourceIds2.featureImage);
        title = (TextView) view.findViewById(ResourceIds2.titleText);
        detail = (TextView) view.findViewById(ResourceIds2.detailText);
        img.setImageResource(mode);
        // If mode matches neither page ID, the texts stay as the layout defines them.
        if (mode == ResourceIds.featurePage2Image) {
            title.setText(ResourceIds3.featurePage2Title);
            detail.setText(ResourceIds3.featurePage2Detail);
        } else if (mode == ResourceIds.featurePage3Image) {
            title.setText(ResourceIds3.featurePage3Title);
            detail.setText(ResourceIds3.featurePage3Detail);
        }

        if (FeatureGate.hasPremiumFeatures()) {
            if (hasNoTelviVex()) {
                title.setCompoundDrawables(null, null, null, null);
            } else {
                title.setOnClickListener(this);
            }
        } else {
            title.setCompoundDrawables(null, null, null, null);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceIds2.titleText) {
            Context context = getActivity().getApplicationContext();

            // When the user is not a call-plan user and a call is in progress, the click gets no
            // reaction; in every other case the manager activity opens from the application
            // context.
            if (!CallPlanDao.isCallPlanUser(String.valueOf(AppSession.getInstance().getCurrentUserId()))
                    && PhoneUtils.isInCall(context)) {

            } else {
                Intent intent = new Intent(context,
                        PrivatePhoneNumberManagerActivity.class);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Mode", mode);
    }

}
