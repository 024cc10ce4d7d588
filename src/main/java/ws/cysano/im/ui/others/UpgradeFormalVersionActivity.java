/*
 * Runs the upgrade check and install flow for this app. Tapping the upgrade button starts
 * checkUpgrade on a worker thread. That thread fetches an update URL, then a JSON manifest, picks
 * the entry for the installed build's channel, and posts a result code to updateHandler. The
 * handler shows an error, installs an APK that is already downloaded, or offers a choice between
 * the market page and a direct DownloadManager download. The download id and name are saved in
 * preferences so downloadReceiver can match the completion broadcast and install the file.
 * filePath, fileName and downLoadUrl are filled by the handler and read later by itemClickListener
 * when the user picks an option.
 */
package ws.cysano.im.ui.others;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.analytics.Analytics2;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.dialog2.MessageDialog;
import app.more.DownloadUtil;
import app.resources.ArrayIds;
import resources.LayoutIds;
import app.resources.ResourceIds3;
import resources.ViewIds;
import app.util.ClickGuard;
import app.util.FileUtils2;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class UpgradeFormalVersionActivity extends BasePrivateActivity implements
		View.OnClickListener {
    /**
     * Set from the SHOW_SELECT_INSTALL message and read by itemClickListener; all three must be
     * non-empty for the direct-download option to start anything.
     */
    public String filePath = "";
    public String fileName = "";
    public String downLoadUrl = "";
	public Button upgradeButton;
	public LoadingDialog progressDialog;
	public Jucore jucore;
    public AppSession configManager;

	/**
	 * Codes posted by the worker thread to updateHandler; three of them are also passed to
	 * showErrorDialog to choose its message.
	 */
	private static final int SHOW_ERROR_DIALOG = 101;
	private static final int SHOW_SELECT_INSTALL = 102;
	private static final int SHOW_IN_DOWN = 103;
	private static final int SHOW_IS_DOWN = 104;
	private static final int SHOW_CHECK_EXCEPTION = 105;
    /**
     * Registered in onCreate for every download-complete broadcast and unregistered in onDestroy,
     * so it only acts while this activity exists.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Only the download whose id itemClickListener stored is handled; completions of
                // other downloads, or a broadcast without the extra (read as 0), are ignored.
                if (downId == AppPreferences.getLong2(
                        "upgrade_formal_version_download_id",
                        UpgradeFormalVersionActivity.this)) {
                    // The broadcast is also sent for failed downloads, so the status is checked
                    // before installing.
                    int status = queryDownloadStatus(downId);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // The name comes from preferences, where itemClickListener stored it
                        // together with the id.
                        String fileName = AppPreferences.getString2(
                                "upgrade_formal_version_download_name",
                                UpgradeFormalVersionActivity.this);
                        installApk(fileName);
                    }
                }
            }
        }

    };
	/**
	 * The no-argument Handler binds to the looper of the thread that builds it, here the main
	 * thread, so the worker's messages run on the UI thread. Every message first dismisses the
	 * progress dialog and resets the click guard, so the button works again after any result.
	 */
	public Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			ClickGuard.reset();
			switch (msg.what) {
			case SHOW_ERROR_DIALOG:
				showErrorDialog(SHOW_ERROR_DIALOG);
				break;
			case SHOW_SELECT_INSTALL:
			 	// Kept in fields because the choice dialog's listener runs later, after the user
			 	// taps an option.
			 	filePath = msg.getData().getString("filePath");
				fileName = msg.getData().getString("fileName");
				downLoadUrl = msg.getData().getString("downLoadUrl");
				// Removes files in the download directory whose names start with the download
				// prefix before offering the choice.
				String normalDir = DownloadUtil.getDownloadDir();
				File fileDir = new File(normalDir);
				for (File file : fileDir.listFiles()) {
					if (file.getName()
							.startsWith(DownloadUtil.getFilePrefix())) {
						file.delete();
					}
				}
				// Item order matters: itemClickListener treats index 0 as opening the market and
				// index 1 as a direct download.
				String rfInChineseInstaller[] = getResources().getStringArray(
						ArrayIds.upgradeOptions);
				AlertDialog.Builder builderDate = new AlertDialog.Builder(
						UpgradeFormalVersionActivity.this)
						.setTitle(ResourceIds3.selectUpgradeTitle)
						.setItems(rfInChineseInstaller, itemClickListener);
				builderDate.show();
				break;
			case SHOW_IN_DOWN:
				showErrorDialog(SHOW_IN_DOWN);
				break;
			case SHOW_IS_DOWN:
				// This message carries only the base name; installApk rebuilds the full path from
				// it.
				String fileN = msg.getData().getString("fileName");
				installApk(fileN);
				break;
			case SHOW_CHECK_EXCEPTION:
				showErrorDialog(SHOW_CHECK_EXCEPTION);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Index 0 opens the market page, index 1 enqueues a DownloadManager download, and any other
	 * index does nothing.
	 */
	public DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				openMarket();
				break;
			case 1:
				if (!StringHelper.isEmpty(filePath)
						&& (!StringHelper.isEmpty(fileName))
						&& !StringHelper.isEmpty(downLoadUrl)) {
                    try {
                        // The id and name are stored so downloadReceiver can recognise the
                        // completion and a later checkUpgrade can see that a download is pending,
                        // running or finished.
                        long downLoadId = DownloadUtil.enqueueDownload(UpgradeFormalVersionActivity.this, downLoadUrl, fileName);
                        AppPreferences.putLong2("upgrade_formal_version_download_id", downLoadId,
                                UpgradeFormalVersionActivity.this);
                        AppPreferences.putString2("upgrade_formal_version_download_name", fileName, UpgradeFormalVersionActivity.this);
                    } catch (Exception e) {
                        // Only an IllegalArgumentException, detected from the exception text,
                        // shows the download-failed dialog; other failures are only logged.
                        if(e.toString().contains("java.lang.IllegalArgumentException"))
                            showDownloadFailedDialog();

                        Logger.debug("UpgradeFormalVersionActivity","download formal exception:" + e.toString());
                    }
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The isFinishing check avoids touching the dialog while the activity is closing.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing() && !isFinishing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Needs the layout to be set already; onCreate calls it right after setContentView.
	 */
	private void initViews() {
		upgradeButton = (Button) findViewById(ViewIds.upgradeButton);
		upgradeButton.setOnClickListener(this);
		findViewById(ViewIds.backButton).setOnClickListener(this);
		progressDialog = new LoadingDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
	}

	private void showProgressDialog() {
		if (progressDialog != null) {
			if (!progressDialog.isShowing() && !isFinishing()) {
				progressDialog.show();
			}
		}
	}

	private void initFields() {
		configManager = AppSession.getOrCreateInstance(this);
	}

    /**
     * Registers downloadReceiver for download-complete broadcasts, whatever the method name
     * suggests.
     */
    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        PhoneUtils.registerExportedReceiver(this, downloadReceiver, intentFilter);
    }

    public Intent getMarketIntent(Context context) {
        String packageName = "ws.cysano.im";
        Uri uri = Uri.parse("market://details?id=" + packageName);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Each call starts a new thread and returns at once; every result reaches the UI only as a
	 * message to updateHandler.
	 */
	public final void checkUpgrade() {

		Thread updaterThread = new Thread() {
			@Override
			public void run() {
				try {
					// The first response is itself a URL, which is fetched next to get the
					// manifest JSON.
					String str = FileUtils2.fetchUrlContent(DownloadUtil
							.getNormalUpdateUrl());
					if (StringHelper.isEmpty(str)) {
						Message msg = updateHandler.obtainMessage();
						msg.what = SHOW_ERROR_DIALOG;
						updateHandler.sendMessage(msg);
					} else {
						String strUpdateJson = FileUtils2
								.fetchUrlContent(str);
						// The manifest must contain "cysaNo", the key of the array read below;
						// otherwise the check is reported as failed.
						if (StringHelper.isEmpty(strUpdateJson)
								|| !strUpdateJson.contains("cysaNo")) {
							Message msg = updateHandler.obtainMessage();
							msg.what = SHOW_ERROR_DIALOG;
							updateHandler.sendMessage(msg);
						} else {
                            // The installed build's channel selects which manifest entry applies.
                            String channel = FileUtils2.getChannel(AppSession
                                    .getInstance().getContext());

                            JSONObject jsonAll = (JSONObject) new JSONTokener(strUpdateJson).nextValue();
                            JSONArray jsonObjs = jsonAll.getJSONArray("cysaNo");

                            String normalDir = DownloadUtil.getDownloadDir();
                            File fileDir = new File(normalDir);
                            if (!fileDir.exists()) {
                                fileDir.mkdirs();
                            }
                            // The first entry whose channel matches is handled and the thread
                            // returns. If none match, an error is posted when the index reaches
                            // the last entry. With an empty array the loop posts nothing.
                            for (int i = 0; i < jsonObjs.length(); i++) {
                                JSONObject obj = (JSONObject) jsonObjs.get(i);
                                String ch = obj.optString("channel");
                                if (channel.equals(ch)) {
                                    Logger.debug("UpgradeFormalVersionActivity",
                                            " update formal channel  : " + ch);
                                    String version = obj.optString("version");
                                    String filePre = obj.optString("name");
                                    long fileSize = obj.optLong("size");
                                    String dlPre = obj.optString("url");

                                    // For example, name "app", version "2.1" and size 1048576 give
                                    // "app_2.1_1048576". The path joins the directory string
                                    // directly with that name plus ".apk".
                                    String fileName = filePre + "_" + version + "_"
                                            + String.valueOf(fileSize);

                                    String normalFilePath = normalDir
                                            + fileName + ".apk";
                                    File apkFile = new File(normalFilePath);
                                    // When the APK file exists and the stored download is pending,
                                    // running or successful, the user is told or the install
                                    // starts instead of being offered a new download. A paused or
                                    // failed status falls through to the space check.
                                    if (apkFile.exists()) {
                                        Logger.debug("UpgradeFormalVersionActivity", " update self apkFile.exists");
                                        long localDownId = AppPreferences.getLong2("upgrade_formal_version_download_id", UpgradeFormalVersionActivity.this);
                                        // An id of 0 or less counts as no recorded download.
                                        if (localDownId > 0) {
                                            int status = queryDownloadStatus(localDownId);
                                            if (status == DownloadManager.STATUS_PENDING ||
                                                    status == DownloadManager.STATUS_RUNNING ||
                                                    status == DownloadManager.STATUS_SUCCESSFUL) {
                                                Logger.debug("UpgradeFormalVersionActivity", " update self localDownId status" + status);
                                                Message msg = updateHandler.obtainMessage();
                                                String apkName = fileName;
                                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                                    msg.what = SHOW_IS_DOWN;
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("fileName", apkName);
                                                    msg.setData(bundle);
                                                } else {
                                                    msg.what = SHOW_IN_DOWN;
                                                }
                                                updateHandler.sendMessage(msg);
                                                return;
                                            }
                                        }
                                        // at least 30 MB of free space is required
                                        if (FileUtils2.getAvailableStorage(AppSession.getInstance().getContext()) > 31457280L) {
                                            Message msg = updateHandler.obtainMessage();
                                            msg.what = SHOW_SELECT_INSTALL;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("filePath", normalFilePath);
                                            bundle.putString("fileName", fileName);
                                            bundle.putString("downLoadUrl", dlPre);
                                            msg.setData(bundle);
                                            updateHandler.sendMessage(msg);
                                        }
                                    } else {
                                        // at least 30 MB of free space is required
                                        if (FileUtils2.getAvailableStorage(AppSession.getInstance().getContext()) > 31457280L) {
                                            Message msg = updateHandler.obtainMessage();
                                            msg.what = SHOW_SELECT_INSTALL;
                                            Bundle bundle = new Bundle();
                                            bundle.putString("filePath", normalFilePath);
                                            bundle.putString("fileName", fileName);
                                            bundle.putString("downLoadUrl", dlPre);
                                            msg.setData(bundle);
                                            updateHandler.sendMessage(msg);
                                        }
                                    }
                                    // Returning here stops the loop after the first matching
                                    // channel, whatever branch ran.
                                    return;
                                }
                                if (i == jsonObjs.length() - 1) {
                                    Message msg = updateHandler.obtainMessage();
                                    msg.what = SHOW_ERROR_DIALOG;
                                    updateHandler.sendMessage(msg);
                                }
                            }
                        }
					}
				} catch (Exception e) {
					Logger.debug("UpgradeFormalVersionActivity", "exception:" + e.toString());
					Message msg = updateHandler.obtainMessage();
					msg.what = SHOW_CHECK_EXCEPTION;
					updateHandler.sendMessage(msg);

				}
			}

		};
		updaterThread.start();
	}

    /**
     * Opened from the download-failed dialog so the user can reach the system app list.
     */
    public final void openAppSettings() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        // 打开系统的应用程序管理页面
        intent.setClassName("com.android.settings",
                "com.android.settings.ManageApplications");
        startActivity(intent);
    }
	/**
	 * Takes the base name without ".apk" and looks in the download directory. If the file is
	 * missing, nothing happens; otherwise the install is started and FileUtils2.finishInstall
	 * runs.
	 */
	public final void installApk(String installFileName) {
		String normalDir = DownloadUtil.getDownloadDir();
		File fileDir = new File(normalDir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		String filePath = normalDir + installFileName + ".apk";
		File file = new File(filePath);
		if (file.exists()) {
			DownloadUtil.installApk(this, filePath);
            FileUtils2.finishInstall(this);
		}
	}

	/**
	 * Returns true when no activity can handle the intent; openMarket uses it so startActivity is
	 * never called with an intent that nothing resolves.
	 */
	public boolean isNotResolvable(Context context, Intent intent) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> result = pm
				.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		return ((result == null) || (result.size() <= 0));
	}

    /**
     * Reports the DownloadManager status for the id. An unknown id gives an empty cursor, so
     * STATUS_FAILED is returned; any value outside the four listed states is also mapped to
     * STATUS_FAILED.
     */
    public final int queryDownloadStatus(long downId) {
        int status = DownloadManager.STATUS_FAILED; // default is failed

        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downId);
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
            // any unknown status counts as failed
            if (status != DownloadManager.STATUS_PENDING
                    && status != DownloadManager.STATUS_RUNNING
                    && status != DownloadManager.STATUS_PAUSED
                    && status != DownloadManager.STATUS_SUCCESSFUL) {
                status = DownloadManager.STATUS_FAILED;
            }
        }
        return status;
    }

    /**
     * Its extra button opens the system application settings.
     */
    public final void showDownloadFailedDialog() {
        MessageDialog messageDialog = new MessageDialog(
                UpgradeFormalVersionActivity.this);
        messageDialog.setTitle(ResourceIds3.downloadFailedTitle);
        messageDialog.showMessage(ResourceIds3.downloadFailedMessage);
        messageDialog.setExtraButton(ResourceIds3.no, new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
        messageDialog.show();
    }

	/**
	 * Codes other than the three handled ones get a dialog with only the title and button.
	 */
	public final void showErrorDialog(int num) {
		MessageDialog messageDialog = new MessageDialog(
				UpgradeFormalVersionActivity.this);
		messageDialog.setTitle(ResourceIds3.upgradeErrorTitle);
		switch (num) {
		case SHOW_ERROR_DIALOG:
			messageDialog.showMessage(ResourceIds3.upgradeCheckFailed);
			break;
		case SHOW_IN_DOWN:
			messageDialog.showMessage(ResourceIds3.upgradeInProgress);
			break;
		case SHOW_CHECK_EXCEPTION:
			messageDialog.showMessage(ResourceIds3.upgradeCheckError);
			break;
		default:
			break;
		}
		messageDialog.setExtraButton(ResourceIds3.no, null);
		messageDialog.show();
	}

	/**
	 * When no app handles the market intent, nothing happens.
	 */
	public final void openMarket() {
		Intent updateInMarketIntent = getMarketIntent(this);
		if (!isNotResolvable(this, updateInMarketIntent)) {
			startActivity(updateInMarketIntent);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// jucore is set in onCreate.
		jucore.unRegistInstCallback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
            // Wrapped in try because unregisterReceiver throws if the receiver was never
            // registered, as when onCreate returned early.
            unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Logger.debug("UpgradeFormalVersionActivity","unregist " + e.toString());
        }
	}

	@Override
	public void onClick(View v) {
		// Fast repeated taps are dropped; the guard is reset in updateHandler once a result
		// arrives.
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();
		if (id == ViewIds.upgradeButton) {
			Analytics2.logEvent(this, "download_upgrade_ga", "Vault Upgrade",
					"download_upgrade", null);
			// The progress dialog stays up until updateHandler dismisses it.
			showProgressDialog();
			checkUpgrade();
		} else if (id == ViewIds.backButton) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the app is not initialised, this returns before the layout, fields and receiver are
		// set up.
		if (!super.isAppInitialized()) {
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutIds.upgradeFormalVersionLayout);

		jucore = Jucore.getInstance();
		setTitleText(getString(ResourceIds3.upgradeTitle));
		initViews();
		initFields();
		// Registered last, after the views and fields that the receiver's install path depends on.
		registerConnectivityReceiver();
	}

}
