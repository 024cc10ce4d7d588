/*
 * Gives Facebook request listeners shared failure handling. Each of the four error callbacks logs
 * the exception message through CMTracer under the "Facebook" tag and prints the stack trace,
 * ignoring the state argument. Subclasses only supply the success callback.
 */
package ws.cysano.im.ui.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import app.util.CMTracer;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onFacebookError(FacebookError e, final Object state) {
		CMTracer.error("Facebook", e.getMessage());
		e.printStackTrace();
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e,
			final Object state) {
		CMTracer.error("Facebook", e.getMessage());
		e.printStackTrace();
	}

	@Override
	public void onIOException(IOException e, final Object state) {
		CMTracer.error("Facebook", e.getMessage());
		e.printStackTrace();
	}

	@Override
	public void onMalformedURLException(MalformedURLException e,
			final Object state) {
		CMTracer.error("Facebook", e.getMessage());
		e.printStackTrace();
	}
}
