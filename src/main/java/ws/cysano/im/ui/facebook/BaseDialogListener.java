/*
 * Gives Facebook dialog listeners default handling: errors print their stack trace and cancel does
 * nothing, so subclasses only need onComplete.
 */
package ws.cysano.im.ui.facebook;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public abstract class BaseDialogListener implements Facebook.DialogListener {

	@Override
	public void onFacebookError(FacebookError e) {
		e.printStackTrace();
	}
	
	public void onError(DialogError e) {
		e.printStackTrace();
	}	
	@Override
	public void onCancel() {
		
	}

}
