/*
 * Runs on an AsyncTask and copies the app's "kexin.db" database file to or from a given path.
 * params[0] selects the operation and params[1] names the other file. A backup first clears the
 * dataMigrateTimeKey setting and then copies the database out. A restore copies the file over the
 * live database and sets restored. When the task was started from a WelcomeActivity, that restore
 * makes onPostExecute call restartWelcome.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import app.db2.AppPreferences;
import app.db2.SettingDao;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

public class DatabaseBackupTask extends
		AsyncTask<String, Integer, Integer> {

	public Context context;
	public Activity activity;
	public boolean restored = false;
	
	public DatabaseBackupTask(Activity activity) {
		this.activity = activity;
		this.context = activity;
	}
	
	public DatabaseBackupTask(Context context) {
		this.context = context;
	}

	@Override
	public Integer doInBackground(String... params) {
		return runDatabaseCopy(params);
	}
	
	public Integer runDatabaseCopy(String... params) {
		File dbconfig = context.getDatabasePath("kexin.db");

		// Creating the databases folder first means a restore can write the target file even when
		// no database exists yet.
		String databaseDir = "/data/data/"
				+ context.getApplicationContext().getPackageName() + "/databases";

		File folder = new File(databaseDir);

		if (!folder.exists()) {
			folder.mkdirs();
		}

		// params must hold at least two strings, or an ArrayIndexOutOfBoundsException is thrown
		// here.
		String databaseOperate = params[0];
		String storePath = params[1];
		File data = new File(storePath);

		if (databaseOperate.equals("backupDatabase")) {
			try {
				SettingDao.saveSetting(AppPreferences.dataMigrateTimeKey, "", context);
				data.createNewFile();
				copyFile(dbconfig, data);
				CMTracer.debug("db backup", "success");
				// Log.d returns the number of bytes written, so the result does not tell success
				// from failure. Only the log messages show which one happened.
				return Log.d("backup", "success");
			} catch (Exception e) {
				e.printStackTrace();
				CMTracer.debug("db backup", "fail");
				return Log.d("backup", "fail");
			}
		} else if (databaseOperate.equals("restroeDatabase")) {
			try {
				copyFile(data, dbconfig);
				restored = true;
				CMTracer.debug("db restore", "success");
				return Log.d("restore", "success");
			} catch (Exception e) {
				e.printStackTrace();
				CMTracer.debug("db restore", "fail");
				return Log.d("restore", "fail");
			}
		}
		return null;
	}

	public final void copyFile(File src, File dst) throws IOException {
		// The source is opened before the try, so a missing source throws FileNotFoundException
		// straight to runDatabaseCopy without being printed here.
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			// An IOException while opening the destination or during the transfer is printed
			// and then thrown to the caller.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	public void onCopyFinished(Integer result) {
		// The restart happens only for a task built with an Activity that is a WelcomeActivity,
		// and only after a restore that did not throw.
		if (activity != null && activity instanceof WelcomeActivity && restored) {
			WelcomeActivity welcomeActivity = (WelcomeActivity)activity;
			welcomeActivity.restartWelcome();
		}
		super.onPostExecute(result);
	}

	@Override
	public void onPostExecute(Integer result) {
		onCopyFinished(result);
	}
}
