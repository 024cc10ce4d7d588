package resources;

import ws.cysano.im.R;

/**
 * Holds layout resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResLayout {
    public static int cx_freetrial_upgrade_layout = R.layout.cx_freetrial_upgrade_layout;
    public static int PRIVATE_NUMBER_DETENTION_ITEM = R.layout.private_number_detention_item;
    public static int PRIVATE_VANITY_NUMBER_DETENTION = R.layout.private_vanity_number_detention;
}
