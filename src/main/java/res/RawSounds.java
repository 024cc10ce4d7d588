package res;

import ws.cysano.im.R;

/**
 * Holds raw resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class RawSounds {
    public static int beach = R.raw.beach;
    public static int brisk = R.raw.brisk;
    public static int chords = R.raw.chords;
    public static int defaultTone = R.raw.default_tone;
    public static int humor = R.raw.humor;
    public static int ladyDy = R.raw.lady_dy;
    public static int lesPremiers = R.raw.les_premiers;
    public static int relax = R.raw.relax;
    public static int rhythm = R.raw.rhythm;
    public static int ring = R.raw.ring;
    public static int taiko = R.raw.taiko;
}
