/*
 * Shows the contacts screen: a ViewPager2 whose pages are tied to a TabLayout with custom tab
 * views, a red badge on the first tab, and a set of layouts that a deactivation state toggles.
 * onActivityCreated runs initViews before registering statusReceiver, because the receiver's
 * handlers touch tabLayout and the layouts that initViews assigns. The receiver and onResume both
 * read AppSession: the contact count drives the badge and the profile's deactivation flag switches
 * to the content layout. Clicks lead to the search screen, a login screen for reactivation, or the
 * super-password reset screen.
 */
package app.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import adapters.MainPagerAdapter;
import app.analytics.Analytics;
import app.core2.AppSession;
import app.core3.BroadcastActions;
import app.dialog2.BaseFragment;
import ws.cysano.im.R;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.PhoneUtils;
import app.util.StringHelper;
import app.db2.AppPreferences;
import app.db2.SettingDao;

import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.newfriends.SearchContactFriendActivity;

/*
联系人页面
 */
public class ContactFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The view fields below are only assigned in initViews, so they stay null until
     * onActivityCreated has run.
     */
    public ViewPager2 pager;
    public TabLayout tabLayout;
    public RelativeLayout emptyLayout;
    public RelativeLayout contentLayout;
    public RelativeLayout searchLayout;
    public MainPagerAdapter pagerAdapter;
    public TabLayoutMediator tabLayoutMediator;

    public Button superPasswordButton;
    public Button reactivateButton;
    /**
     * Filled from the "userId" extra of a deactivation broadcast; it stays 0 until such a
     * broadcast arrives with extras, and a broadcast without extras keeps the previous value.
     */
    public long userId;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    /**
     * Both badge actions lead to the same refresh from AppSession's contact count, while the
     * deactivation action records the user id and then shows the content layout.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.updateBottomCount.equals(action) || BroadcastActions.updateInvitatefriendData.equals(action)) {
                updateUnreadBadge();
            } else if (BroadcastActions.beDeactivated.equals(action)) {
                if (intent.getExtras() != null) {
                    userId = intent.getExtras().getLong("userId");
                }
                showContentLayout();
            }
        }
    };

    /**
     * The filter must list every action onReceive handles; it is registered with the hosting
     * activity, which is the same object onDestroy unregisters from.
     */
    private void registerStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.updateBottomCount);
        intentFilter.addAction(BroadcastActions.updateInvitatefriendData);
        intentFilter.addAction(BroadcastActions.beDeactivated);
        PhoneUtils.registerNotExportedReceiver(getActivity(), statusReceiver, intentFilter);
    }

    /**
     * Needs getView() to be non-null, so it can only run after onCreateView has returned the
     * inflated layout.
     */
    private void initViews() {
        View view = this.getView();
        pager = view.findViewById(R.id.main_pager);
        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setTabIndicatorFullWidth(false);
        // Only the title colour changes on selection; reselecting a tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabSelectedColor(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabUnselectedColor(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        pagerAdapter = new MainPagerAdapter(this);
        pager.setAdapter(pagerAdapter);

        // The mediator calls configureTab once for each tab it creates, and attach requires the
        // adapter set just above, since TabLayoutMediator refuses to attach to a ViewPager2
        // without one.
        tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> {
            configureTab(tab, position);
        });

        // 绑定 TabLayoutMediator
        tabLayoutMediator.attach();

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Rebinds the newly selected page so its content is refreshed each time it comes
                // into view.
                pagerAdapter.notifyItemChanged(position);
                // Positions 0, 1 and 2 each log their own analytics event; any other position logs
                // nothing.
                if (position == 0) {
                    Analytics.logEvent("Contact", "contact_cysano_show_view");
                } else if (position == 1) {
                    Analytics.logEvent("Contact", "contact_private_show_view");
                } else if (position == 2) {
                    Analytics.logEvent("Contact", "contact_circle_show_view");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // The screen opens on position 1, not on the first tab.
        pager.setCurrentItem(1);
        searchLayout = view.findViewById(R.id.contact_search_layout);
        searchLayout.setOnClickListener(this);
        emptyLayout = view.findViewById(R.id.my_account_layout);
        contentLayout = view.findViewById(R.id.my_contact_layout);
        superPasswordButton = (Button) view.findViewById(R.id.resetSuperPasswordButton);
        superPasswordButton.setOnClickListener(this);
        reactivateButton = view.findViewById(R.id.reactivateButton);
        reactivateButton.setOnClickListener(this);
    }

    /**
     * Inflates a fresh badge-capable tab view for each position, but only position 0 has its badge
     * visibility set from the contact count; the other tabs keep whatever the layout declares.
     */
    public final void configureTab(TabLayout.Tab tab, int position) {

        View customView = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_badge, tabLayout, false);
        TextView title = customView.findViewById(R.id.tab_name);
        if (0 == position) {
            title.setText(getText(R.string.Contact));
            setBadgeVisibility(customView);
        } else if (1 == position) {
            title.setText(getText(R.string.private_contracts));
        } else if (2 == position) {
            title.setText(getText(R.string.public_circle));
        }
        tab.setCustomView(customView);
    }

    /**
     * Relies on the custom view installed by configureTab; a tab without one would fail on
     * getCustomView().findViewById.
     */
    public final void setTabSelectedColor(TabLayout.Tab tab) {
        TextView title = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
        title.setTextColor(getResources().getColor(R.color.tab_select_color));
    }

    public final void setTabUnselectedColor(TabLayout.Tab tab) {
        TextView title = (TextView) tab.getCustomView().findViewById(R.id.tab_name);
        title.setTextColor(getResources().getColor(R.color.tab_un_select_color));
    }

    //背景红点角标
    public final void updateUnreadBadge() {
        // tabLayout is null before initViews, so a refresh arriving that early is skipped rather
        // than crashing.
        if (tabLayout != null) {
            int unreadCount = AppSession.getInstance().getContactCount();
            // Example: a contact count of 3 shows the badge on tab 0, while 0 or a negative count
            // hides it with GONE so it takes no space.
            if (unreadCount > 0) {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if (tab != null) {
                    View customView = tab.getCustomView();
                    View badgeView = customView.findViewById(R.id.badge_view);
                    badgeView.setVisibility(View.VISIBLE);
                }
            } else {
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                if (tab != null) {
                    View customView = tab.getCustomView();
                    View badgeView = customView.findViewById(R.id.badge_view);
                    badgeView.setVisibility(View.GONE);
                }
            }
        }
    }

    //初始化显示红点
    public final void setBadgeVisibility(View customView) {
        // Applies the same count rule as updateUnreadBadge, but at the moment the tab view is
        // inflated; later changes reach the badge through the broadcast path.
        int unreadCount = AppSession.getInstance().getContactCount();
        if (unreadCount > 0) {
            //显示红点
            View badgeView = customView.findViewById(R.id.badge_view);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            View badgeView = customView.findViewById(R.id.badge_view);
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides both the empty layout and the search bar together, so the search entry is unavailable
     * while the content layout is showing.
     */
    public final void showContentLayout() {
        emptyLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: views first, then the receiver whose callbacks use those views.
        initViews();
        initData();
        registerStatusReceiver();
    }

    private void initData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is forwarded, and only to the adapter's second fragment; every other
        // result stops here.
        if (pagerAdapter != null) {
            if (requestCode == 0) {
                Fragment fragment = pagerAdapter.getSecondFragment();
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which the catch absorbs.
        try {
            getActivity().unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the profile's stored deactivation flag on every resume, so the content layout
        // comes back even if the broadcast was missed.
        if (AppSession.getInstance().myProfile != null && AppSession.getInstance().myProfile.readHasDeactivate(getActivity())) {
            showContentLayout();
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any view id is checked.
        if (ClickGuard.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.contact_search_layout) {
            Intent intent = new Intent(getActivity(), SearchContactFriendActivity.class);
            startActivity(intent);
        } else if (id == R.id.reactivateButton) {
            openLoginActivity(userId);
        } else if (id == R.id.resetSuperPasswordButton) {
            // Without storage permission, the tap only requests the permission; the user has to
            // tap again after granting it. With permission, auto sync is turned off and the busy
            // flag set before the reset screen starts.
            if (FileUtils.hasStoragePermission(getActivity())) {
                AppSession.getInstance().isAutoSync = false;
                Intent intent = new Intent(getActivity(), ReSetSuperPasswordFirstActivity.class);
                AppSession.getInstance().isBusy = true;
                startActivity(intent);
            } else {
                FileUtils.requestStoragePermission(getActivity());
            }
        }
    }

    private void openLoginActivity(long userId) {
        // An empty bound email leads to FirstLoginAlertActivity; otherwise FirstLoginActivity
        // opens with the "ReActive" extra set to true.
        String bindedEmail = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, getActivity());
        if (StringHelper.isEmpty(bindedEmail)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), FirstLoginAlertActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), FirstLoginActivity.class);
            intent.putExtra("ReActive", true);
            startActivity(intent);
        }
    }
}
