package resources;

import ws.cysano.im.R;

/**
 * Holds view id resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ViewIdRes {
    public static int item_action = R.id.renewButton;
    public static int item_arrow = R.id.item_arrow;
    public static int item_badge = R.id.item_badge;
    public static int item_button = R.id.item_button;
    public static int item_chevron = R.id.item_chevron;
    public static int item_detail = R.id.item_detail;
    public static int item_expiry = R.id.item_expiry;
    public static int item_footer = R.id.item_footer;
    public static int item_icon = R.id.item_icon;
    public static int item_number = R.id.item_number;
    public static int item_row = R.id.phoneItem;
    public static int item_status = R.id.item_status;
    public static int item_title = R.id.item_title;
    public static int item_usage = R.id.item_usage;
    public static int item_warning = R.id.item_warning;
}
