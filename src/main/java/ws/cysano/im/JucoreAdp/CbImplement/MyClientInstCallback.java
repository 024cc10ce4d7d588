package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;

/**
 * The client-instance callback that a screen creates for itself: it registers its own handler
 * with registHandler and hands the callback to Jucore.registInstCallback, so the answers of its
 * commands reach that handler.
 */
public class MyClientInstCallback extends ClientInstCallback {

    public MyClientInstCallback(Context context) {
        super(context);
    }
}
