package resources;

import ws.cysano.im.R;

/**
 * Holds raw resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class RawIds {
    public static int callRingBeach = R.raw.call_ring_beach;
    public static int callRingBrisk = R.raw.call_ring_brisk;
    public static int callRingChords = R.raw.call_ring_chords;
    public static int callRingDefault = R.raw.call_ring_default;
    public static int callRingHumor = R.raw.call_ring_humor;
    public static int callRingLadyDy = R.raw.call_ring_lady_dy;
    public static int callRingLesPremiers = R.raw.call_ring_les_premiers;
    public static int callRingRelax = R.raw.call_ring_relax;
    public static int callRingRhythm = R.raw.call_ring_rhythm;
    public static int callRingRing = R.raw.call_ring_ring;
    public static int callRingTaiko = R.raw.call_ring_taiko;
    public static int countries = R.raw.countries;
    public static int messageTone10 = R.raw.message_tone10;
    public static int messageTone11 = R.raw.message_tone11;
    public static int messageTone12 = R.raw.message_tone12;
    public static int messageTone13 = R.raw.message_tone13;
    public static int messageTone14 = R.raw.message_tone14;
    public static int messageTone15 = R.raw.message_tone15;
    public static int messageTone16 = R.raw.message_tone16;
    public static int messageTone17 = R.raw.message_tone17;
    public static int messageTone18 = R.raw.message_tone18;
    public static int messageTone19 = R.raw.message_tone19;
    public static int messageTone2 = R.raw.message_tone2;
    public static int messageTone20 = R.raw.message_tone20;
    public static int messageTone21 = R.raw.message_tone21;
    public static int messageTone22 = R.raw.message_tone22;
    public static int messageTone23 = R.raw.message_tone23;
    public static int messageTone24 = R.raw.message_tone24;
    public static int messageTone25 = R.raw.message_tone25;
    public static int messageTone26 = R.raw.message_tone26;
    public static int messageTone27 = R.raw.message_tone27;
    public static int messageTone28 = R.raw.message_tone28;
    public static int messageTone29 = R.raw.message_tone29;
    public static int messageTone3 = R.raw.message_tone3;
    public static int messageTone4 = R.raw.message_tone4;
    public static int messageTone5 = R.raw.message_tone5;
    public static int messageTone6 = R.raw.message_tone6;
    public static int messageTone7 = R.raw.message_tone7;
    public static int messageTone8 = R.raw.message_tone8;
    public static int messageTone9 = R.raw.message_tone9;
    public static int soundBeach = R.raw.sound_beach;
    public static int soundBrisk = R.raw.sound_brisk;
    public static int soundChords = R.raw.sound_chords;
    public static int soundDefault = R.raw.sound_default;
    public static int soundHumor = R.raw.sound_humor;
    public static int soundLadyDy = R.raw.sound_lady_dy;
    public static int soundLesPremiers = R.raw.sound_les_premiers;
    public static int soundRelax = R.raw.sound_relax;
    public static int soundRhythm = R.raw.sound_rhythm;
    public static int soundRing = R.raw.sound_ring;
    public static int soundTaiko = R.raw.sound_taiko;
    public static int tone10 = R.raw.tone10;
    public static int tone11 = R.raw.tone11;
    public static int tone12 = R.raw.tone12;
    public static int tone13 = R.raw.tone13;
    public static int tone14 = R.raw.tone14;
    public static int tone15 = R.raw.tone15;
    public static int tone16 = R.raw.tone16;
    public static int tone17 = R.raw.tone17;
    public static int tone18 = R.raw.tone18;
    public static int tone19 = R.raw.tone19;
    public static int tone2 = R.raw.tone2;
    public static int tone20 = R.raw.tone20;
    public static int tone21 = R.raw.tone21;
    public static int tone22 = R.raw.tone22;
    public static int tone23 = R.raw.tone23;
    public static int tone24 = R.raw.tone24;
    public static int tone25 = R.raw.tone25;
    public static int tone26 = R.raw.tone26;
    public static int tone27 = R.raw.tone27;
    public static int tone28 = R.raw.tone28;
    public static int tone29 = R.raw.tone29;
    public static int tone3 = R.raw.tone3;
    public static int tone4 = R.raw.tone4;
    public static int tone5 = R.raw.tone5;
    public static int tone6 = R.raw.tone6;
    public static int tone7 = R.raw.tone7;
    public static int tone8 = R.raw.tone8;
    public static int tone9 = R.raw.tone9;
}
