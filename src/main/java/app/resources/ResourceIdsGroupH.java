/*
 * Keeps integer resource identifiers as public static fields, so callers read them directly, as in
 * ResourceIdsGroupH.busyTone. The fields are not final, so an assignment anywhere replaces a value
 * for every later reader.
 */
package app.resources;

import ws.cysano.im.R;

/**
 * Has only static members and no methods; being abstract, it cannot be instantiated directly.
 */
public abstract class ResourceIdsGroupH {
    /**
     * Upper A through T run consecutively from 2131755038 to 2131755057, one step per letter, so
     * upper C is 2131755040.
     */
    public static int resourceIdUpperA = 2131755038;
    public static int resourceIdUpperB = 2131755039;
    public static int resourceIdUpperC = 2131755040;
    public static int resourceIdUpperD = 2131755041;
    public static int resourceIdUpperE = 2131755042;
    public static int resourceIdUpperF = 2131755043;
    public static int resourceIdUpperG = 2131755044;
    public static int resourceIdUpperH = 2131755045;
    public static int resourceIdUpperI = 2131755046;
    public static int resourceIdUpperJ = 2131755047;
    public static int resourceIdUpperK = 2131755048;
    public static int resourceIdUpperL = 2131755049;
    public static int resourceIdUpperM = 2131755050;
    public static int resourceIdUpperN = 2131755051;
    public static int resourceIdUpperO = 2131755052;
    public static int resourceIdUpperP = 2131755053;
    public static int resourceIdUpperQ = 2131755054;
    public static int resourceIdUpperR = 2131755055;
    public static int resourceIdUpperS = 2131755056;
    public static int resourceIdUpperT = 2131755057;
    /**
     * Lower a through z start at 2131755008 and mostly step by one. They skip
     * 2131755020–2131755021 after l and 2131755024–2131755025 after n, so lower z ends at
     * 2131755037, just below upper A.
     */
    public static int resourceIdLowerA = 2131755008;
    public static int resourceIdLowerB = 2131755009;
    public static int resourceIdLowerC = 2131755010;
    public static int resourceIdLowerD = 2131755011;
    public static int resourceIdLowerE = 2131755012;
    public static int resourceIdLowerF = 2131755013;
    public static int resourceIdLowerG = 2131755014;
    public static int resourceIdLowerH = 2131755015;
    public static int resourceIdLowerI = 2131755016;
    public static int resourceIdLowerJ = 2131755017;
    public static int resourceIdLowerK = 2131755018;
    public static int resourceIdLowerL = 2131755019;
    public static int resourceIdLowerM = 2131755022;
    public static int resourceIdLowerN = 2131755023;
    public static int resourceIdLowerO = 2131755026;
    public static int resourceIdLowerP = 2131755027;
    public static int resourceIdLowerQ = 2131755028;
    public static int resourceIdLowerR = 2131755029;
    public static int resourceIdLowerS = 2131755030;
    public static int resourceIdLowerT = 2131755031;
    public static int resourceIdLowerU = 2131755032;
    public static int resourceIdLowerV = 2131755033;
    public static int resourceIdLowerW = 2131755034;
    public static int resourceIdLowerX = 2131755035;
    public static int resourceIdLowerY = 2131755036;
    public static int resourceIdLowerZ = 2131755037;

    /**
     * The named entries below take their values from the generated R when the class loads; the
     * rule tying a name to its number holds for the numbered entries above only.
     */
    public static int busyTone = R.raw.busy_tone;
    /**
     * These three read constants from the R.raw group, so their values follow the generated R
     * rather than a fixed literal here.
     */
    public static int notificationSound = R.raw.notification_sound;
    public static int ringbackTone = R.raw.ringback_tone;
}
