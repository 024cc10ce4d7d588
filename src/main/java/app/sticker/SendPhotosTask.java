/*
 * Sends a batch of photos picked for a chat, off the calling thread. The first Bundle carries
 * albumType plus a list whose key and element type depend on it; each item gets a fresh
 * MediaPathBuilder, is saved through PhotoUtil and, for types 2 and 3, encrypted by LocalCrypto.
 * Each saved photo is published as progress on its own, and updateChatAfterSend passes that one
 * builder to the ChatListViewActivity as a share or image message.
 */
package app.sticker;

import android.os.Bundle;

import java.util.ArrayList;

import app.chat.support.PhotoUtil;
import app.crypto2.LocalCrypto;
import app.storage.MediaPathBuilder;
import util.Tracer;
import app.util.StringHelper;

import task.BackgroundTask;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class SendPhotosTask extends BackgroundTask {
    public ChatListViewActivity chatActivity;

    public SendPhotosTask(ChatListViewActivity chatActivity) {
        this.chatActivity = chatActivity;
    }


    @Override
    public Object doInBackground(Object... args) {
        // The arguments must arrive as a Bundle array; sendPhotos reads only the first.
        return sendPhotos((Bundle[]) args);
    }

    @Override
    public void onProgressUpdate(Object... values) {
        // The cast holds because sendPhotos always publishes an explicit one-element
        // MediaPathBuilder array.
        updateChatAfterSend((MediaPathBuilder[]) values);
    }

    /**
     * An empty or missing albumType, or any value other than 1, 2 or 3, sends nothing; every path
     * that finishes returns TRUE, so failed saves show up only in the Tracer log.
     */
    public Boolean sendPhotos(Bundle... params) {
        MediaPathBuilder cpb = null;
        Bundle b = params[0];
        String type = b.getString("albumType");
        Tracer.info("SendPhotosAsync", "type = " + type);
        if (!StringHelper.isEmpty(type)) {
            if ("2".equals(type)) {
                ArrayList<PicPathSysBean> list = b.getParcelableArrayList("datas");
                for (PicPathSysBean p : list) {
                    // Null items are skipped, and so is every item while chatActivity is null,
                    // since its accountId is needed.
                    if (p == null || chatActivity == null) {
                        continue;
                    }
                    String pathSysFile = p.path;
                    cpb = new MediaPathBuilder();
                    cpb.initFilePaths();
                    cpb.photoPath = pathSysFile;
                    cpb.albumType = type;
                    boolean isValid = PhotoUtil.savePhoto(ChatListViewActivity.pendingSendCount, ChatListViewActivity.initUnreadBanner, chatActivity.accountId, cpb, true, true, p.uri);
                    Tracer.info("SendPhotosAsync", "system photo,then save photo isValid = " + isValid);

                    if (isValid) {
                        LocalCrypto lc = new LocalCrypto();
                        // Encryption and publishing happen only after savePhoto reports the
                        // builder valid.
                        lc.encryptUriToFile(cpb.photoPath, cpb.audioPath, chatActivity.accountId, p.uri);
                        publishProgress(new MediaPathBuilder[]{cpb});
                    }
                }
            } else if ("1".equals(type)) {
                ArrayList<AlbumData> list = b.getParcelableArrayList("datas");
                for (AlbumData f : list) {
                    if (f == null || chatActivity == null) {
                        continue;
                    }
                    String path = f.filePath;
                    cpb = new MediaPathBuilder();
                    cpb.initFilePaths();
                    cpb.albumType = type;
                    // Items of this type go through sendOriginal first and are saved with both
                    // flags false and no uri; no LocalCrypto step follows.
                    PhotoUtil.sendOriginal(path, chatActivity.accountId, cpb);
                    boolean isValid = PhotoUtil.savePhoto(ChatListViewActivity.pendingSendCount, ChatListViewActivity.initUnreadBanner, chatActivity.accountId, cpb, false, false, null);
                    Tracer.info("SendPhotosAsync", "Getting hidden photo isValid =  " + isValid);
                    if (isValid) {
                        publishProgress(new MediaPathBuilder[]{cpb});
                    }
                }
            } else if ("3".equals(type)) {
                ArrayList<String> list = b.getStringArrayList("imgpaths");
                // An empty path list returns early with the same TRUE the method ends with.
                if (list.size() == 0) {
                    return Boolean.TRUE;
                }
                for (String p : list) {
                    if (p == null || chatActivity == null) {
                        continue;
                    }
                    cpb = new MediaPathBuilder();
                    cpb.initFilePaths();
                    cpb.photoPath = p;
                    cpb.albumType = type;

                    boolean isValid = PhotoUtil.savePhoto(ChatListViewActivity.pendingSendCount, ChatListViewActivity.initUnreadBanner, chatActivity.accountId, cpb, true, true, null);
                    Tracer.info("SendPhotosAsync", "system photo,then save photo isValid = " + isValid);

                    if (isValid) {
                        LocalCrypto lc = new LocalCrypto();
                        lc.encryptUriFile(cpb.photoPath, cpb.audioPath, chatActivity.accountId);
                        publishProgress(new MediaPathBuilder[]{cpb});
                    }
                }
            }
        }
        return Boolean.TRUE;
    }

    public void updateChatAfterSend(MediaPathBuilder... cpb) {
        // Types 2, 3 and 1 all act alike: chatType 10 sends a share message, any other chatType an
        // image message with 2 as first argument; a null builder or another albumType does
        // nothing.
        if (cpb[0] != null && ("2".equals(cpb[0].albumType) || "3".equals(cpb[0].albumType)) && chatActivity != null) {

            if (10 == chatActivity.chatType) {
                chatActivity.sendShareMessage(cpb[0]);
            } else {
                chatActivity.sendImageMessage(2, cpb[0]);
            }
        } else if (cpb[0] != null && "1".equals(cpb[0].albumType)) {
            if (chatActivity != null) {
                if (10 == chatActivity.chatType) {
                    chatActivity.sendShareMessage(cpb[0]);
                } else {
                    chatActivity.sendImageMessage(2, cpb[0]);
                }
            }
        }

    }
}
