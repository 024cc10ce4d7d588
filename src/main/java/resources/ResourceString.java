package resources;

import ws.cysano.im.R;

/**
 * Holds string resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResourceString {
    public static int cancel = R.string.cancel;
    public static int chat_lock_title = R.string.chat_lock_title;
    public static int confirm = R.string.confirm;
    public static int request_save_message = R.string.request_save_message;
    public static int request_save_title = R.string.request_save_title;
}
