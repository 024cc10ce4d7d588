package app.dialog2;

import android.content.Context;

/**
 * ItemAdapter under the name that the dialogs' own inner ItemAdapter classes extend.
 */
public abstract class ViewHolderAdapter extends ItemAdapter {

    public ViewHolderAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }
}
