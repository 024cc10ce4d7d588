package app.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A drawable of a bitmap that the screen may recycle once it is replaced: it then draws nothing
 * instead of failing on the recycled bitmap.
 */
public class RecycledBitmapHolder extends BitmapDrawable {

    public RecycledBitmapHolder(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            super.draw(canvas);
        }
    }
}
