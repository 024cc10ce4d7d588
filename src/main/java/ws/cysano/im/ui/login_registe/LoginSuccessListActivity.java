/*
 * Lists the successful logins recorded for the current user and lets the user clear them or open
 * their details. The user id is read from AppSession in onCreate, and each onStart queries
 * SuccessLoginDao with it into a new adapter. Clear-all deletes that user's records, starts file
 * deletion on a worker thread, then queries again and refreshes the adapter directly. Row taps
 * follow the same path as in the failed-login list: they check for a location and whether the map
 * is allowed, then run the notification check and the location permission before
 * GoogleMapV2Activity opens.
 */
package ws.cysano.im.ui.login_registe;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import adapters.LoginSuccessAdapter;

import app.core2.AppSession;
import app.db2.SuccessLoginDao;
import app.dialog2.MessageDialog;
import app.ui2.UsageStats;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import resources.Layouts;
import resources.Strings;
import resources.ViewIds;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.view.BaseActivity;

public class LoginSuccessListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the current user id captured in onCreate. loadList uses it to filter records; the
     * clear dialog reads the id again at click time.
     */
    public int accountType;
    public String countryCode = "";
    public ArrayList<UsageStats> items;
    public ListView listView;
    public LoginSuccessAdapter adapter;
    public KexinApp app;
    public TextView emptyView;

    public Handler cleanupHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    adapter.clear();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.loginRecordList);

        accountType = AppSession.getOrCreateInstance(this).getCurrentUserId();

        countryCode = PhoneSmsUtil.getSimCountry(this).domainName;

        app = (KexinApp) getApplication();
        initViews();

        setTitleText(getString(Strings.loginSuccessTitle));

        findViewById(ViewIds.clearAllButton).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        listView = (ListView) findViewById(ViewIds.loginList);
        findViewById(ViewIds.clearAllButton).setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
        emptyView = (TextView) findViewById(ViewIds.emptyText);
    }

    @Override
    public void onStart() {
        super.onStart();
        loadList();
    }

    public void loadList() {
        // The query passes null as its third argument.
        items = SuccessLoginDao.query(this, accountType, null);
        adapter = new LoginSuccessAdapter(items, this, this, countryCode, app);
        listView.setAdapter(adapter);
        if (items.size() == 0) {
            findViewById(ViewIds.clearAllButton).setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            // The button is made visible again when records exist, because a clear may have hidden
            // it and onStart reloads the list afterwards.
            findViewById(ViewIds.clearAllButton).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.backButton) {
            this.finish();
            return;
        } else if (viewId == ViewIds.clearAllButton) {
            //delete all items
            if (items != null && items.size() > 0) {
                showDialog(1);
            }
        } else if (viewId == ViewIds.success_thumbnail_imageview) { // the row's photo, which the adapter wires
            // The tag set by the adapter is cast to String and opened as an image path.
            String imgPath = (String) view.getTag();
            Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
            intent.putExtra("srcFile", imgPath);
            intent.putExtra("fromActivity", "loginActivity");
            startActivity(intent);
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final UsageStats item = (UsageStats) items.get(position);

            // A location of (0,0) means no location; either that or a disallowed map ends the tap
            // before any permission prompt.
            if (item.geoLocation.getX() == 0 && item.geoLocation.getY() == 0
                    || !isMapAllowed()) {
                return;
            }
            // Request code 1 is passed to the notification check. Only its onGranted leads on to
            // the location step.
            DialogUtils.checkNotificationPermission(LoginSuccessListActivity.this, new PermissionCallback() {
                @Override
                public void onGranted() {
                    checkLocationPermissionAndOpenMap(item);
                }

                @Override
                public void onDenied() {

                }
            }, 1);
        }
    };

    public final void checkLocationPermissionAndOpenMap(UsageStats item) {
        String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        // A true return opens the map straight away. Otherwise onGranted calls this method again,
        // which checks the permission once more.
        if (PermissionManager.getInstance().requestPermissions(
                "LoginSuccessList",
                "location",
                true,
                locationPermissions,
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        checkLocationPermissionAndOpenMap(item);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean permanentlyDenied) {
                    }
                },
                this)) {

            // This local variable hides the field and reads the SIM country again, so the map
            // decision uses the current SIM country, not the one read in onCreate.
            String countryCode = PhoneSmsUtil.getSimCountry(this).domainName;

            // Example: with the map available and a "DE" country code, the map opens at "x,y";
            // with "CN", nothing opens.
            if (FileUtils.isMapAvailable(this) && !"CN".equals(countryCode)) {
                String coordinate = item.geoLocation.getX() + "," + item.geoLocation.getY();
                Intent intent = new Intent(this, GoogleMapV2Activity.class);
                intent.putExtra("from", coordinate);
                intent.putExtra("fromActivity", "setting");
                startActivity(intent);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 1: {
                MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(Strings.dialogTitle);
                messageDialog.showMessage(Strings.clearRecordsMessage);
                messageDialog.setCancelButton(Strings.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user id is read again at click time, so the delete and the new query
                        // both use the current session user.
                        int userId = AppSession.getInstance().getCurrentUserId();
                        boolean result = SuccessLoginDao.deleteByAuthority(userId, LoginSuccessListActivity.this);
                        if (result) {
                            // Called before items is replaced at 737, so the worker thread gets
                            // the records that were just cleared.
                            deleteCachedPhotos();

                            findViewById(ViewIds.clearAllButton).setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        // The query runs again whether or not the delete succeeded, so the adapter
                        // shows whatever the DAO still holds.
                        items = SuccessLoginDao.query(LoginSuccessListActivity.this, userId, null);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                });
                messageDialog.setConfirmButton(Strings.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // do nothing
                    }
                });
                messageDialog.show();
                break;
            }
        }
        return dialog;
    }

    private void deleteCachedPhotos() {
        // The local copy pins the list as it was at call time; the requery in the dialog replaces
        // the field without changing what the thread deletes.
        final ArrayList<UsageStats> items = this.items;
        new Thread() {
            @Override
            public void run() {
                AppSession.getInstance().getCallManager();
                if (items != null && items.size() > 0)
                    for (UsageStats item : items) {
                        // A file is deleted only when the field is non-empty and names an existing
                        // regular file; other values are skipped without error.
                        if (item != null && !StringHelper.isEmpty(item.userName)) {
                            File f = new File(item.userName);
                            if (f != null && f.exists() && f.isFile()) f.delete();
                        }
                    }
            }
        }.start();
    }

    /**
     * With a CN SIM country this always returns false, as the row's tap opens no map for it;
     * elsewhere it requires hasMaps on the app.
     */
    private boolean isMapAllowed() {
        boolean allowed = false;

        if ("CN".equals(countryCode)) {
            allowed = false;
        } else {
            if (app.hasMaps) {
                allowed = true;
            }
        }

        return allowed;
    }
}
