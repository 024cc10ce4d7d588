/*
 * Moves password-manager data between two stores for a user. restorePasswordItems reads folders,
 * items, photos and grouped encrypted details through PasswordTableOperation and writes them into
 * the DAO tables, replacing each item's name key on the way. restorePasswordFolders runs the other
 * direction, and only when the user's temp database holds a PasswordFolder table. It reloads
 * folders, items, groups and photo paths from the DAOs, clears PasswordDatabase for the session
 * key and saves them into it. The static lookups PasswordFolderDao.groupRecordMap and
 * PasswordDatabase.positionMap are read only after savePasswordFolders and saveAllPasswordItems
 * have been called.
 */
package app.chat.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.crypto3.SecureFileStore;
import app.crypto3.SegmentedFileCrypto;
import app.database.DbManager;
import app.database.PasswordFolderDao;
import app.database.PasswordGroupDao;
import app.database.PasswordItemDao;
import app.database.PasswordPhotoDao;
import app.db.PasswordDatabase;
import app.packet.Size2;
import counter.CounterHolder;
import app.db2.PasswordTableOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public abstract class PasswordSync {
	
	public static void restorePasswordItems(Context context, String userName){
		ArrayList folderList = PasswordTableOperation.queryPasswordManagerItems(context);
		// Folders are saved before any item, and each item then looks up its Size2 record in
		// groupRecordMap by categoryId. A category with no entry leaves sizeInfo null, and the
		// first height access throws.
		PasswordFolderDao.savePasswordFolders(context, folderList, userName);
		
		ArrayList<PasswordItem> passwordItemList = (ArrayList<PasswordItem>) PasswordTableOperation.queryAllChildPasswords(context);
		for (int i = 0; i < passwordItemList.size(); i++) {
			Size2 sizeInfo = (Size2) PasswordFolderDao.groupRecordMap.get(passwordItemList.get(i).categoryId);
			
			ArrayList photoList = PasswordTableOperation.queryPasswordPhotos(passwordItemList.get(i).itemId, context);
			int photoCount = 0;
			// Photos are inserted only when the item has some; otherwise photoCount stays 0 and is
			// still passed to savePasswordItem.
			if (photoList != null && photoList.size() > 0) {
				photoCount = PasswordPhotoDao.insertPhotos(context, String.valueOf(sizeInfo.height), photoList, userName);
			}
			
			TreeMap<Integer, ArrayList<PasswordItem>> imapMap = PasswordTableOperation.queryEncryptedDetails(passwordItemList.get(i).itemId, context);
			// Detail group 1 must exist and be non-empty, since its first element supplies the
			// alias that is decrypted into itemTitle.
			String key = imapMap.get(1).get(0).alias;
			String title = imapMap.get(1).get(0).title;
			
			String itemTitle = new SecureFileStore().decryptTextById(key, sizeInfo.height);
			// The alias is decrypted with SecureFileStore using sizeInfo.height as the index. The
			// key handed on is replaced by the text "Name", encrypted with SegmentedFileCrypto
			// under the same height.
			key = new SegmentedFileCrypto().encryptTextWithIndex("Name", sizeInfo.height);
			
			int parentId = app.database.PasswordTableOperation.savePasswordItem(context, passwordItemList.get(i), userName, photoCount, key, itemTitle, sizeInfo);
			
			// TreeMap iteration follows ascending key order. Key 0 is skipped, each other key gets
			// a new group under the saved parent item, and only the first item of each group is
			// inserted with isParent true.
			for (Map.Entry<Integer, ArrayList<PasswordItem>> tempMap : imapMap.entrySet()) {
				int temp = tempMap.getKey().intValue();
				if (temp == 0)
					continue;
				int groupId = PasswordGroupDao.insertPasswordGroup(context, userName, String.valueOf(parentId), temp);
				ArrayList<PasswordItem> itemList = tempMap.getValue();
				
				boolean isParent = true;
				for (int j = 0; j < itemList.size(); j++) {
					PasswordItemDao.insertPasswordItem(context, userName, groupId, itemList.get(j), isParent, String.valueOf(sizeInfo.height));
					isParent = false;
				}
			}
		}
	}

	public static boolean tableExists(String userName, String tableName) {
		// Queries sqlite_master in the user's temp database with tableName as a bound parameter.
		// Any row means true and any exception means false, and the finally block passes db and
		// cursor to closeQuietly on every path.
		SQLiteDatabase db = DbManager.getInstance().openTempDb(userName);
		Cursor cursor = null;
		try {
			StringBuilder sbuilder = new StringBuilder();
			sbuilder.append("select DISTINCT tbl_name from sqlite_master ");
			sbuilder.append("where tbl_name = ?");
			cursor = db.rawQuery(sbuilder.toString(), new String[] { tableName });
			if (cursor != null && cursor.getCount() > 0){
				cursor.close();
				return true;
			}
			if (cursor != null){
				cursor.close();
			}
		} catch (Exception e) {
			return false;
		} finally {
			DbManager.closeQuietly(db, cursor);
		}
		return false;
	}
	
	public static void restorePasswordFolders(Context context, String userName, String sessionKey){
		if (tableExists(userName, "PasswordFolder")) {
			PasswordItem passwordItem;
			ArrayList folderList = PasswordFolderDao.loadPasswordFolders(context, userName);
			// The session's stored passwords are cleared before the folder list is saved under
			// sessionKey.
			PasswordDatabase.clearAllPasswords(context, sessionKey);
			PasswordDatabase.saveAllPasswordItems(folderList, context, sessionKey);
			
			ArrayList<PasswordItem> passwordItemList = app.database.PasswordTableOperation.getPasswordItems(context, userName);
			Iterator<PasswordItem> iterator = passwordItemList.iterator();
			while(iterator.hasNext()){
				PasswordItem item = iterator.next();
				// Photo paths are looked up by spare1 and prefixed with passwordPhotoDir to form
				// the list passed to updateChildValues.
				ArrayList<String> photoList = PasswordPhotoDao.loadPhotoPaths(item.spare1, context, userName);
				
				ArrayList<String> photoIds = new ArrayList<String>();
				Iterator<String> photoIterator = photoList.iterator();
				while (photoIterator.hasNext()) {
					String photoPath = photoIterator.next();
					photoIds.add(AppPaths.passwordPhotoDir + photoPath);
				}
				
				ArrayList<CounterHolder> groupList = PasswordGroupDao.loadPasswordGroups(item.itemId, context, userName);
				Iterator<CounterHolder> groupIterator = groupList.iterator();
				
				// Key 0 holds a header item built from the title, with alias set to the title
				// encrypted under item.type. Keys 1, 2 and so on hold each group's detail items in
				// the order loadPasswordGroups returns the groups.
				TreeMap<Integer, ArrayList<PasswordItem>> tree = new TreeMap<Integer, ArrayList<PasswordItem>>();
				passwordItem = new PasswordItem();
				passwordItem.title = item.title;
				passwordItem.sortIndex = 0;
				// positionMap is keyed by categoryId + type * 1000, so category 5 of type 2 looks
				// up 2005.
				passwordItem.categoryId = (Integer)PasswordDatabase.positionMap.get(Integer.valueOf(item.categoryId + item.type * 1000));
				
				LocalCrypto crypto = new LocalCrypto();
				passwordItem.alias = crypto.encryptTextWithIndex(item.title, item.type);
				
				ArrayList<PasswordItem> list = new ArrayList<PasswordItem>();
				list.add(passwordItem);
				tree.put(0, list);
				
				int i = 1;
				while(groupIterator.hasNext()){
					CounterHolder detail = groupIterator.next();
					// Each group's items are loaded by the group's count and the running number i.
					// A group with no items gets no entry for i, so the keys can have gaps.
					ArrayList<PasswordItem> detailItems = PasswordItemDao.loadPasswordItems(context, userName, detail.count, i, item.categoryId);
					Iterator<PasswordItem> detailIterator = detailItems.iterator();
					while(detailIterator.hasNext()){
						PasswordItem passwordItems2 = detailIterator.next();
						if(tree.containsKey(i)){
							tree.get(i).add(passwordItems2);
						}else{
							ArrayList<PasswordItem> psList = new ArrayList<PasswordItem>();
							psList.add(passwordItems2);
							tree.put(i, psList);
						}
					}
					i++;
				}
				// item.categoryId is replaced by its mapped position only after the loop, because
				// loadPasswordItems above still needs the original value.
				item.categoryId = (Integer)PasswordDatabase.positionMap.get(item.categoryId + item.type * 1000);
				PasswordDatabase.savePasswordItem(tree, item, context, sessionKey);
				// Child photo values are updated only when the item has at least one photo.
				if (photoIds.size() > 0) {
					PasswordDatabase.updateChildValues(item.itemId, photoIds, context, sessionKey);
				}
			}
		}
	}
}
