package resources;

import ws.cysano.im.R;

/**
 * Holds layout resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResourceIdsGroup {
    public static int IMPORT_ALBUM_INDEX_ACTIVITY_CONTENT_VIEW = R.layout.import_album_index_activity_content_view;
    public static int IMPORT_ALBUM_LIST_ITEM_CONTENT_VIEW = R.layout.import_album_list_item_content_view;
}
