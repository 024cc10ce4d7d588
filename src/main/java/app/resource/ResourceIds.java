/*
 * Holds a view id from the app's generated R class in a mutable static field.
 */
package app.resource;

import ws.cysano.im.R;

public abstract class ResourceIds {
    public static int resourceId = R.id.CM_iap_release;
}
