/*
 * Checks whether an automatic cloud backup is due and, when it is, starts CMCoreService with a
 * "startReason" extra of "startAutoBackup". startIfDue first copies the bound email, the cloud
 * space URL and the encryption-key setting into static FilePaths fields, which the cloud transfer
 * threads read later. It then requires the restore flag off, the auto-backup flag on, all three
 * values non-empty and at least 24 hours since the queued record's lastBackupTime.
 */
package app.storage2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.backup3.BackupTaskDao;
import app.config.FilePaths;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.SettingDao;
import app.util.CMTracer;
import app.util.StringHelper;
import model.BackupRecord;
import ws.cysano.im.service.CMCoreService;

/**
 * 自动同步开启的工具类
 */
public abstract class AutoBackupUtil {

	/**
	 * Description: 自动同步工具类入口,判断是否开启了自动同步功能,且距上次自动同步已超过了一定的时间间隔时,开始同步
	 */
	public static void startIfDue(Context context) {
		BackupRecord lastBackupHistory = BackupTaskDao.findFirstQueued(context);
		FilePaths.cloudUser = SettingDao.getStringSetting(AppPreferences.bindedEmailKey, context);
		FilePaths.cloudSpaceUrl = SettingDao.getStringSetting(FilePaths.cloudSpaceUrlKey, context);
		FilePaths.tempFolder = SettingDao.getStringSetting(FilePaths.cloudEncryptKeyName, context);
		boolean isCloudRestored = SettingDao.isSettingTrue(AppPreferences.cloudRecoverKey, context);
		boolean isAutoBackupChecked = SettingDao.isSettingTrue(AppPreferences.secondBackupKey, context);
		if (!isCloudRestored && isAutoBackupChecked) {
			if (!StringHelper.isEmpty(FilePaths.cloudUser) && !StringHelper.isEmpty(FilePaths.cloudSpaceUrl)) {
				if (!StringHelper.isEmpty(FilePaths.tempFolder)) {
					long currentTime = System.currentTimeMillis();
					if(lastBackupHistory != null){
						long lastBackupTime = lastBackupHistory.lastBackupTime;
						// Elapsed milliseconds are turned into hours: 36,000,000 ms gives 10.0,
						// which is under 24, so the method returns; with no queued record this
						// check is skipped and the backup starts.
						double interval = (currentTime - lastBackupTime) * 1.0 / (1000 * 3600);
						if (interval < 24) {
							//上次备份离现在时间间隔未超过24小时，则不进行自动同步
							return;
						}
					}
					// 开启自动同步的服务
					startAutoBackup(context);
				}
			}
		}
	}

	public static void startAutoBackup(Context context) {
		Intent intent = new Intent(AppSession.getInstance().getContext(), CMCoreService.class);
		CMTracer.error("CloudAutoBackupUtil", "开始自动备份");
		Bundle bundle = new Bundle();
		bundle.putString("startReason", "startAutoBackup");
		intent.putExtras(bundle);
		context.startService(intent);
	}
}
