/*
 * Builds lookup tables of contact label codes: each BidirectionalMap pairs an integer type code
 * with a label, and an outer map groups those tables under small integer keys. getDefaultLabels
 * uses fixed English identifiers, while getLocalizedLabels reads every label, plus a per-table
 * title stored in currentKey, from the string resources of the given context.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import app.data.BidirectionalMap;
import app.resources.ResourceIds3;

public abstract class ContactLabelMaps {
    /**
     * Raw Map and HashMap types are used, hence the unchecked suppression; outer key 0 holds the
     * mimeMap codes -1 to 6 and outer key 1 holds phone type codes 1 to 8.
     */
    @SuppressWarnings("unchecked")
    public static Map getDefaultLabels(Context context) {
        Map labels = new HashMap();
        Resources resource = context.getResources();
        
        BidirectionalMap mimeMap = new BidirectionalMap();
        mimeMap.put(-1, "name");
        mimeMap.put(0, "phonenumber");
        mimeMap.put(1, "email");
        mimeMap.put(2, "im");
        mimeMap.put(3, "address");
        mimeMap.put(4, "note");
        mimeMap.put(5, "event");
        mimeMap.put(6, "photo");
        labels.put(0, mimeMap);

        BidirectionalMap phoneMap = new BidirectionalMap();
        phoneMap.put(2, "mobile");
        phoneMap.put(1, "home");
        phoneMap.put(3, "work");
        phoneMap.put(4, "fax");
        phoneMap.put(6, "pager");
        phoneMap.put(5, "fax_home");
        phoneMap.put(7, "other");
        phoneMap.put(8, "iPhone");
        labels.put(1, phoneMap);

        return labels;
    }

    /**
     * Returns five tables under outer keys 0, 1, 2, 3 and 5; key 4 is never filled, so a lookup of
     * 4 in the returned HashMap gives null.
     */
    public static Map getLocalizedLabels(Context context) {
        Map labels = new HashMap();
        Resources resource = context.getResources();
        
        BidirectionalMap mimeMap = new BidirectionalMap();
        // Each table's title goes into currentKey instead of a put, so it is not one of the
        // code-to-label pairs.
        mimeMap.currentKey = resource.getString(ResourceIds3.contact_label_0_title);
        // Codes are inserted out of numeric order and with gaps (no 11 to 13 or 15 to 18); this
        // table holds exactly these twelve codes.
        mimeMap.put(2, resource.getString(ResourceIds3.contact_label_0_type_2));
        mimeMap.put(1, resource.getString(ResourceIds3.contact_label_0_type_1));
        mimeMap.put(3, resource.getString(ResourceIds3.contact_label_0_type_3));
        mimeMap.put(4, resource.getString(ResourceIds3.contact_label_0_type_4));
        mimeMap.put(5, resource.getString(ResourceIds3.contact_label_0_type_5));
        mimeMap.put(9, resource.getString(ResourceIds3.contact_label_0_type_9));
        mimeMap.put(19, resource.getString(ResourceIds3.contact_label_0_type_19));
        mimeMap.put(8, resource.getString(ResourceIds3.contact_label_0_type_8));
        mimeMap.put(10, resource.getString(ResourceIds3.contact_label_0_type_10));
        mimeMap.put(6, resource.getString(ResourceIds3.contact_label_0_type_6));
        mimeMap.put(14, resource.getString(ResourceIds3.contact_label_0_type_14));
        mimeMap.put(7, resource.getString(ResourceIds3.contact_label_0_type_7));
        
        labels.put(0, mimeMap);

        BidirectionalMap phoneMap = new BidirectionalMap();
        phoneMap.currentKey = resource.getString(ResourceIds3.contact_label_1_title);
        phoneMap.put(4, resource.getString(ResourceIds3.contact_label_1_type_4));
        phoneMap.put(1, resource.getString(ResourceIds3.contact_label_1_type_1));
        phoneMap.put(2, resource.getString(ResourceIds3.contact_label_1_type_2));
        phoneMap.put(0, resource.getString(ResourceIds3.contact_label_1_type_0));
        phoneMap.put(3, resource.getString(ResourceIds3.contact_label_1_type_3));
        labels.put(1, phoneMap);

        // The email table is stored under outer key 3 and the address table under key 2, each
        // matching the number in its resource names.
        BidirectionalMap emailMap = new BidirectionalMap();
        emailMap.currentKey = resource.getString(ResourceIds3.contact_label_3_title);
        emailMap.put(1, resource.getString(ResourceIds3.contact_label_3_type_1));
        emailMap.put(2, resource.getString(ResourceIds3.contact_label_3_type_2));
        emailMap.put(3, resource.getString(ResourceIds3.contact_label_3_type_3));
        labels.put(3, emailMap);

        BidirectionalMap addressMap = new BidirectionalMap();
        addressMap.currentKey = resource.getString(ResourceIds3.contact_label_2_title);
        addressMap.put(4, resource.getString(ResourceIds3.contact_label_2_type_4));
        addressMap.put(1, resource.getString(ResourceIds3.contact_label_2_type_1));
        addressMap.put(3, resource.getString(ResourceIds3.contact_label_2_type_3));
        addressMap.put(5, resource.getString(ResourceIds3.contact_label_2_type_5));
        addressMap.put(7, resource.getString(ResourceIds3.contact_label_2_type_7));
        addressMap.put(0, resource.getString(ResourceIds3.contact_label_2_type_0));
        addressMap.put(8, resource.getString(ResourceIds3.contact_label_2_type_8));
        addressMap.put(6, resource.getString(ResourceIds3.contact_label_2_type_6));
        addressMap.put(2, resource.getString(ResourceIds3.contact_label_2_type_2));
        // Code -1 is mapped to the no-type label, covering addresses that carry no type code.
        addressMap.put(-1, resource.getString(ResourceIds3.contact_label_2_no_type));
        labels.put(2, addressMap);

        // The event table holds only codes 1 and 3.
        BidirectionalMap eventMap = new BidirectionalMap();
        eventMap.currentKey = resource.getString(ResourceIds3.contact_label_5_title);
        eventMap.put(3, resource.getString(ResourceIds3.contact_label_5_type_3));
        eventMap.put(1, resource.getString(ResourceIds3.contact_label_5_type_1));
        labels.put(5, eventMap);

        return labels;
    }
}
