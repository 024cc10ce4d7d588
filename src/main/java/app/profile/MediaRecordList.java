/*
 * Keeps user records in memory as a list, loading them all at construction and removing them from
 * the database and the list together.
 */
package app.profile;

import android.content.Context;

import app.db2.KexinUserDao;

import java.util.ArrayList;

public class MediaRecordList extends ArrayList<MediaRecord>{
	
    public Context context;

    public MediaRecordList(Context context){
        this.context = context;
        loadRecords();
    }
    
    public boolean removeRecord(int id, Context context) {
        KexinUserDao.deleteKexinUser(id, context);
    	// The database row is deleted before the list entry, and true is returned regardless.
    	removeById(id);
        return true;
    }   

    public MediaRecord findRecord(int id) {
		MediaRecord result = null;
		for(MediaRecord mr : this) {
			if (mr.recordId == id) {
				result = mr;
				break;
			}
		}
		return result;
    }
    
    public final void loadRecords() {
    	addAll(KexinUserDao.getAllKexinUsers(context));
    }
    
    public void removeById(int id) {
		for(int i = 0; i < size(); i++) {
			MediaRecord mr = (MediaRecord) get(i);
			if (mr.recordId == id) {
				remove(mr);
				// Stepping i back rechecks the index after a removal, so for ids [5,5,7] the
				// second 5 is not skipped.
				i--;
			}
		}    	
    }

}
