package app.numbers;

import android.content.Context;

import ws.cysano.im.R;

/**
 * The notice shown when the user texts a number without owning a private number.
 */
public abstract class NumberNotice {
    public static String getMessage(Context context) {
        return context.getString(R.string.no_private_number_message);
    }
}
