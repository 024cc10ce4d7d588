/*
 * Exposes one view id from the generated R class as a static field.
 */
package app.res;

import ws.cysano.im.R;

public abstract class ResourceIds
{
	public static int resId = R.id.photo_update_btn_ll;

	public ResourceIds()
	{

	}
}
