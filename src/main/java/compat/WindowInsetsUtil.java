package compat;

import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.WindowInsetsCompat;

/**
 * The platform's window insets as androidx's WindowInsetsCompat.
 */
public abstract class WindowInsetsUtil {

    public static WindowInsetsCompat toCompat(WindowInsets insets, View view) {
        return WindowInsetsCompat.toWindowInsetsCompat(insets, view);
    }
}
