package resources;

import ws.cysano.im.R;

/**
 * Holds dimension resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class Dimens {
    public static int avatarSize = R.dimen.avatarSize;
    public static int bannerHorizontalMargin = R.dimen.bannerHorizontalMargin;
    public static int icon_height = R.dimen.icon_height;
    public static int icon_width = R.dimen.icon_width;
    public static int indicatorWidth = R.dimen.indicatorWidth;
}
