package resources;

import ws.cysano.im.R;

/**
 * Holds drawable resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResDrawable {
    public static int cx_bg_gradient_corner = R.drawable.cx_bg_gradient_corner;
    public static int cx_bg_gradient_frame = R.drawable.cx_bg_gradient_frame;
    public static int cx_cb_other_package_unselected = R.drawable.cx_cb_other_package_unselected;
    public static int selected = R.drawable.selected;
}
