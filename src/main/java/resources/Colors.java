package resources;

import ws.cysano.im.R;

/**
 * Holds colour resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class Colors {
    public static int gray = R.color.gray;
    public static int indicatorNormal = R.color.indicatorNormal;
    public static int indicatorSelected = R.color.indicatorSelected;
    public static int linkText = R.color.linkText;
    public static int package_highlight = R.color.package_highlight;
    public static int plan_text_normal = R.color.plan_text_normal;
    public static int plan_text_selected = R.color.plan_text_selected;
    public static int private_phone_number_text = R.color.private_phone_number_text;
    public static int red = R.color.red;
    public static int shadow_color = R.color.shadow_color;
}
