/*
 * Exports the current account's data so another app can import it. Pressing the migrate button
 * asks for storage permissions and shows a non-cancelable progress dialog. It then logs out and
 * wipes local account data on the main thread. After that, MigrateDataTask checks free space,
 * exports preferences and databases, and zips the migration folder in the background. When the zip
 * is non-empty, onPostExecute hands it to the cmn package through a FileProvider URI and kills
 * this process a second later; otherwise it only dismisses the dialog. initData raises the
 * AppState migrating flags, onDestroy lowers them, and hasLogout decides whether finish() reports
 * a result.
 */
package ws.cysano.im.ui.others;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.EventTracker;
import app.core.common.analytics.GaTracker;
import app.core.common.data.AppState;
import app.core.common.data.ExitHelper;
import app.core.common.data.ExitManager;
import app.db2.HiddenContactDao2;
import app.core.common.data.session.SessionManager;
import app.core.common.data.storage.StoragePaths;
import app.core.common.feature.album.AlbumCleaner;
import app.core.common.feature.migration.state.MigrationState;
import app.core.common.feature.transfer.stats.FolderStats;
import app.permission.PermissionManager.PermissionCallback;
import app.permission.PermissionManager.PermissionResult;
import app.core.common.prefs.Prefs;
import app.core.common.prefs.PrefsUtil;
import app.util.LoadingDialog;
import app.core.common.util.LogUtil;
import app.core.common.util.MigrateUtil;
import app.util.ZipUtil;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Export screen: on confirm it logs the user out, clears local data, exports and zips what
 * remains, hands the zip to the ws.cysano.cmn package, then kills this process.
 */
public class MigrateSecondStepActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Loaded in initData; logout reads the user id from it before clearing its login flags.
	 */
	public AppState settings;
	/**
	 * Fetched in initData and fetched again in logout just before disconnecting.
	 */
	public Jucore jucore;
	public Button migrateButton;
	/**
	 * Created in initData, so startMigration must not run before onCreate completes; it is
	 * dismissed only when the task yields no zip, since success ends the process.
	 */
	public LoadingDialog migrateDialog;
	/**
	 * Set to true just before logout in startMigration; once true, finish() attaches result code
	 * 65284 carrying it.
	 */
	public boolean hasLogout = false;

	//登出并清空资料
	private void logout() {
		// Runs on the main thread from startMigration before the export task starts, so the
		// account is wiped even if the later space check fails. The album and contacts are cleared
		// with settings.getUserId() while settings still holds that user.
		SessionManager.reset();
		LogUtil.log("MigrateSecondStepActivity", "logout");

		// 清除所有notification
		if (GenericService.notificationManager != null) {
			GenericService.notificationManager.cancelAll();
		}
		//清空加密相册
		AlbumCleaner.clear(settings.getUserId());

		//清空通讯录
		HiddenContactDao2.deleteContactsByAuthority(settings.getUserId(), this);

		// 断开连接
		jucore = Jucore.getInstance();
		FirebaseCrashlytics.getInstance().log("MigrateSecondStepActivity Disconnect");
		// Disconnect is called on the client that Jucore.getInstance() returns; the Crashlytics
		// log line before it records the step in crash reports.
		jucore.getClientInstance().Disconnect();

		//清除登陆记录
		settings.loginState = 0;
		// Every login-related flag is cleared, including the static AppState.online, and
		// currentUserId is then reset to 0 in preferences.
		settings.loggedIn = false;
		settings.autoLogin = false;
		AppState.online = false;
		settings.connected = false;
		settings.verified = false;
		settings.setActive(false);
		//清空当前登陆用户id
		Prefs.saveInt("currentUserId", 0, this);
	}

	@Override
	public void finish() {
		// A result is attached only after logout, so a caller sees hasLogout only when the account
		// was wiped; before that, only the title back button sets a result.
		if (hasLogout) {

			Intent intent = new Intent();
			intent.putExtra("hasLogout", hasLogout);
			setResult(65284, intent);
		}
		super.finish();
	}

	/**
	 * doInBackground returns the zip size from migrateData, which is 0 when space is short or when
	 * the zip is empty or missing.
	 */
	public class MigrateDataTask extends AsyncTask<Long, Integer, Long> {
		@Override
		public Long doInBackground(Long... params) {
			return migrateData();
		}

		@Override
		public void onPostExecute(Long zipSize) {
			// A positive size means a zip exists: it is shared and the process is killed after a
			// delay, so the dialog stays up. Zero only dismisses the dialog, and the user stays
			// here already logged out.
			if (zipSize > 0) {
				shareZipFile(zipSize);
				restartApp();
			} else {
				migrateDialog.dismiss();
			}
		}
	}

	public final boolean hasEnoughSpace() {
		// The requested space is 10 MB of headroom plus the current databases, files, preferences
		// and cmn folder, in KB. For 5,242,880 bytes of data that is 10240 + 5120 = 15360 KB.
		long deviceDataSize = MigrateUtil.getDbSize(MigrateSecondStepActivity.this)
				+ MigrateUtil.getFilesSize(MigrateSecondStepActivity.this)
				+ MigrateUtil.getSpSize(MigrateSecondStepActivity.this)
				+ FolderStats.getCmnFolderSize();
		LogUtil.log("DataMigrateTask", "sdCard need " + (10 * 1024 + (int) (deviceDataSize / 1024)) + " kb to migrate data. KexinDbSize:"
				+ MigrateUtil.getDbSize(MigrateSecondStepActivity.this) + " B,spSize:" + MigrateUtil.getSpSize(MigrateSecondStepActivity.this)
				+ " B,cmnFolder size" + FolderStats.getCmnFolderSize() + " B");

		// A checkSpace result of 3 is the only value treated as too little space; any other value
		// lets the export proceed.
		if (MigrateUtil.checkSpace((10 * 1024 + (int) (deviceDataSize / 1024)), (this)) == 3) {
			// 在后台线程中调用，Toast需在主线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MigrateSecondStepActivity.this, R.string.sdcard_in_your_device_runs_out_of_space, Toast.LENGTH_LONG).show();
				}
			});
			EventTracker.track("cme_to_cmn", "cme_import_no_space");
			return false;
		}
		return true;
	}

	/**
	 * Entered from the migrate button and again from the permission callback. When
	 * requestPermissions returns false the method stops, and onGranted re-enters it so the check
	 * repeats; denial does nothing. After the check it shows and locks the dialog, logs out and
	 * starts the task, in that order.
	 */
	public final void startMigration() {
		//excute migrate in thread

		if (!requestPermissions("MigrateSecondStepActivityClickMigrateBtn", "storage",
				true, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {

					@Override
					public void onGranted(PermissionResult permission) {
						startMigration();
					}

					@Override
					public void onDenied(PermissionResult permission, boolean neverAgain) {
					}
				})) {
			return;
		}

		//显示进度框
		migrateDialog.setMessage(getString(R.string.Key_6265_preparing_data));
		migrateDialog.show();
		migrateDialog.setCancelable(false);

		// Set before logout so that any finish() after this point reports the logout.
		hasLogout = true;
		GaTracker.sendEvent(this, "migratesecondstep_ga", "Migration", "migratefirststep_migratedatatocmn", null);
		EventTracker.track("cme_to_cmn", "click_cme_import_btn");
		//登出并清空资料
		this.logout();
		//异步开启数据迁移,打包,分享
		new MigrateDataTask().execute(0l);
	}

	/**
	 * Runs on the task's background thread and returns 0 without exporting anything when
	 * hasEnoughSpace fails. Otherwise it exports in order: preferences, database, database files,
	 * then the migrate-host marker.
	 */
	public final long migrateData() {
		long size = 0;

		if (hasEnoughSpace()) {
			MigrateUtil.emigrateSharedPreference(this);
			LogUtil.log("secondMigrate", "emigrateSharedPreference done");

			MigrateUtil.emigrateDb(this);
			MigrateUtil.emigrateDbFiles(this);
			LogUtil.log("secondMigrate", "emigrateDb done");

			//设置迁移主机标记
			PrefsUtil.save(Prefs.MIGRATE_HOST, MigrateUtil.getMigrateHost(MigrateSecondStepActivity.this), this);

			// The zip is built last, after every export step and the migrate-host marker are
			// written.
			size = packageDataZip();
		}
		return size;
	}

	/**
	 * Raises both AppState migration flags, which onDestroy lowers, and builds the dialog that
	 * startMigration needs; onCreate calls it after initViews.
	 */
	public final void initData() {
		AppState.getInstance().migrating = true;
		AppState.getInstance().migrationGuard = true;

		settings = AppState.obtain(this);
		jucore = Jucore.getInstance();
		hasLogout = false;
		migrateDialog = new LoadingDialog(this);
	}

	public final void initViews() {
		migrateButton = (Button) this.findViewById(R.id.migrate_second_step_migrate_button);
		// From Android 11 (API 30), an extra tip is made visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			findViewById(R.id.migrate_second_step_11_tip_tv).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The Handler binds to the calling thread, which is the main thread when reached from
	 * onPostExecute. After 1000 ms it runs both exit helpers and kills this process, leaving the
	 * share intent started just before a moment to be dispatched.
	 */
	public final void restartApp() {//重启应用
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				ExitManager.getInstance().exit();//设置退出
				ExitHelper.getInstance().exit();//设置退出
				LogUtil.log("MigrateAgainStepActivity", "killProcess");
				Process.killProcess(Process.myPid());
			}
		}, 1000);
	}

	public final void bindListeners() {
		migrateButton.setOnClickListener(this);
	}

	/**
	 * 打包数据
	 */
	public final long packageDataZip() {
		// Zips the whole migration directory into all.zip inside that same directory.
		// File.length() returns 0 for a missing file, so a failed zip gives the 0 that
		// onPostExecute treats as failure.
		String targetDir = StoragePaths.migrateDir;
		String zipNameStr = StoragePaths.migrateDir + "all.zip";
		File target = new File(zipNameStr);

		ZipUtil.zipDirectory(targetDir, target);
		return target.length();
	}

	/**
	 * 分享数据到cmn
	 */
	public final void shareZipFile(long zipSize) {
		File file;
		// When isNewStorage is set, the zip is taken from the app's external files directory
		// "cysano"; otherwise from the migration directory where packageDataZip wrote it.
		if (KexinApp.getInstance().isNewStorage) {
			file = new File(KexinApp.getInstance().getExternalFilesDir("cysano"), "all.zip");
		} else {
			StringBuffer sb = new StringBuffer(StoragePaths.migrateDir);
			sb.append("all.zip");
			file = new File(sb.toString());
		}

		// Wraps the file in a content URI under this app's FileProvider authority, so the
		// receiving app reads it through the granted read permission.
		Uri uri = FileProvider.getUriForFile(MigrateSecondStepActivity.this, "ws.cysano.im.fileprovider", file);

		Intent intent = new Intent("ws.cysano.im.share");

		// 不用chooser，直接指定由cmn处理
		intent.setComponent(new ComponentName("ws.cysano.cmn", "ws.cysano.im.ui.login_registe.AdActivity"));
		intent.setDataAndType(uri, "application/zip");

		// setFlags replaces all flags, so the read-URI grant is set first and NEW_TASK is added on
		// top with addFlags; swapping the calls would drop the grant.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The caller package is sent with a ".new" suffix, and the zip size travels as
		// zipFileSize.
		intent.putExtra(Prefs.CALLER_PACKAGE, getPackageName() + ".new");
		intent.putExtra("zipFileSize", zipSize);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Any exception from startActivity, such as the target app not being installed, is logged
		// and tracked rather than thrown; onPostExecute still calls restartApp afterwards.
		try {
			startActivity(intent);
		} catch (Exception e) {
			LogUtil.log("secondMigrate", "start cmn exception: " + e.getLocalizedMessage());
			EventTracker.track("cme_to_cmn", "cme_error_no_cmn_app");

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.migrate_second_step);
		findViewById(R.id.common_title_back_rl).setOnClickListener(this);

		setTitleText(getString(R.string.migrate_second_step_title));
		// initViews runs before initData, and bindListeners runs last because it uses the
		// migrateButton that initViews finds.
		initViews();
		initData();
		bindListeners();

		EventTracker.track("cme_to_cmn", "cme_import_view");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the flags raised in initData, whether or not a migration was started.
		AppState.getInstance().migrating = false;
		AppState.getInstance().migrationGuard = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The title back button always sets result code 65284 with hasLogout before finish(),
			// which sets it again only when hasLogout is true.
			case R.id.common_title_back_rl:
				Intent intent = new Intent();
				intent.putExtra("hasLogout", hasLogout);
				setResult(65284, intent);
				finish();
				break;
			case R.id.migrate_second_step_migrate_button:
				startMigration();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed while MigrationState.isMigrating is set; otherwise it falls through to
		// the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			//迁移中点击返回键不响应
			if (MigrationState.isMigrating) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
