package app.numbers;

import android.content.Context;

import ws.cysano.im.R;

/**
 * The notice shown when a text is to go out while the account holds no private number: it
 * offers to pick one or to send from the SIM.
 */
public abstract class NumberNotice {

    public static String getMessage(Context context) {
        return context.getString(R.string.no_private_number_message);
    }
}
