package gallery;

import android.app.Activity;

public class GalleryUtil {
    public static void removeDcimDuplicate(Activity arg0, String arg1) { }
}
