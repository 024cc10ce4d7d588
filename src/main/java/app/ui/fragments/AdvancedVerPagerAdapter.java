/*
 * Feeds the settings pager: getCount reports the shared AdvancedVerSetActivity.PAGE_COUNT, and
 * getItem hands every page to AdvancedFragmentFactory, so the factory's remapping must agree with
 * that count. The adapter keeps no fragment state of its own; FragmentPagerAdapter decides when
 * getItem is called.
 */
package app.ui.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ws.cysano.im.ui.others.advancedversion.AdvancedVerSetActivity;

public class AdvancedVerPagerAdapter extends FragmentPagerAdapter {

    public Context context;
    public boolean isAdvanceVersion;

    public AdvancedVerPagerAdapter(Context context, FragmentManager fragmentManager, boolean advanceVersion) {
        super(fragmentManager);
        this.context = context;
        this.isAdvanceVersion = advanceVersion;
    }

    @Override
    public Fragment getItem(int position) {

        // When isAdvanceVersion is set, every page asks the factory for position 6 whatever the
        // pager position is, and the factory still applies its PAGE_COUNT shift to that value.
        if (isAdvanceVersion) {
            return AdvancedFragmentFactory.createFragment(context, 6);
        }

        // Positions 0 to 6 are forwarded unchanged; any other position returns null without
        // calling the factory.
        switch (position) {
            case 0:
                return AdvancedFragmentFactory.createFragment(context, position);
            case 1:
                return AdvancedFragmentFactory.createFragment(context, (position));
            case 2:
                return AdvancedFragmentFactory.createFragment(context, position);
            case 3:
                return AdvancedFragmentFactory.createFragment(context, position);
            case 4:
                return AdvancedFragmentFactory.createFragment(context, position);
            case 5:
                return AdvancedFragmentFactory.createFragment(context, position);
            case 6:
                return AdvancedFragmentFactory.createFragment(context, position);
            default:
                break;
        }

        return null;
    }

    @Override
    public int getCount() {
        return AdvancedVerSetActivity.PAGE_COUNT;
    }
}
