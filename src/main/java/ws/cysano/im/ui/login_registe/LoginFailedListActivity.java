/*
 * Lists failed login records and lets the user clear them or look at their details. Each onStart
 * reloads the records from FailedLoginDao into a new adapter. Clear-all asks through dialog id 1,
 * clears the DAO, then deletes the cached photo files on a worker thread; cleanupHandler then
 * empties the adapter on the main thread. Tapping a row that has a location goes through the
 * notification check and the location permission before GoogleMapV2Activity opens, and tapping a
 * row's photo opens ChatSinglePhotoActivity.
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

import adapters.LoginFailedAdapter;

import app.db2.FailedLoginDao;
import app.dialog2.MessageDialog;
import app.ui2.UpdateInfo;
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

/**
 * Lists the recorded failed logins; entries that carry a location can be shown on a map.
 */

public class LoginFailedListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Replaced by loadList on every onStart. The adapter, the row click listener and
     * deleteCachedPhotos all read this same list.
     */
    public ArrayList<UpdateInfo> failedItems;

    public KexinApp app;
    public ListView listView;
    public LoginFailedAdapter adapter;
    public TextView emptyView;
    /**
     * SIM country code read in onCreate. "CN" turns the map feature off in both isMapAllowed and
     * checkLocationPermissionAndOpenMap.
     */
    public String countryCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.loginRecordList);

        countryCode = PhoneSmsUtil.getSimCountry(this).domainName;

        app = (KexinApp) getApplication();
        initViews();

        setTitleText(getString(Strings.loginFailedTitle));

        // Shown by default here; loadList hides it again when there are no records.
        findViewById(ViewIds.clearAllButton).setVisibility(View.VISIBLE);
    }

    private void initViews() {
        listView = (ListView) findViewById(ViewIds.loginList);
        findViewById(ViewIds.clearAllButton).setOnClickListener(this);
        findViewById(ViewIds.backButton).setOnClickListener(this);
        listView.setOnItemClickListener(itemClickListener);
        emptyView = (TextView) findViewById(ViewIds.emptyText);
    }

    private void loadList() {
        failedItems = FailedLoginDao.getAll(this);
        adapter = new LoginFailedAdapter(failedItems, this, this, countryCode, app);
        listView.setAdapter(adapter);
        // An empty list hides clear-all and shows the empty text. Nothing in loadList makes the
        // button visible again; only onCreate shows it.
        if (failedItems.size() == 0) {
            findViewById(ViewIds.clearAllButton).setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading in onStart means the list is read again each time the user returns from the
        // photo or map screen.
        loadList();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.backButton) {
            this.finish();
            return;
        } else if (viewId == ViewIds.clearAllButton) {
            // delete all items
            if (failedItems != null && failedItems.size() > 0) {
                // Dialog id 1 is built in onCreateDialog. When the list is empty, the button does
                // nothing.
                showDialog(1);
            }
        } else if (viewId == ViewIds.imageview_vault) { // the row's photo, which the adapter wires
            // The tag is cast to String and used as the image path that the photo viewer opens.
            String imgPath = (String) view.getTag();
            Intent intent = new Intent(this, ChatSinglePhotoActivity.class);
            intent.putExtra("srcFile", imgPath);
            intent.putExtra("fromActivity", "loginActivity");
            startActivity(intent);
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
                        // Photos are deleted and the views switched only when clearAll reports
                        // success. On failure the list stays as it is.
                        boolean result = FailedLoginDao.clearAll(LoginFailedListActivity.this);
                        if (result) {
                            deleteCachedPhotos();

                            findViewById(ViewIds.clearAllButton).setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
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

    public final void deleteCachedPhotos() {
        // File deletion runs off the main thread. The adapter is emptied later through
        // cleanupHandler, because only the thread that created the handler may touch the views.
        new Thread() {
            @Override
            public void run() {
                if (failedItems != null && failedItems.size() > 0) {
                    for (UpdateInfo item : failedItems) {
                        if (item != null && !StringHelper.isEmpty(item.url)) {
                            File f = new File(item.url);
                            // Only existing regular files are deleted; empty paths and missing
                            // files are skipped.
                            if (f != null && f.exists() && f.isFile()) f.delete();
                        }
                    }
                    // Sent only when there were items, so an empty list never reaches
                    // adapter.clear().
                    cleanupHandler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /**
     * Created as a field initialiser, so it binds to the main looper, and message 0 clears the
     * adapter there.
     */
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

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final UpdateInfo item = (UpdateInfo) failedItems.get(position);

            // The && binds first: a location of exactly (0,0) counts as no location, and either
            // that or a disallowed map ends the tap.
            if (item.location.x == 0 && item.location.y == 0
                    || !isMapAllowed()) {
                return;
            }
            // The notification check, with request code 1, comes before the location permission. A
            // denial here ends the tap silently.
            DialogUtils.checkNotificationPermission(LoginFailedListActivity.this, new PermissionCallback() {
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

    public final void checkLocationPermissionAndOpenMap(UpdateInfo item) {
        String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

        // A true return opens the map at once. Otherwise the request is still pending, and
        // onGranted calls this method again to check the permission once more.
        if (PermissionManager.getInstance().requestPermissions(
                "LoginFailList",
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

            // Even with permission, the map opens only when isMapAvailable holds and the country
            // is not "CN".
            if (FileUtils.isMapAvailable(this) && !"CN".equals(countryCode)) {
                // The coordinates are passed as "x,y" text; for example, x 31.2 and y 121.5 give
                // "31.2,121.5".
                String coordinate = item.location.x + "," + item.location.y;
                Intent intent = new Intent(this, GoogleMapV2Activity.class);
                intent.putExtra("from", coordinate);
                intent.putExtra("fromActivity", "setting");
                startActivity(intent);
            }
        }
    }

    /**
     * With a CN SIM country this always returns false, as checkLocationPermissionAndOpenMap opens
     * no map for it; elsewhere it requires hasMaps on the app.
     */
    public final boolean isMapAllowed() {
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
