package app.resources;

import ws.cysano.im.R;

/**
 * Values rise with the letter, and D to G are consecutive, from 2131887198 to 2131887201.
 */
public abstract class ResourceIdsGroupJ {
    public static int resourceIdLowerA = 2131886367;
    public static int resourceIdLowerB = 2131886372;
    public static int resourceIdLowerC = 2131886394;
    public static int resourceIdLowerD = 2131887198;
    public static int resourceIdLowerE = 2131887199;
    public static int resourceIdLowerF = 2131887200;
    public static int resourceIdLowerG = 2131887201;

    /**
     * The named entries below take their values from the generated R when the class loads; the
     * rule tying a name to its number holds for the numbered entries above only.
     */
    public static int dialogTheme = R.style.dialogTheme;
    public static int MyDialogBottom = R.style.MyDialogBottom;
    public static int MyDialogList = R.style.MyDialogList;
    public static int MyDialogNoTitle = R.style.MyDialogNoTitle;
}
