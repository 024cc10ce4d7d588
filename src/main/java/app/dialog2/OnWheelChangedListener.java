/*
 * Callback for wheel changes; the date dialog reads values as item indexes.
 */
package app.dialog2;

import ws.cysano.im.ui.view.WheelView;

public abstract interface OnWheelChangedListener {
    public abstract void onChanged(WheelView wheel, int oldValue, int newValue);
}
