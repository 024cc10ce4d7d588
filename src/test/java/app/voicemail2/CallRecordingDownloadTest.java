package app.voicemail2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.config.AppPaths;
import app.db2.ChatGroupMessageTable;
import app.db2.ChatGroupTableOperation;
import app.util.StringHelper;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CallRecordInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.login_registe.Accounts;

/**
 * A private number's call recording: the chat asks for its address (resignRecording), the core's
 * answer starts the download of its playlist, key and encrypted audio, and the job ends, so that
 * the chat may ask again.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingDownloadTest {

    @Test
    public void aPlaylistEndingWithASegmentTagEndsItsDownload() throws Exception {
        int me = Accounts.setUpMain("pass1234");
        Context context = RuntimeEnvironment.getApplication();
        ChatGroupMessage m = new ChatGroupMessage();
        m.chatGroupId = ChatGroupTableOperation.insertChatGroup(new ChatGroup(0, 0, "7001", "0", me), context);
        m.jucoreMsgId = 1;
        m.kexinId = "7001";
        m.message = "";
        long id = ChatGroupMessageTable.insertMessage(m, context, 0);

        byte[] key = "0123456789abcdef".getBytes(UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/rec/";
        serve(server, "/rec/trial.m3u8", ("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + base + "rec.key\"\n"
                + "#EXTINF:10.0,\nrec.mp3\n#EXTINF:0.0,\n").getBytes(UTF_8));
        serve(server, "/rec/rec.key", key);
        serve(server, "/rec/rec.mp3", cipher.doFinal("the recorded call".getBytes(UTF_8)));
        server.start();
        try {
            // as resignRecording marks the message and the core answers its request
            VoiceMailDownloader.runningIds.add(id);
            ResignCallRecordURLResponse r = new ResignCallRecordURLResponse();
            r.recordInfo = new CallRecordInfo();
            r.recordInfo.url = base + "trial.m3u8";
            r.recordInfo.duration = 10;
            Jucore.getInstance().getBriveToCallback().OnResignCallRecordURLResponse(0, VoiceMailDownloader.registerValue(id), 0, "", r);

            MessengerJobsTest.await(() -> !VoiceMailDownloader.runningIds.contains(id));
            assertFalse(new File(AppPaths.voiceMailDir, "m3u8_" + id).exists());
            assertFalse("the recording is kept", StringHelper.isEmpty(ChatGroupMessageTable.getMessageById(context, id).message));
        } finally {
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
