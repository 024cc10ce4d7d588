package util;

import app.util.BitmapUtil2;

/**
 * Encodes pictures as BitmapUtil2 does.
 */
public abstract class BitmapEncoder extends BitmapUtil2 {
}
