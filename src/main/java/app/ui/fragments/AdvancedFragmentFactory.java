/*
 * Turns a pager position into a new fragment instance. It first shifts the position according to
 * AdvancedVerSetActivity.PAGE_COUNT, and also by PackageUtil.isVaultApp when there are four pages,
 * and then uses the shifted index to pick the fragment class. Indexes 2 to 5 also pass that index
 * as a "Mode" argument, and any index outside 0 to 6 yields null.
 */
package app.ui.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.util.PackageUtil;

import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;

public abstract class AdvancedFragmentFactory {

    public static Fragment createFragment(Context context, int position) {
        // map the page position to a fragment type depending on how many pages are shown
        if (AdvancedVerSetActivity.PAGE_COUNT != 3) {
            if (AdvancedVerSetActivity.PAGE_COUNT == 4) {
                if (PackageUtil.isVaultApp(context)) {
                    if (position > 1) {
                        position += 2;
                    }
                } else if (position > 0) {
                    position += 3;
                }
            } else if (AdvancedVerSetActivity.PAGE_COUNT == 6) {
                if (position > 0) {
                    position += 1;
                }
            }
        } else if (position > 0) {
            position += 3;
        }

        switch (position) {
            case 0:
                return new SettingsMenuFragment();
            case 1:
                return new HidePasswordPromptFragment();
            case 2:
            case 3:
                // The receiving fragment reads "Mode" in onCreate; only 2 or 3 (TelviVexFragment)
                // and 4 or 5 (ModeInfoFragment) change its content.
                Bundle bundle = new Bundle();
                Fragment fragment = new TelviVexFragment();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                return fragment;
            case 4:
            case 5:
                bundle = new Bundle();
                fragment = new ModeInfoFragment();
                bundle.putInt("Mode", position);
                fragment.setArguments(bundle);
                return fragment;
            case 6:
                return new StickerDownloadFragment();

            default:
                return null;
        }
    }
}
