/*
 * Shows every installed app the user could lock, with a check on those already in the current
 * user's locked list, and opens a lock settings screen for the package of a tapped row. onCreate
 * binds the list view, gets the lock store and fills appItems through loadInstalledApps. onResume
 * rebuilds appItems and sets a fresh adapter each time. Each row is a map, and its
 * "ItempackageName" value is what onItemClick hands to the settings screen.
 */
package ws.cysano.im.ui.applockmanager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.applock.AppLockManager;
import app.core2.AppSession;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import adapters.ItemListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * Lists installed apps, those locked for the current user checked. Tapping a row opens the lock
 * settings for that package.
 */
public class AppLockedManagerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public StretchListView listView;

    /**
     * Backing list shared with the adapter: one map per row, in display order, so a row position
     * indexes it directly.
     */
    public ArrayList<Map<String, Object>> appItems;
    public AppLockManager lockedPackageStore;
    public ItemListAdapter appListAdapter;

    /**
     * With CLEAR_TOP, if AppLockSettingActivity is already in the task, the activities above it
     * are closed instead of a second copy being stacked on top.
     */
    private void openAppLockSetting(String packageName) {
        Intent intent = new Intent();
        intent.setClass(this, AppLockSettingActivity.class);
        intent.putExtra("packageName", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    private void closeActivity() {
        this.finish();
    }

    private void setupAdapter() {
        appItems = new ArrayList<Map<String, Object>>();

        // lockedPackageStore must be set before loadInstalledApps, which reads the locked list
        // from it.
        lockedPackageStore = AppLockManager.getInstance(this);
        loadInstalledApps();
        appListAdapter = new ItemListAdapter(this, appItems);
        listView.setAdapter(appListAdapter);
        listView.setDivider(getResources().getDrawable(ResourceIds.divide_height));
    }

    private void setupListeners() {
        listView.setOnItemClickListener(this);
    }



    private void findViews() {
        listView = (StretchListView) this.findViewById(ResourceIds2.applock_listview);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == ResourceIds2.applock_back_btn) {
            closeActivity();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(() -> closeActivity());
        setContentView(ResourceIdsGroupG.applock_manager_layout);
        findViews();
        setupAdapter();
        setupListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
        // The position maps straight onto appItems, which holds as long as the adapter shows
        // appItems in the same order.
        Map<String, Object> map = appItems.get(position);
        String packageName = (String)map.get("ItempackageName");
        openAppLockSetting(packageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so a lock set or cleared on the settings screen shows when the
        // user comes back.
        loadInstalledApps();
        appListAdapter = new ItemListAdapter(this, appItems);
        listView.setAdapter(appListAdapter);
    }

    /**
     * Rebuilds appItems from scratch. It skips this app itself and root-manager packages, and marks
     * the packages in the current user's locked list.
     */
    public void loadInstalledApps() {
        // Clearing first keeps repeated calls from duplicating rows.
        appItems.clear();
        String myPackage = getPackageName();

        int userId = AppSession.getInstance().getCurrentUserId();

        // May be null, and a null list counts as nothing locked.
        ArrayList<String> list = lockedPackageStore.getAppsByLevel(userId);
        int rootState = AppLockManager.getRootState(this);
        PackageManager pm = getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            Map<String, Object> map = new HashMap<String, Object>();
            String packageName = packageInfo.applicationInfo.packageName;
            if (packageName.equals(myPackage))
                continue;

            if (AppLockManager.isRootManagerPackage(packageName)) {
                continue;
            }

            boolean locked = (list != null) ? list.contains(packageName) : false;
            boolean set_disable = false;

            // Only consulted when the root state is 1; a disabled app then stays listed even
            // without a launcher activity.
            if (rootState == 1 && pm.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                set_disable = true;
            }

            PackageInfo pkgInfo;
            try {
                // A package that can't be looked up, or whose launcher query throws, is left out
                // through the catch below.
                pkgInfo = pm.getPackageInfo(packageName, 0);

                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(pkgInfo.packageName);
                List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

                // skip apps without a launcher activity unless they are locked or disabled
                if (apps == null || apps.size() == 0) {
                    // Example: a package with no launcher activity under root state 0 is skipped
                    // while unlocked, but once it is in the locked list it is listed with
                    // Itemcheck true.
                    if (!locked && !set_disable) continue;
                }
            } catch (Exception e2) {
                continue;
            }

            try {
                // If loading the icon throws, the row simply has no "Itemlogo" entry.
                map.put("Itemlogo", packageInfo.applicationInfo.loadIcon(pm));
            } catch (Exception ex) {
            }
            map.put("Itemname", packageInfo.applicationInfo.loadLabel(pm));
            map.put("ItempackageName", packageName);

            // Every launchable app is listed, so that one can be picked; "Itemcheck" marks the locked.
            map.put("Itemcheck", locked);
            appItems.add(map);
        }
    }
}
