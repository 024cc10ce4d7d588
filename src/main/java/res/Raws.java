package res;

import ws.cysano.im.R;

/**
 * Holds raw resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class Raws {
    public static int outgoing_call_tone = R.raw.outgoing_call_tone;
}
