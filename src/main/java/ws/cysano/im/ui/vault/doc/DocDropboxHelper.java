package ws.cysano.im.ui.vault.doc;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.List;

import app.config.AppPaths;
import app.config.CloudKeys;
import app.core2.AppSession;
import app.db2.AppPreferences;

import syvevia.DocUtils;
import app.transfer.TransferManager;

import ws.cysano.im.model.private_doc.SyveViaData;

/**
 * The private documents' link to the user's Dropbox: one session for the app, the account's access
 * token kept per user, and the conversion of Dropbox entries into document rows (a folder's
 * description is "folder", its path is in ownerName, its revision in extra, its modified date in
 * mimeType, its size in fileSize and in docId, which the transfer screens hand on as the size).
 * It also keeps the per-user flag of the hidden contacts set-up prompt.
 */
public class DocDropboxHelper extends DropboxCallbacks {
    public static DropboxAPI<AndroidAuthSession> api;

    public static String tokenKey(int userId) {
        return "dropbox_token_key_" + userId;
    }

    public static String tokenSecret(int userId) {
        return "dropbox_token_secret_" + userId;
    }

    /** The app's Dropbox session, with the current user's stored token if there is one. */
    public static DropboxAPI getDropboxApi(Context context) {
        if (api == null) {
            AndroidAuthSession session = new AndroidAuthSession(
                    new AppKeyPair(CloudKeys.appKey, CloudKeys.secretKey), Session.AccessType.DROPBOX);
            api = new DropboxAPI<AndroidAuthSession>(session);
        }
        int userId = AppSession.getInstance().getCurrentUserId();
        String key = AppPreferences.getString2(tokenKey(userId), context);
        String secret = AppPreferences.getString2(tokenSecret(userId), context);
        if (key != null && key.length() > 0 && secret != null && secret.length() > 0) {
            api.getSession().setAccessTokenPair(new AccessTokenPair(key, secret));
        } else {
            api.getSession().unlink();
        }
        return api;
    }

    /** Whether this user has linked a Dropbox account. */
    public static boolean isLinked(Context context, int userId) {
        String key = AppPreferences.getString2(tokenKey(userId), context);
        return key != null && key.length() > 0;
    }

    /** Opens Dropbox's sign-in; the screen finishes it in onResume through isAuthenticated. */
    public static void startLink(Context context, DropboxAPI dropboxApi, int userId) {
        ((AndroidAuthSession) dropboxApi.getSession()).startAuthentication(context);
    }

    /** Keeps the token of a sign-in that just succeeded for the current user. */
    public static void restoreSession(Context context, DropboxAPI dropboxApi) {
        AndroidAuthSession session = (AndroidAuthSession) dropboxApi.getSession();
        if (session.authenticationSuccessful()) {
            session.finishAuthentication();
            AccessTokenPair tokens = session.getAccessTokenPair();
            int userId = AppSession.getInstance().getCurrentUserId();
            AppPreferences.putString2(tokenKey(userId), tokens.key, context);
            AppPreferences.putString2(tokenSecret(userId), tokens.secret, context);
        }
    }

    /** Completes a pending sign-in, then tells whether the current user is linked. */
    public static boolean isAuthenticated(Context context, DropboxAPI dropboxApi) {
        restoreSession(context, dropboxApi);
        return isLinked(context, AppSession.getInstance().getCurrentUserId());
    }

    /** True when the user is linked; otherwise starts the sign-in and returns false. */
    public static boolean checkDropboxLogin(Context context, int userId) {
        if (isLinked(context, userId)) {
            return true;
        }
        startLink(context, getDropboxApi(context), userId);
        return false;
    }

    public static SyveViaData toDoc(DropboxAPI.Entry entry) {
        SyveViaData doc = new SyveViaData();
        doc.title = entry.fileName();
        doc.ownerName = entry.path;
        doc.description = entry.isDir ? "folder" : "file";
        doc.extra = entry.rev;
        doc.mimeType = entry.modified;
        doc.fileSize = entry.bytes;
        doc.docId = entry.bytes;
        return doc;
    }

    /** Adds the rows of a folder's children (deleted ones left out). */
    public static void addEntry(DropboxAPI.Entry folder, List docs) {
        if (folder == null || folder.contents == null) {
            return;
        }
        addSearchEntries(folder.contents, docs);
    }

    /** Adds one row per entry (deleted ones left out). */
    public static void addSearchEntries(List<DropboxAPI.Entry> entries, List docs) {
        if (entries == null) {
            return;
        }
        for (DropboxAPI.Entry entry : entries) {
            if (!entry.isDeleted) {
                docs.add(toDoc(entry));
            }
        }
    }

    /** Queues the download of a folder's pictures, each shrunk to fit maxSize. */
    public static void downloadImageFolder(DropboxAPI.Entry folder, Context context, int albumCode, int maxSize,
                                           String dropboxType) {
        downloadFolder(folder, context, DocUploadJob.MODE_IMAGE, maxSize, dropboxType);
    }

    /** Queues the download of a folder's videos. */
    public static void downloadVideoFolder(DropboxAPI.Entry folder, Context context, int albumCode, String dropboxType) {
        downloadFolder(folder, context, DocUploadJob.MODE_VIDEO, 0, dropboxType);
    }

    public static void downloadFolder(DropboxAPI.Entry folder, Context context, int mode, int maxSize,
                                      String dropboxType) {
        if (folder == null || folder.contents == null) {
            return;
        }
        int userId = AppSession.getInstance().getCurrentUserId();
        DropboxAPI dropboxApi = getDropboxApi(context);
        for (DropboxAPI.Entry entry : folder.contents) {
            if (entry.isDir || entry.isDeleted) {
                continue;
            }
            String localPath = AppPaths.basePath + userId + "/temp/" + System.nanoTime();
            int id = DocUtils.saveTransfer(entry.path, localPath, true, entry.bytes, entry.rev, dropboxType);
            DocUploadJob job = new DocUploadJob(dropboxApi, entry.path, entry.rev, id, entry.bytes, localPath, null);
            job.setMode(mode);
            job.setMaxSize(maxSize);
            job.attachContext(context);
            TransferManager.getInstance().enqueue(job);
        }
    }

    public static String hiddenContactsKey(int userId) {
        return "hidden_contacts_setup_done_" + userId;
    }

    /** Whether the lock settings still offer the hidden contacts set-up to this user. */
    public static boolean needsHiddenContactsSetup(Context context, int userId) {
        return !AppPreferences.getBoolean2(hiddenContactsKey(userId), context);
    }

    public static void markHiddenContactsSetupDone(Context context) {
        AppPreferences.putBoolean2(hiddenContactsKey(AppSession.getInstance().getCurrentUserId()), true, context);
    }
}
