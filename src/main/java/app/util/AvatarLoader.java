package app.util;

import android.widget.ImageView;

public class AvatarLoader {
    public void loadImage(ImageView arg0, long arg1) { }
}
