package app.im.core.util;

import android.content.Context;

/**
 * The store page of an app package, which the migration opens to get the new app: the caller
 * swaps its own package name in the link for the new app's. Empty for an empty package name.
 */
public class ApkUrlResolver {

    public static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";

    public String resolveDownloadUrl(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return "";
        }
        return STORE_PAGE + packageName;
    }
}
