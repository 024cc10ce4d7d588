package app.chat3;

import android.content.Context;

import app.util.CMTracer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * A text message (type 101) whose body is GZIP-compressed: the body is expanded and the message
 * handled as an ordinary text message. A body that does not expand is dropped.
 */
public class CompressedGroupMessageReceiver {
    public void handleMessage(Context context, IncomingMessage message, IJucoreServiceCallback callback, IncomingGroupMessage groupMessage) {
        byte[] body = message.msg.pUTF8_Content;
        if (body == null) {
            return;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            message.msg.pUTF8_Content = out.toByteArray();
            message.msg.msgContentLen = message.msg.pUTF8_Content.length;
        } catch (IOException e) {
            CMTracer.info("CompressedGroupMessageReceiver", "bad body, msgId = " + message.msg.msgId);
            return;
        }
        new GroupMessageReceiver().handleMessage(context, message, callback, groupMessage);
    }
}
