/*
 * Builds the tables that turn Android contact phone-type constants into text labels. The one
 * static method creates a new HashMap on each call, keyed by Integer table index. Each value is a
 * BidirectionalMap whose currentKey holds a title string from resources. Tables 0, 1 and 3 use
 * fixed English labels, while tables 2 and 5 read their labels from resources.
 */
package app.storage2;

import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashMap;
import java.util.Map;

import app.data.BidirectionalMap;
import app.resources.ResourceIds3;

public abstract class PhoneLabels {
    /**
     * Builds the phone type label tables, keyed by table index.
     */
    public static Map phoneTypes(Context context) {
    	// Keys used are 0, 1, 2, 3 and 5, so HashMap.get returns null for index 4 or any other
    	// index.
    	Map m = new HashMap();
    	
    	Resources r = context.getResources();
    	// One variable is reused for every table, and each table is stored in m before b is
    	// reassigned, so each index keeps its own map.
    	BidirectionalMap b;

    	 b = new BidirectionalMap();
    	 // The title string for this table is fetched from resources, so it follows the device
    	 // locale.
    	 b.currentKey = r.getString(ResourceIds3.title0);
        b.put(Phone.TYPE_MOBILE, "mobile");
        b.put(Phone.TYPE_HOME, "home");
        b.put(Phone.TYPE_WORK, "work");
        b.put(Phone.TYPE_FAX_WORK, "work fax");
        b.put(Phone.TYPE_FAX_HOME, "home fax");
        // Car, assistant, callback, radio and other all share the label "other", so these entries
        // differ only by key.
        b.put(Phone.TYPE_CAR, "other");
        b.put(Phone.TYPE_ASSISTANT, "other");
        b.put(Phone.TYPE_CALLBACK, "other");
        b.put(Phone.TYPE_COMPANY_MAIN, "work");
        b.put(Phone.TYPE_PAGER, "pager");
        b.put(Phone.TYPE_RADIO, "other");
        b.put(Phone.TYPE_OTHER, "other");
        b.put(Phone.TYPE_CALLBACK, "other");
        m.put(Integer.valueOf(0), b);

        b = new BidirectionalMap();
        b.currentKey = r.getString(ResourceIds3.title1);
        b.put(Phone.TYPE_FAX_WORK, "other");
        b.put(Phone.TYPE_HOME, "home");
        b.put(Phone.TYPE_MOBILE, "work");
        b.put(Phone.TYPE_CUSTOM, "home");
        b.put(Phone.TYPE_WORK, "other");
        m.put(Integer.valueOf(1), b);

        b = new BidirectionalMap();
        b.currentKey = r.getString(ResourceIds3.title2);
        b.put(Phone.TYPE_HOME, "home");
        b.put(Phone.TYPE_MOBILE, "work");
        b.put(Phone.TYPE_WORK, "other");
        m.put(Integer.valueOf(3), b);

        b = new BidirectionalMap();
        b.currentKey = r.getString(ResourceIds3.title3);
        // This table takes every label from resources, so its text follows the device locale,
        // unlike the English literals above.
        b.put(Phone.TYPE_FAX_WORK, r.getString(ResourceIds3.workFaxLabel));
        b.put(Phone.TYPE_HOME, r.getString(ResourceIds3.homeLabel));
        b.put(Phone.TYPE_WORK, r.getString(ResourceIds3.workLabel));
        b.put(Phone.TYPE_FAX_HOME, r.getString(ResourceIds3.homeFaxLabel));
        b.put(Phone.TYPE_OTHER, r.getString(ResourceIds3.otherLabel2));
        b.put(Phone.TYPE_CUSTOM, r.getString(ResourceIds3.zeroLabel));
        b.put(Phone.TYPE_CALLBACK, r.getString(ResourceIds3.otherLabel));
        b.put(Phone.TYPE_PAGER, r.getString(ResourceIds3.pagerLabel));
        b.put(Phone.TYPE_MOBILE, r.getString(ResourceIds3.mobileLabel));
        // -1 is not a Phone type constant; this entry supplies the unknown label for that value.
        b.put(-1, r.getString(ResourceIds3.unknownLabel));
        // The title3 table is stored under index 2, not at the next index in sequence.
        m.put(Integer.valueOf(2), b);
        
        b = new BidirectionalMap();
	    b.currentKey = r.getString(ResourceIds3.title4);
        b.put(Phone.TYPE_WORK, r.getString(ResourceIds3.workLabel2));
        b.put(Phone.TYPE_HOME, r.getString(ResourceIds3.homeLabel2));
        m.put(Integer.valueOf(5), b);

        return m;
    }
}
