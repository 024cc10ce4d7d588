/*
 * Null-tolerant checks on an Intent's action, data URI query and string extras, each returning
 * false rather than throwing on null input.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;

/*
 * Intent Util
 */

public abstract class IntentUtil {
	public static boolean hasAction(Intent intent, String action) {
		if (intent == null || action == null) {
			return false;
		}

		String intentAction = intent.getAction();
		if (action.equals(intentAction)) {
			return true;
		}

		return false;
	}

	public static boolean hasQueryParam(Intent intent, String scheme, String queryKey) {
		if (intent == null || scheme == null || queryKey == null) {
			return false;
		}

		Uri data = intent.getData();
		if (data == null) {
			return false;
		}

		String intentScheme = data.getScheme();
		// Scheme comparison ignores case, so "HTTP" matches "http"; a URI without a scheme fails
		// here.
		if (!scheme.equalsIgnoreCase(intentScheme)) {
			// check scheme
			return false;
		}

		String queryValue = data.getQueryParameter(queryKey);

		// Whitespace-only values count as absent: a query value of "  " gives false.
		if (queryValue != null && queryValue.trim().length() > 0) {
			return true;
		}

		return false;
	}

	public static boolean hasStringExtra(Intent intent, String extraKey) {
		if (intent == null || extraKey == null) {
			return false;
		}

		String extra = intent.getStringExtra(extraKey);
		if (extra != null && extra.trim().length() > 0) {
			return true;
		}

		return false;
	}

}
