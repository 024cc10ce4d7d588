package app.drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.g0_2;

import z.a_2;

/**
 * Static entry points for color state lists and drawables; each call is passed on unchanged.
 */
public abstract class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int id) {
        return a_2.getColorStateList(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return g0_2.g().i(context, id);
    }
}
