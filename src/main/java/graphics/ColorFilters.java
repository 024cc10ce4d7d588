/*
 * Builds a color filter that tints with one color in a given blending mode, choosing the Android
 * API by platform level. On Q and later the mode is mapped to a BlendMode; earlier versions map it
 * to a PorterDuff.Mode. When the mapping yields null, the result is null.
 */
package graphics;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;

public abstract class ColorFilters {
    public static ColorFilter createColorFilter(int color, NetworkUtil mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Object blendMode = MessageFactory.BlendModeAccess.toBlendMode(mode);
            if (blendMode != null) {
                return BlendModeFilters.createBlendModeFilter(color, blendMode);
            }
        } else {
            PorterDuff.Mode porterDuffMode = MessageFactory.toPorterDuffMode(mode);
            if (porterDuffMode != null) {
                return new PorterDuffColorFilter(color, porterDuffMode);
            }
        }
        return null;
    }

    public abstract static class BlendModeFilters {
        /**
         * blendModeObject must be a BlendMode, or the cast throws ClassCastException.
         */
        public static ColorFilter createBlendModeFilter(int color, Object blendModeObject) {
            BlendMode blendMode = (BlendMode) blendModeObject;
            return new BlendModeColorFilter(color, blendMode);
        }
    }
}
