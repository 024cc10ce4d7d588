/*
 * Encodes a GatewayInfo and a timestamp into a URL-safe, unwrapped Base64 record through the
 * BriveTo serializer from Jucore. It writes a header, reserves a short length slot, writes the
 * fields, then seeks back to fill that slot. Finally it copies the bytes up to the end position.
 */
package app.solrarex;

import android.util.Base64;

import briveto.GatewayInfo;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;

public abstract class RecordSerializer {

    public static String serializeRecord(GatewayInfo gatewayInfo, long timestamp) {
        String result = null;

        byte type = 1;

        int tempPos;
        short len;
        String msgRet;

        IBriveToInstance briveToInstance = Jucore.getInstance().getBriveToInst();
        if (briveToInstance.CreateSerializer()) {
            briveToInstance.Serialize(2);
            briveToInstance.Serialize(timestamp);
            briveToInstance.Serialize(type);
            // The placeholder's position is kept so it can be overwritten once the body size is
            // known.
            tempPos = briveToInstance.SerializeTellPos();
            len = 0;
            briveToInstance.Serialize(len);
            // The byte casts keep only the low 8 bits, so a status of 300 is written as 44.
            briveToInstance.Serialize((byte)gatewayInfo.getStatus());
            briveToInstance.Serialize(gatewayInfo.getProviderId());
            briveToInstance.Serialize(gatewayInfo.getPackageType());
            briveToInstance.Serialize(gatewayInfo.getServiceName());
            briveToInstance.Serialize((byte)gatewayInfo.getAreaCode());
            briveToInstance.Serialize(gatewayInfo.getRetryCount());
            briveToInstance.Serialize(gatewayInfo.getRemark());
            briveToInstance.Serialize(gatewayInfo.getSortOrder());
            briveToInstance.Serialize(gatewayInfo.getTitle());
            briveToInstance.Serialize(gatewayInfo.getLevel());
            briveToInstance.Serialize(gatewayInfo.getDescription());
            briveToInstance.Serialize(gatewayInfo.getQuota());
            briveToInstance.Serialize(gatewayInfo.getLimit());
            briveToInstance.Serialize(gatewayInfo.getToken());
            // The ticket's character count is written as an int ahead of the ticket itself.
            briveToInstance.Serialize(gatewayInfo.getTicket().length());
            briveToInstance.Serialize(gatewayInfo.getTicket());
            int pos = briveToInstance.SerializeTellPos();
            briveToInstance.SerializeSeek(tempPos);
            // The stored length runs from the placeholder to the end, its own bytes included:
            // tempPos 13 and pos 113 store 100. Spans above 32767 wrap negative in the short cast.
            briveToInstance.Serialize((short) (pos - tempPos));
            byte[] byteResult = briveToInstance.GetSerializeResult();

            byte[] rst = copyPrefix(byteResult, pos);
            msgRet = Base64.encodeToString(rst, Base64.NO_WRAP | Base64.URL_SAFE);
            result = msgRet;
        }
        // Runs whether or not CreateSerializer succeeded; on failure the method returns null.
        briveToInstance.DestroySerializer();

        return result;
    }
    public static byte[] copyPrefix(byte[] src, int n) {
        // Returns null for null input or a non-positive n; an n beyond src.length makes arraycopy
        // throw IndexOutOfBoundsException.
        if (src == null || n <= 0) {
            return null;
        }
        byte[] dst = new byte[n];
        System.arraycopy(src, 0, dst, 0, n);
        return dst;
    }
    
}
