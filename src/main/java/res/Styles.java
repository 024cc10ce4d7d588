package res;

import ws.cysano.im.R;

/**
 * Holds style resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class Styles {
    public static int bottomListDialog = R.style.bottomListDialog;
    public static int messageDialog = R.style.messageDialog;
}
