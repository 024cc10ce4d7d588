package ui.pager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter that creates one fragment per position, keeps the created fragments in a list
 * and drops them from that list when their page is destroyed.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    public final FragmentManager fragmentManager;
    public FragmentTransaction transaction = null;
    /**
     * Indexed by page position; an entry is null when that page was never created or has been
     * destroyed.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public Fragment currentPrimary = null;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    public abstract Fragment createFragment(int position);

    // Start of a pager update; nothing to prepare.
    @Override
    public void startUpdate(ViewGroup container) {
    }

    // Returns the fragment for the position, creating and adding it when needed.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing
        // to do.
        if (fragments.size() > position) {
            Fragment cur = fragments.get(position);
            if (cur != null) {
                return cur;
            }
        }

        // One transaction is opened lazily and collects every add and remove until finishUpdate ends the
        // update.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        Fragment fragment = this.createFragment(position);

        // Pads with nulls so set cannot throw. For example, size 2 and position 4 adds three
        // nulls, giving size 5.
        while (fragments.size() <= position) {
            fragments.add(null);
        }

        // New pages start hidden; only the fragment passed to setPrimaryItem is made visible.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        fragments.set(position, fragment);
        transaction.add(container.getId(), fragment);

        return fragment;
    }

    // Forgets the fragment of a destroyed page.
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }

        // The position must already be in the list, which holds for any page this adapter created.
        fragments.set(position, null);
        transaction.remove(fragment);
    }

    // Makes the given fragment the visible one.
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Compared by identity, so passing the same fragment again does nothing; null clears the
        // primary page.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }

    public Fragment getCurrentFragment(int position, int count) {
        return currentPrimary;
    }

    // End of a pager update: runs the pending transaction.
    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            // Cleared so the next update opens a new transaction.
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only when that view is the fragment's own root view.
        return ((Fragment) object).getView() == view;
    }

    // No state is saved.
    @Override
    public Parcelable saveState() {
        return null;
    }

    // No state is restored.
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
