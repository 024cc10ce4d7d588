package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.content.Context;

/**
 * The vault app's client-instance callback that a screen creates for itself: it registers its
 * own handler with registHandler and hands the callback to Jucore.registInstCallback.
 */
public class MyVaultClientInstCallback extends VaultClientInstCallback {

	public MyVaultClientInstCallback(Context context) {
		super(context);
	}
}
