package sync;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.core3.BroadcastActions;
import app.db2.ChatGroupMessageTable;
import app.core2.AppSession;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Fetches the parts of a composite BriveTo picture message (type 102).
 * The message text is the local path of the small copy (".../scompress/NAME.jpg"); the big copy
 * goes to the same path with "fcompress". subPath holds {"small": url, "big": url}.
 * fileProgress of the message: 0 waiting, -10 failed, -12 done.
 */
public class ChatSyncUtil extends Thread {

    public static final String ACTION_PIC_DOWNLOADED = "action_briveto_pic_downloaded";

    /** Part numbers: 1 the big copy, 2 the small copy. */
    public static final int PART_BIG = 1;
    public static final int PART_SMALL = 2;

    /** Part results per message until all of its parts are in: {finished, failed}. */
    private static final Map<Long, int[]> RESULTS = new HashMap<>();

    public final long messageId;
    public final int authorityId;
    public final String url;
    public final int part;
    /** Number of parts the message has (key count of subPath). */
    public final int partCount;
    /** Local path of the small copy; the big copy's path is derived from it. */
    public final String key;

    public ChatSyncUtil(long messageId, int authorityId, String url, int part, int partCount, String key) {
        this.messageId = messageId;
        this.authorityId = authorityId;
        this.url = url;
        this.part = part;
        this.partCount = partCount;
        this.key = key;
    }

    /** Local path of the small copy of a composite message: dir + "scompress/" + name + ".jpg". */
    public static String buildContentPath(String dir, String name) {
        return dir + "scompress/" + name + ".jpg";
    }

    /** The key of a message is its small-copy path, the message text. */
    public static String buildKey(String message) {
        return message == null ? "" : message;
    }

    public static String getUuid(String message) {
        return buildKey(message);
    }

    /** Starts the downloads of the parts listed in the message's subPath. */
    public static void syncMessage(ChatGroupMessage message, int userId) {
        if (message == null || message.subPath == null) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(message.subPath);
        } catch (Exception e) {
            return;
        }
        String key = buildKey(message.message);
        String small = json.optString("small", "");
        String big = json.optString("big", "");
        if (!small.isEmpty()) {
            new ChatSyncUtil(message.id, userId, small, PART_SMALL, json.length(), key).start();
        }
        if (!big.isEmpty()) {
            new ChatSyncUtil(message.id, userId, big, PART_BIG, json.length(), key).start();
        }
    }

    @Override
    public void run() {
        sync();
    }

    /** Downloads this part on the calling thread and records the result on the message. */
    public void sync() {
        Context context = AppSession.getInstance().getContext();
        String smallPath = buildKey(key);
        String bigPath = smallPath.replaceFirst("scompress", "fcompress");
        String target = part == PART_BIG ? bigPath : smallPath;
        boolean ok = url != null && !url.isEmpty() && !target.isEmpty() && download(url, new File(target));
        if (!ok) {
            ChatGroupMessageTable.updateColumnById(context, messageId, -10L, "fileProgress");
            finishPart(messageId, partCount, false);
            return;
        }
        // A message with one part shows the small copy full size too.
        if (part == PART_SMALL && partCount == 1 && !bigPath.equals(smallPath)) {
            ok = copy(new File(smallPath), new File(bigPath));
        }
        Boolean all = finishPart(messageId, partCount, ok);
        if (all != null) {
            ChatGroupMessageTable.updateColumnById(context, messageId, all ? -12L : -10L, "fileProgress");
            if (all) {
                Bundle extras = new Bundle();
                extras.putLong("msgId", messageId);
                extras.putInt("authorityId", authorityId);
                BroadcastActions.sendBroadcastWithBundle(ACTION_PIC_DOWNLOADED, context, extras);
            }
        }
    }

    /** Records a finished part; returns whether all parts succeeded once the last is in, else null. */
    private static Boolean finishPart(long messageId, int partCount, boolean ok) {
        synchronized (RESULTS) {
            int[] state = RESULTS.get(messageId);
            if (state == null) {
                state = new int[2];
                RESULTS.put(messageId, state);
            }
            state[0]++;
            if (!ok) {
                state[1]++;
            }
            if (state[0] < Math.min(partCount, 2)) {
                return null;
            }
            RESULTS.remove(messageId);
            return state[1] == 0;
        }
    }

    private static boolean download(String address, File target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                return write(in, target);
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean copy(File from, File to) {
        try (InputStream in = new FileInputStream(from)) {
            return write(in, to);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean write(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        File tmp = new File(target.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return tmp.renameTo(target);
    }
}
