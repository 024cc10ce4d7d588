package util;

import app.util.BitmapUtil2;

/**
 * Sampling of pictures, as BitmapUtil2 computes it.
 */
public abstract class SampleSizeCalculator extends BitmapUtil2 {
}
