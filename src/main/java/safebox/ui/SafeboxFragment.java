package safebox.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import app.dialog2.BaseFragment;

import ws.cysano.im.ui.vault.SafeboxActivity;

/**
 * The vault tab of the main screen: its button opens the vault (SafeboxActivity), named as the
 * manifest names that screen.
 */
public class SafeboxFragment extends BaseFragment {

    public static SafeboxFragment newInstance() {
        return new SafeboxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        Button open = new Button(inflater.getContext());
        try {
            PackageManager pm = inflater.getContext().getPackageManager();
            open.setText(pm.getActivityInfo(new ComponentName(inflater.getContext(), SafeboxActivity.class), 0).loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            open.setText(SafeboxActivity.class.getSimpleName());
        }
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), SafeboxActivity.class));
            }
        });
        root.addView(open, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
