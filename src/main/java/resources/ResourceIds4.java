package resources;

import ws.cysano.im.R;

/**
 * Holds layout resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResourceIds4 {
    public static int PRIVATE_ACTIVITY_SELECT_YOURPRIVATE_NUMBER_G = R.layout.private_activity_select_yourprivate_number_g;
}
