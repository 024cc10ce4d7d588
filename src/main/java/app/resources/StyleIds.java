package app.resources;

import ws.cysano.im.R;

/**
 * Holds style resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class StyleIds {
    public static int bottomDialogAnimation = R.style.bottomDialogAnimation;
    public static int customDialog = R.style.customDialog;
    public static int dialogAnimation = R.style.dialogAnimation;
    public static int dialogTheme = R.style.dialogTheme;
    public static int numberCancelDialogAnimation = R.style.numberCancelDialogAnimation;
    public static int numberCancelDialogTheme = R.style.numberCancelDialogTheme;
    public static int sizedDialogTheme = R.style.sizedDialogTheme;
}
