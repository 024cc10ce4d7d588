package resources;

import ws.cysano.im.R;

/**
 * Holds colour resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResColor {
    public static int cx_black = R.color.cx_black;
    public static int cx_gray = R.color.cx_gray;
}
