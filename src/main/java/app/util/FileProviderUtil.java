package app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;

import ws.cysano.im.ui.KexinApp;

public abstract class FileProviderUtil
{
    public static Intent attachFileUri(Context context, File file, Intent intent, String mimeType)
    {
        if ((context == null) || (file == null) || (intent == null) || (TextUtils.isEmpty(mimeType))) {
            return null;
        }
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        Uri fileUri = FileProvider.getUriForFile(context, getAuthority(context), file);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(fileUri, mimeType);
        return intent;
    }

    public static Uri getFileUri(Context context, File file)
    {
        if ((context == null) || (file == null)) {
            return null;
        }
        return FileProvider.getUriForFile(context, getAuthority(context), file);
    }
    
    public static Uri getAppFileUri(File file)
    {
        Context context = KexinApp.getInstance();
        return getFileUri(context, file);
    }

    public static String getAuthority(Context context)
    {
        if (context != null) {
            // For package "a.b" this gives "a.b.fileprovider", which has to match the provider
            // authority declared in the manifest.
            return context.getPackageName() + ".fileprovider";
        }
        return null;
    }
}
