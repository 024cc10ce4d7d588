package resources;

import ws.cysano.im.R;

/**
 * Holds dimension resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResDimen {
    public static int PRIVATE_MARGIN_0 = R.dimen.PRIVATE_MARGIN_0;
    public static int PRIVATE_MARGIN_5 = R.dimen.PRIVATE_MARGIN_5;
    public static int PRIVATE_SELECTION_ITEM_HEIGHT = R.dimen.PRIVATE_SELECTION_ITEM_HEIGHT;
}
