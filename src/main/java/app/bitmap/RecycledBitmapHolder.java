package app.bitmap;

public class RecycledBitmapHolder {
}
