/*
 * Pager adapter whose page count and titles come from the titles array. Its first five positions
 * create fixed fragments, and any later position gets a placeholder, which therefore appears only
 * with more than five titles.
 */
package ui.pager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.dialog2.BaseFragment;

import app.friends.ContactFragment;

import app.more.MoreFragment;

import call.alert.CallHistoryFragment;

import safebox.ui.SafeboxFragment;

import ws.cysano.im.ui.chat.nativechat.ChatFragment;

/**
 * provide fragment and title for fragment
 */
public class TitledFragmentPagerAdapter extends FragmentStatePagerAdapter {
    public String[] titles;

    public TitledFragmentPagerAdapter(FragmentManager fragmentManager, String[] titles) {
        super(fragmentManager);
        this.titles = titles;
    }

    // Page count.
    @Override
    public int getCount() {
        return titles.length;
    }

    // Page title.
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return ChatFragment.newInstance();
            case 1:
                return CallHistoryFragment.newInstance();
            case 2:
                return ContactFragment.newInstance();
            case 3:
                return SafeboxFragment.newInstance();
            case 4:
                return MoreFragment.newInstance();
            default:
                return PlaceholderFragment.create();
        }
    }

    public BaseFragment getCurrentPage(int position, int count) {
        // Returns the current primary fragment and ignores both arguments. It is null before any
        // page is primary, and it throws ClassCastException if that fragment is not a
        // BaseFragment.
        return (BaseFragment) getCurrentFragment(position, count);
    }
}
