/*
 * Builds a client tag by prefixing "1" to the app version with its dots removed, e.g. 3.2.1
 * becomes 1321.
 */
package app.storage;

import app.core2.AppSession;
import app.push.AppVersionUtil;

public abstract class ClientTag {
	public static String buildClientTag() {
		String appVersion = AppVersionUtil.formatVersion(AppSession.getInstance().getContext());
		return "1" + appVersion.replaceAll("\\.", "");
	}
}
