/*
 * Static helpers that load color state lists and drawables by resource id for a given context.
 */
package app.drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;

import androidx.core.content.ContextCompat;

public abstract class ResourceCompat {
    public static ColorStateList getColorStateList(Context context, int id) {
        return ContextCompat.getColorStateList(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        // Drawables come through the appcompat resource manager singleton, not through
        // ContextCompat.
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
