package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.resources.ResourceIds;

/**
 * Same as CMCheckBox but with other drawables and no change callback.
 */
public class CMCheckBoxNew extends ImageView {
    public boolean checked = false;

    public CMCheckBoxNew(Context context) {
        super(context);
        updateBackground();
    }

    public CMCheckBoxNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateBackground();
    }

    public CMCheckBoxNew(Context context, AttributeSet attrs, int defStyle) {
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
            setBackgroundResource(ResourceIds.checkboxNewChecked);
        } else {
            setBackgroundResource(ResourceIds.checkboxNewUnchecked);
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
        // Redraws only on a real change.
        if (this.checked != checked) {
            this.checked = checked;

            setCheckBoxBackground(this.checked);
        }
    }

    /**
     * Clears the click listener of this checkbox; the given listener is not
     * registered.
     *
     * @param listener
     *            CheckedChangeListener.
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        // Clicks never toggle this box, because no click handler is left.
        setOnClickListener(null);
    }

    /**
     * Interface definition for a callback to be invoked when the checked state
     * of the checkBox is changed.
     */
    public interface CheckedChangeListener {
    }

}
