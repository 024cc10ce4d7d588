/*
 * Runs on an AsyncTask and copies the app's "MSGCloud.db" database file to or from a path.
 * params[0] chooses "backupDatabase" or "restroeDatabase", and params[1] names the other file.
 * Failures are caught inside runDatabaseCopy and logged, and the task returns Log.d's byte count,
 * or null when the operation is unknown.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseCopyTask extends
		AsyncTask<String, Integer, Integer> {

	public Context context;
	
	public DatabaseCopyTask(Context context) {
		this.context = context;
	}

	@Override
	public Integer doInBackground(String... params) {
		return runDatabaseCopy(params);
	}
	
	public Integer runDatabaseCopy(String... params) {
		File dbconfig = context.getDatabasePath("MSGCloud.db");

		// The databases folder is created when missing, so a restore into an empty install has a
		// directory to write into.
		String databaseDir = "/data/data/"
				+ context.getApplicationContext().getPackageName() + "/databases";

		File folder = new File(databaseDir);

		if (!folder.exists()) {
			folder.mkdirs();
		}

		// At least two parameters are required. A shorter array throws before any copy starts.
		String databaseOperate = params[0];
		String storePath = params[1];
		File data = new File(storePath);

		if (databaseOperate.equals("backupDatabase")) {
			try {
				data.createNewFile();
				copyFile(dbconfig, data);
				CMTracer.debug("db backup", "success");
				// The returned Integer is the length Log.d wrote, so callers cannot use it to
				// detect failure.
				return Log.d("backup", "success");
			} catch (Exception e) {
				e.printStackTrace();
				CMTracer.debug("db backup", "fail");
				return Log.d("backup", "fail");
			}
		} else if (databaseOperate.equals("restroeDatabase")) {
			try {
				copyFile(data, dbconfig);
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
		// Opening the source happens outside the try, so FileNotFoundException is not printed here
		// and goes straight to the caller's catch.
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			// An IOException during the transfer is printed and then thrown, so it reaches
			// the caller just as failing to open either file does.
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
}
