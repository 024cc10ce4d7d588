package app.resources;

import ws.cysano.im.R;

/**
 * Values rise with the letter; no field holds 2132017153 or 2132017154.
 */
public abstract class ResourceIdsGroupK {
    public static int resourceIdLowerA = 2132017152;
    public static int resourceIdLowerB = 2132017155;
    public static int resourceIdLowerC = 2132017156;

    /**
     * The named entries below take their values from the generated R when the class loads; the
     * rule tying a name to its number holds for the numbered entries above only.
     */
    public static int getxmlremote_config_defaults = R.xml.getxmlremote_config_defaults;
}
