package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the old Google Maps add-on's MapActivity (the com.google.android.maps shared
 * library of Google devices, not served by any registry). The app only reads the field below to
 * learn whether the maps library is there; the maps it then opens are the stand-in in
 * com.google.android.gms.maps.
 */
public abstract class MapActivity extends Activity {

    /** The add-on's API version. */
    public static final int a = 1;
}
