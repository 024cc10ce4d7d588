/*
 * Builds a menu of setting entries that open the notification, appearance or password activities.
 * Clicks are wired only when FeatureGate.hasPremiumFeatures is true; otherwise the entries lose
 * their compound drawables and do nothing when tapped. When the session's notification helper is
 * inactive, the notification entry, the extra-number entry and all three arrows are hidden.
 * onClick dispatches by view ID.
 */
package app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core2.AppSession;
import app.premium.FeatureGate;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.notification_set.NotifyPersonalizeActivity;
import ws.cysano.im.ui.others.AppearanceActivity;
import ws.cysano.im.ui.others.SetPasswordsActivity;

public class SettingsMenuFragment extends Fragment implements
        View.OnClickListener {

    public TextView notification;
    public TextView appearance;
    public TextView setPassword;
    public TextView extraNumber;
    public ImageView arrow1;
    public ImageView arrow2;
    public ImageView arrow3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsGroupG.settingsMenuLayout, null);
        notification = (TextView) view.findViewById(ResourceIds2.notificationItem);
        appearance = (TextView) view.findViewById(ResourceIds2.appearanceItem);
        setPassword = (TextView) view.findViewById(ResourceIds2.setPasswordItem);
        // extraNumber never gets a click listener; it is only shown or hidden.
        extraNumber = (TextView) view.findViewById(ResourceIds2.extraNumberItem);
        arrow1 = (ImageView) view.findViewById(ResourceIds2.arrowImage1);
        arrow2 = (ImageView) view.findViewById(ResourceIds2.arrowImage2);
        arrow3 = (ImageView) view.findViewById(ResourceIds2.arrowImage3);

        // Without premium no listener is set, so tapping the three entries does nothing, and any
        // drawables set around their text are removed.
        if (FeatureGate.hasPremiumFeatures()) {
            notification.setOnClickListener(this);
            appearance.setOnClickListener(this);
            setPassword.setOnClickListener(this);
        } else {
            notification.setCompoundDrawables(null, null, null, null);
            appearance.setCompoundDrawables(null, null, null, null);
            setPassword.setCompoundDrawables(null, null, null, null);
        }

        // The active flag is read once per view creation, so a later change shows up only when the
        // view is rebuilt.
        if (!AppSession.getInstance().getNotificationHelper().active) {
            arrow1.setVisibility(View.GONE);
            arrow2.setVisibility(View.GONE);
            arrow3.setVisibility(View.GONE);
            extraNumber.setVisibility(View.GONE);
            notification.setVisibility(View.GONE);
        }

        return view;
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
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        // Each branch starts its activity from the application context with the fresh Intent; a
        // click on any other ID creates the Intent but starts nothing.
        Context context = this.getActivity().getApplicationContext();

        if (id == ResourceIds2.notificationItem) {
            intent.setClass(context, NotifyPersonalizeActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.appearanceItem) {
            intent.setClass(context, AppearanceActivity.class);
            startActivity(intent);
        } else if (id == ResourceIds2.setPasswordItem) {
            intent.setClass(context, SetPasswordsActivity.class);
            startActivity(intent);
        }
    }
}
