package tips;

import android.content.Context;

/**
 * The text of the dialog that offers a private number to a user who has none.
 */
public abstract class PrivateNumberTips {

    public static String getMessage(Context context) {
        return "You have no private number yet. Choose one to call and text with a number of your own.";
    }
}
