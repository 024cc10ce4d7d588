package resources;

import ws.cysano.im.R;

/**
 * Holds XML resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class GroupLocalStore {
    public static int trackerConfig = R.xml.tracker_config;
}
