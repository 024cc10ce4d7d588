/*
 * Copies three database files, BCL.db, BTL_2015.db and MSGCloud.db, between the app's database
 * directory and AppPaths.backupRoot on an AsyncTask background thread. params[0] chooses the
 * direction and params[1] is a suffix appended to each backup file name; copyFile moves the bytes
 * with a single FileChannel transfer.
 */
package app.storage2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.config.AppPaths;
import app.util.PhoneUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DatabaseBackupTask extends AsyncTask<String, Integer, Integer> {
	
	public Context context;
	
	public DatabaseBackupTask(Context context) {
		this.context = context;
	}
	
	@Override
	public Integer doInBackground(String... params) {
		return backupOrRestore(params);
	}

	/**
	 * 是备份还是恢复
	 * @param params 
	 * @return Log.d 的返回值；操作类型无法识别时为 null
	 */
	public Integer backupOrRestore(String... params){
		File bcbFile = context.getDatabasePath("BCL.db");
		File btlFile = context.getDatabasePath("BTL_2015.db");
		File bmtFile = context.getDatabasePath("MSGCloud.db");
		
		// The databases directory is created first, so a restore has somewhere to write when the
		// app has no databases yet.
		String dataDir = "/data/data/" + context.getApplicationContext().getPackageName() + "/databases";
		File destDir = new File(dataDir);
		if(!destDir.exists()){
			destDir.mkdirs();
		}
		
		// At least two parameters are required; fewer throws ArrayIndexOutOfBoundsException before
		// any copy.
		String backupOrRestore = params[0];
		String type = params[1];
		PhoneUtils.ensureDirectory(AppPaths.backupRoot);	// 云备份目录文件夹的生成
		// With suffix "_1", the backup copy of BCL.db is backupRoot + "BCL.db_1".
		File backupBcbFile = new File(AppPaths.backupRoot + "BCL.db" + type);
		File backupBtlFile = new File(AppPaths.backupRoot + "BTL_2015.db" + type);
		File backupBmtFile = new File(AppPaths.backupRoot + "MSGCloud.db" + type);
		
		if (backupOrRestore.equals("backupDatabase")) {
			try {
				backupBcbFile.createNewFile();
				backupBtlFile.createNewFile();
				backupBmtFile.createNewFile();
				copyFile(bcbFile, backupBcbFile);
				copyFile(btlFile, backupBtlFile);
				copyFile(bmtFile, backupBmtFile);
				return Log.d("backup", "success");
			} catch (Exception e) {
				e.printStackTrace();
				return Log.d("backup", "fail");
			}
		}
		// The restore branch matches "restroeDatabase" exactly as spelled; any other value falls
		// through to return null.
		if(backupOrRestore.equals("restroeDatabase")){
			try {
				copyFile(backupBcbFile, bcbFile);
				copyFile(backupBtlFile, btlFile);
				copyFile(backupBmtFile, bmtFile);
				return Log.d("restore", "success");
			} catch (Exception e) {
				e.printStackTrace();
				return Log.d("restore", "fail");
			}
		}
		
		return null;
	}

	/**
	 * 拷贝文件
	 * @param infile 源文件
	 * @param outfile 目标文件
	 * @throws IOException
	 */
	public final void copyFile(File infile,File outfile) throws IOException{
		// Opening failures propagate to the caller. A failure during transfer is printed here and
		// then rethrown to the caller.
		FileChannel inChannel = new FileInputStream(infile).getChannel();
		// FileOutputStream truncates outfile on opening, so a copy replaces any earlier content.
		FileChannel outChannel = new FileOutputStream(outfile).getChannel();
		try {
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
