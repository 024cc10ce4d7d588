/*
 * Dialog base that keeps its context only through a weak reference and shows itself only while
 * that context is a live Activity.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public abstract class SafeDialog extends Dialog {
	public WeakReference contextRef = null;

	public SafeDialog(Context context, int theme) {
		super(context, theme);
		contextRef = new WeakReference(context);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void show() {
	    // A cleared reference, a non-Activity context or a finishing activity leaves show() doing
	    // nothing, and a BadTokenException is swallowed.
	    if (null != contextRef) {
	    	Object context = contextRef.get();
	    	if (context instanceof Activity && !((Activity)context).isFinishing()) {
	    		try {
					super.show();
				} catch (WindowManager.BadTokenException e) {
					// the activity's token is no longer valid; skip showing
				}
	    	}
	    }  
	}
}
