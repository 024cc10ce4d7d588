/*
 * Restores message rows from a backup database into a block database under the iOS restore
 * directory. restoreMessages loads rows through loadMessages and attaches file-transfer settings
 * to most non-SMS messages. It then splits the rows by category and calls exportDatabase, which
 * prepares the target file, before inserting the two groups into it.
 */
package app.backup2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.backup.db.ChatDbHelper;
import app.backup.db.CustomDirDatabaseContext;

import app.database.DbManager;
import app.database.ExternalMsgDbOperation;

import app.core2.AppSession;

import java.io.File;
import java.util.ArrayList;

import app.util.CMTracer;
import app.util.FileUtils;
import app.util.StringHelper;

import app.config.AppPaths;

/**
 * Orchestrates restoring SMS/group messages from an iOS backup database
 * into this device's local storage.
 * Excludes messages that belong to unfinished download tasks.
 */
public class SmsMigrator {

	/**
	 * Only the downloaded-message list is filtered against unfinished file ids; SMS rows are
	 * appended unfiltered.
	 */
	public final ArrayList loadMessages(final String dbPath) {
		final ArrayList entries = new ArrayList();
		final ArrayList unfinished = ExternalMsgDbOperation.getUnfinishedFileMsgIds(dbPath);

		final ArrayList downloaded = ExternalMsgDbOperation.getMessagesForDownload(dbPath);
		for (final Object element : downloaded) {
			final MessageData entry = (MessageData) element;
			if (unfinished.contains(entry.messageId)) {
				// 未下载完成的信息，不需要保存备份
				continue;
			}
			entries.add(entry);
		}

		final ArrayList alertMessages = ExternalMsgDbOperation.getSmsForDownload(dbPath);
		entries.addAll(alertMessages);

		return entries;
	}

	/**
	 * Restore messages from source database file at the given path.
	 *
	 * @param dbPath full path to the SQLite database file
	 */
	public void restoreMessages(final String dbPath) {
		final ArrayList messages = loadMessages(dbPath);

		final ArrayList simpleEntries = new ArrayList();
		final ArrayList blockEntries = new ArrayList();

		for (final Object element : messages) {
			final MessageData msg = (MessageData) element;

			ChatGroupSettings settings = null;
			// Category 32 rows and message types 0, 17, 22, 1003 and 14 skip the file-transfer
			// lookup. Any other row without file-transfer data is dropped entirely.
			if ((32 != msg.category) && (0 != msg.messageType) && (17 != msg.messageType) && (22 != msg.messageType) && (1003 != msg.messageType) && (14 != msg.messageType)) {
				settings = ExternalMsgDbOperation.getFileTransferData(msg.messageId, msg.sendTime, -1, dbPath);
				if (null == settings) {
					continue;
				}
				// The settings kind decides the patch: kind 4 sets the key to "phone:name", kind
				// 22 sets it to the flagged state as "1" or "0", and kind 8 replaces the message
				// text with the stored value.
				if (4 == settings.kind) {
					settings.key = settings.phone + ":" + settings.name;
				} else if (22 == settings.kind) {
					settings.key = "" + (msg.flagged ? 1 : 0);
				} else if (8 == settings.kind) {
					msg.text = settings.value;
				}
			}

			if (32 == msg.category) {
				simpleEntries.add(msg);
			} else {
				msg.fileInfo = settings;
				blockEntries.add(msg);
			}

		}
		// The export runs even when both lists are empty. An empty path from a failed open skips
		// both inserts.
		String importDbPath = exportDatabase(dbPath);
		if (!simpleEntries.isEmpty() && !StringHelper.isEmpty(importDbPath)) {
			ExternalMsgDbOperation.insertSimpleBlockData(simpleEntries, importDbPath);
		}
		if (!blockEntries.isEmpty() && !StringHelper.isEmpty(importDbPath)) {
			ExternalMsgDbOperation.insertMessageBlockData(blockEntries, importDbPath);
		}
	}

	/**
	 * The handle is closed right after opening, and the file's block tables are emptied, so each
	 * restore inserts into empty tables. A failed open returns "" and clears nothing.
	 */
	public final String exportDatabase(final String source) {
		final Context ctx = AppSession.getInstance().getContext();
		final File sourcePath = new File(source);
		final String fileName = sourcePath.getName();

		FileUtils.ensureDirectory(AppPaths.iosRestoreDir);

		final CustomDirDatabaseContext dbContext = new CustomDirDatabaseContext(ctx, AppPaths.iosRestoreDir);
		final ChatDbHelper dbHelper = new ChatDbHelper(dbContext, fileName);
		final SQLiteDatabase sourceDb;
		try {
			sourceDb = dbHelper.getReadableDatabase();
		} catch (final Exception e) {
			CMTracer.info("IosTableToBlock", "db exception");
			return "";
		}
		DbManager.closeAll(sourceDb, null);

		// 清空表
		ExternalMsgDbOperation.deleteBlockData(AppPaths.iosRestoreDir + fileName);

		return AppPaths.iosRestoreDir + fileName;
	}
}
