/*
 * Holds one mutable static view id taken from the app's R class.
 */
package app.resids;

import ws.cysano.im.R;

public abstract class ResourceIds {
    public static int resourceId = R.id.powerd_by;
}
