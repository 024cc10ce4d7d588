package app.util;

import android.widget.ImageView;

public class ContactAvatarLoader {
    public void loadImage(ImageView arg0, long arg1) { }
}
