/*
 * Supplies three fixed pages of friend fragments in order: friends, contacts, then groups. Each
 * createFragment call stores the new instance in a field, so getSecondFragment returns the most
 * recently created contacts page, or null before page 1 is first created.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.friends.FriendChildContactFragment;
import app.friends.FriendChildFriendFragment;
import app.friends.GroupListFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

    public Fragment firstFragment;
    public Fragment secondFragment;
    public Fragment thirdFragment;

    public MainPagerAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    public boolean containsItem(long itemId) {
        return super.containsItem(itemId);
    }

    @Override
    public Fragment createFragment(int position) {

        if (position == 0) {
            firstFragment = FriendChildFriendFragment.newInstance();
            return firstFragment;
        }

        if (position == 1) {
            secondFragment = FriendChildContactFragment.newInstance();
            return secondFragment;
        }
        // Any position other than 0 or 1 creates a group list page.
        thirdFragment = GroupListFragment.newInstance();
        return thirdFragment;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    public Fragment getSecondFragment() {
        return secondFragment;
    }

}
