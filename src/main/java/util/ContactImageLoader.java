package util;

import android.widget.ImageView;

public class ContactImageLoader {
    public void loadImage(ImageView arg0, long arg1) { }
}
