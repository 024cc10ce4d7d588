package graphics;

import android.graphics.Color;

/**
 * Color conversion, interpolation and compositing helpers for Android ARGB colors.
 */
public abstract class ColorMath {
    /**
     * Per-thread scratch array, so luminance() allocates once per thread and threads never share
     * it.
     */
    public static final ThreadLocal<double[]> xyzBuffer = new ThreadLocal<>();

    /**
     * Converts sRGB channel values in [0, 255] to CIE XYZ with Y in [0, 100].
     *
     * @param outXyz destination array with length 3 tristimulus values
     */
    public static void rgbToXyz(int red, int green, int blue, double[] outXyz) {
        if (outXyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }

        double r = red / 255d;
        double g = green / 255d;
        double b = blue / 255d;

        // Linearizes each sRGB channel. For example, 128/255 ≈ 0.502 becomes
        // ((0.502+0.055)/1.055)^2.4 ≈ 0.216.
        r = (r < 0.04045d) ? (r / 12.92d) : Math.pow((r + 0.055d) / 1.055d, 2.4d);
        g = (g < 0.04045d) ? (g / 12.92d) : Math.pow((g + 0.055d) / 1.055d, 2.4d);
        b = (b < 0.04045d) ? (b / 12.92d) : Math.pow((b + 0.055d) / 1.055d, 2.4d);

        // For white (255, 255, 255) the Y row sums to 1, giving Y = 100, X = 95.05 and Z ≈ 108.9.
        outXyz[0] = (r * 0.4124d + g * 0.3576d + b * 0.1805d) * 100d;
        outXyz[1] = (r * 0.2126d + g * 0.7152d + b * 0.0722d) * 100d;
        outXyz[2] = (r * 0.0193d + g * 0.1192d + b * 0.9505d) * 100d;
    }

    /**
     * Converts CIE XYZ tristimulus values to an opaque color. Y must be in [0, 100].
     */
    public static int xyzToRgb(double x, double y, double z) {
        // Out-of-gamut XYZ values can produce channels outside [0, 1]. Negative values take the
        // linear branch and are clamped below.
        double r = (x * 3.2406d + y * -1.5372d + z * -0.4986d) / 100d;
        double g = (x * -0.9689d + y * 1.8758d + z * 0.0415d) / 100d;
        double b = (x * 0.0557d + y * -0.2040d + z * 1.0570d) / 100d;

        // 0.41666… is 1/2.4, the inverse of the linearizing exponent.
        r = (r > 0.0031308d) ? (1.055d * Math.pow(r, 0.4166666666666667d) - 0.055d) : (12.92d * r);
        g = (g > 0.0031308d) ? (1.055d * Math.pow(g, 0.4166666666666667d) - 0.055d) : (12.92d * g);
        b = (b > 0.0031308d) ? (1.055d * Math.pow(b, 0.4166666666666667d) - 0.055d) : (12.92d * b);

        return Color.rgb(
                clampChannel((int) Math.round(r * 255d), 0, 255),
                clampChannel((int) Math.round(g * 255d), 0, 255),
                clampChannel((int) Math.round(b * 255d), 0, 255));
    }

    /**
     * Interpolates between two colors in gamma RGB space.
     */
    public static int blendColors(int firstColor, int secondColor, float ratio) {
        // Ratio 0 gives firstColor and ratio 1 gives secondColor. The (int) casts truncate, so
        // halfway between 0 and 255 yields 127.
        float inverseRatio = 1f - ratio;
        float alpha = (Color.alpha(firstColor) * inverseRatio) + (Color.alpha(secondColor) * ratio);
        float red = (Color.red(firstColor) * inverseRatio) + (Color.red(secondColor) * ratio);
        float green = (Color.green(firstColor) * inverseRatio) + (Color.green(secondColor) * ratio);
        float blue = (Color.blue(firstColor) * inverseRatio) + (Color.blue(secondColor) * ratio);
        return Color.argb((int) alpha, (int) red, (int) green, (int) blue);
    }

    /**
     * Returns CIE Y luminance in the normalized [0, 1] range using linear sRGB light.
     */
    public static double luminance(int color) {
        // The result is read before any later call on this thread can overwrite the shared buffer.
        double[] xyz = getXyzBuffer();
        colorToXyz(color, xyz);
        return xyz[1] / 100d;
    }

    /**
     * Converts a color to XYZ, ignoring its alpha.
     */
    public static void colorToXyz(int color, double[] outXyz) {
        rgbToXyz(Color.red(color), Color.green(color), Color.blue(color), outXyz);
    }

    /**
     * Screen-blends two alpha values without needing float conversion.
     */
    public static int screenBlend(int overlayAlpha, int baseAlpha) {
        // Integer division floors. For example, 128 and 128 give 255 - (127*127/255) = 255 - 63 =
        // 192.
        return 255 - ((255 - overlayAlpha) * (255 - baseAlpha) / 255);
    }

    /**
     * Composites an overlay color over a base color using the Porter-Duff SRC_OVER masking math.
     * Result = src_fore + dst_back(1 - (alpha_fore))
     */
    public static int compositeOver(int overlay, int base) {
        int baseAlpha = Color.alpha(base);
        int overlayAlpha = Color.alpha(overlay);
        int outAlpha = screenBlend(overlayAlpha, baseAlpha);

        int red = blendChannel(Color.red(overlay), overlayAlpha, Color.red(base), baseAlpha, outAlpha);
        int green = blendChannel(Color.green(overlay), overlayAlpha, Color.green(base), baseAlpha, outAlpha);
        int blue = blendChannel(Color.blue(overlay), overlayAlpha, Color.blue(base), baseAlpha, outAlpha);

        return Color.argb(outAlpha, red, green, blue);
    }

    /**
     * Blends one channel of an overlay over a base, weighted by their alphas.
     */
    public static int blendChannel(int overlay, int overlayAlpha, int base, int baseAlpha, int outAlpha) {
        // outAlpha is 0 only when both inputs are fully transparent; this check avoids dividing by
        // zero.
        if (outAlpha == 0) return 0;
        // With overlayAlpha 255 the base term vanishes and the result is the overlay channel. For
        // example, (r*255*255)/(255*255) = r.
        return ((overlay * 255 * overlayAlpha) + (base * baseAlpha * (255 - overlayAlpha))) / (outAlpha * 255);
    }

    public static int clampChannel(int value, int minimum, int maximum) {
        return (value < minimum) ? minimum : Math.min(value, maximum);
    }

    public static double[] getXyzBuffer() {
        double[] xyz = xyzBuffer.get();
        if (xyz == null) {
            xyz = new double[3];
            xyzBuffer.set(xyz);
        }
        return xyz;
    }

    /**
     * Applies alpha to a rgb color
     *
     * @param color the rgb color
     * @param alpha the required alpha between 0 and 255
     * @return the adjusted color
     */
    public static int withAlpha(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Replaces the top byte with alpha and keeps the RGB bits. For example,
        // withAlpha(0xFF112233, 0x80) gives 0x80112233.
        return (alpha << 24) | (0x00ffffff & color);
    }
}
