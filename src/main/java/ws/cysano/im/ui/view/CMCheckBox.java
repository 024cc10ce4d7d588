package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.resources.ResourceIds;

/**
 * An ImageView that shows its state through background drawables; the state is held only in
 * checked.
 */
public class CMCheckBox extends ImageView {
    public boolean checked = false;
    public OnCheckedChangeListener checkedListener = null;

    public CMCheckBox(Context context) {
        super(context);
        // Applies the unchecked background right away, since checked starts false.
        updateBackground();
    }

    public CMCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public CMCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateBackground();
    }

    public final void updateBackground() {
        setCheckBoxBackground(checked);
    }

    /**
     * Toggles the checked state of this checkbox.
     *
     * @see #isChecked()
     * @see #setChecked(boolean)
     */
    public void toggle() {
        checked = !checked;
        setCheckBoxBackground(checked);
    }

    /**
     * Indicates the current checked state of this checkbox.
     *
     * @see #toggle()
     * @see #setChecked(boolean)
     */
    public boolean isChecked() {
        return checked;
    }

    public void setCheckBoxBackground(boolean isChecked) {
        if (isChecked) {
            setBackgroundResource(ResourceIds.checkboxChecked);
        } else {
            setBackgroundResource(ResourceIds.checkboxUnchecked);
        }
    }

    /**
     * Provide an <em>immediate</em> indication of the current checked state of
     * this checkbox.
     *
     * @see #toggle()
     * @see #isChecked()
     * @see #setChecked(boolean)
     * @param checked
     *            the new checked state of this checkbox
     */
    public void setChecked(boolean checked) {
        // Redraws only on a real change and never calls the listener; only a click notifies.
        if (this.checked != checked) {
            this.checked = checked;

            setCheckBoxBackground(this.checked);
        }
    }

    /**
     * Register a callback to be invoked when the checked state/visibility of
     * the checkbox are changed.
     *
     * @param listener
     *            OnCheckedChangeListener.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedListener = listener;
        // A null listener removes the click handler, so clicks no longer toggle the box.
        if (listener == null) {
            setOnClickListener(null);
        } else {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State flips before the callback, so the listener receives the new value.
                    checked = !checked;
                    setCheckBoxBackground(checked);
                    if (checkedListener != null) {
                        checkedListener.onCheckedChanged(CMCheckBox.this, checked);
                    }
                }
            });
        }
    }

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of the checkBox is changed.
     */
    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the CMCheckBox is changed.
         *
         * @param checkBox
         *            The checkBox whose state has changed.
         * @param isChecked
         *            The new checked state of checkBox.
         */
        public void onCheckedChanged(CMCheckBox checkBox, boolean isChecked);
    }

}
