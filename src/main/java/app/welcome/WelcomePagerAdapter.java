/*
 * Supplies the four welcome pages to a pager. For each position it creates a WelcomeFragment whose
 * arguments hold that position under "Mode".
 */
package app.welcome;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class WelcomePagerAdapter extends FragmentPagerAdapter {

	public WelcomePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
		case 1:
		case 2:
		case 3:
			Bundle bundle = new Bundle();
			fragment = new WelcomeFragment();
			bundle.putInt("Mode", position);
			fragment.setArguments(bundle);
			break;
		// Any position above 3 yields null, but getCount keeps the pager to positions 0–3.
		default:
			break;
		}
		return fragment;
	}

}
