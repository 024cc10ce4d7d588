/*
 * Decodes URL-safe, unwrapped Base64 records into GatewayInfo, Frame and TransactionMessage
 * objects through the BriveTo deserializer obtained from Jucore. Each parse method creates a
 * deserializer over the bytes, reads the fields strictly in sequence, copies them into a fresh
 * object and then destroys the deserializer. When creation fails, the object is returned
 * untouched, with its default field values. toDecimalString joins two unsigned 32-bit halves into
 * one decimal id.
 */
package app.solrarex;

import android.util.Base64;

import java.math.BigInteger;

import app.voicemail.TransactionMessage;

import briveto.Frame;
import briveto.GatewayInfo;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;

public class BriveToParser {

    /**
     * Full parse, including limit and token.
     */
    public GatewayInfo parseRecord(String base64Data) {
        return parseRecordWithFlag(base64Data, false);
    }

    public GatewayInfo parseRecordWithFlag(String base64Data, boolean isOnlyParseSimpleGatewayInfo) {
        GatewayInfo gatewayInfo = new GatewayInfo();

        boolean result;
        int status;
        long expireTime;
        int quota;

        // Base64.decode throws IllegalArgumentException on malformed input, and nothing in this
        // method catches it.
        byte[] data = Base64.decode(base64Data, Base64.NO_WRAP | Base64.URL_SAFE);
        IBriveToInstance briveToInstance = Jucore.getInstance().getBriveToInst();
        result = briveToInstance.CreateDeserializer(data);
        if (result) {
            status = briveToInstance.DeserializeInt();
            gatewayInfo.setStatus(status);
            expireTime = briveToInstance.DeserializeLong();
            gatewayInfo.setExpireTime(expireTime);

            // The byte and the short here are consumed and dropped, so the next read lands on the
            // package type.
            briveToInstance.DeserializeSkip(1);
            briveToInstance.DeserializeShort();
            gatewayInfo.setPackageType(briveToInstance.DeserializeInt());
            // The int just stored as package type is also the argument to DeserializeString; retry
            // count and limit play the same role for the remark and the token below.
            gatewayInfo.setServiceName(briveToInstance.DeserializeString(gatewayInfo.getPackageType()));
            gatewayInfo.setRetryCount(briveToInstance.DeserializeInt());
            gatewayInfo.setRemark(briveToInstance.DeserializeString(gatewayInfo.getRetryCount()));
            // Version, provider, quota and the optional limit and token follow only when status is
            // 2 or more; isOnlyParseSimpleGatewayInfo stops reading after quota.
            if (gatewayInfo.getStatus() >= 2) {
                gatewayInfo.setVersion(briveToInstance.DeserializeByte());
                gatewayInfo.setProviderId(briveToInstance.DeserializeByte());
                quota = briveToInstance.DeserializeInt();
                gatewayInfo.setQuota(quota);
                if (!isOnlyParseSimpleGatewayInfo) {
                    gatewayInfo.setLimit(briveToInstance.DeserializeInt());
                    gatewayInfo.setToken(briveToInstance.DeserializeString(gatewayInfo.getLimit()));
                }
            }
            briveToInstance.DestroyDeserializer();
        }

        return gatewayInfo;
    }

    public Frame parseDeviceRecord(String base64Data) {
        Frame frame = new Frame();

        boolean ret;
        int code;
        long seq;
        long timestamp;

        byte[] data = Base64.decode(base64Data, Base64.NO_WRAP | Base64.URL_SAFE);
        IBriveToInstance briveToInstance = Jucore.getInstance().getBriveToInst();
        ret = briveToInstance.CreateDeserializer(data);
        if (ret) {
            // Field order is int code, long sequence, byte kind, short size, long timestamp, int
            // count, byte flags.
            code = briveToInstance.DeserializeInt();
            frame.setCode(code);
            seq = briveToInstance.DeserializeLong();
            frame.setSequence(seq);
            frame.setKind(briveToInstance.DeserializeByte());
            frame.setSize(briveToInstance.DeserializeShort());
            timestamp = briveToInstance.DeserializeLong();
            frame.setTimestamp(timestamp);
            int count = briveToInstance.DeserializeInt();
            frame.setCount(count);
            frame.setFlags(briveToInstance.DeserializeByte());
            briveToInstance.DestroyDeserializer();
        }

        return frame;
    }

    public TransactionMessage parseAccountRecord(String base64Data) {
        TransactionMessage accountRecord = new TransactionMessage();

        boolean ret;
        int status;
        long timestamp;
        long id0;
        long id1;
        String transactionId;
        long orderIdHigh;
        long orderIdLow;
        String orderId;
        long expireTime;

        byte[] data = Base64.decode(base64Data, Base64.NO_WRAP | Base64.URL_SAFE);
        IBriveToInstance briveToInstance = Jucore.getInstance().getBriveToInst();
        ret = briveToInstance.CreateDeserializer(data);
        if (ret) {
            status = briveToInstance.DeserializeInt();
            accountRecord.setStatus(status);
            timestamp = briveToInstance.DeserializeLong();
            accountRecord.setTimestamp(timestamp);
            accountRecord.setType(briveToInstance.DeserializeByte());
            accountRecord.setPriority(briveToInstance.DeserializeShort());
            accountRecord.setCount(briveToInstance.DeserializeByte());
            // the low half comes first
            id0 = briveToInstance.DeserializeUint();
            id1 = briveToInstance.DeserializeUint();
            // Halves are passed high first, so id1 becomes the upper 32 bits.
            transactionId = toDecimalString(id1, id0);
            accountRecord.setTransactionId(transactionId);
            accountRecord.setRowCount(briveToInstance.DeserializeInt());
            // Row count doubles as the DeserializeString argument for the destination number, and
            // retry count does the same for the source number.
            accountRecord.setToPhoneNum(briveToInstance.DeserializeString(accountRecord.getRowCount()));
            accountRecord.setRetryCount(briveToInstance.DeserializeInt());
            accountRecord.setFromPhoneNum(briveToInstance.DeserializeString(accountRecord.getRetryCount()));
            // The same low-then-high order as the transaction id.
            orderIdLow = briveToInstance.DeserializeUint();
            orderIdHigh = briveToInstance.DeserializeUint();
            orderId = toDecimalString(orderIdHigh, orderIdLow);
            accountRecord.setObjectId(orderId);
            expireTime = briveToInstance.DeserializeLong();
            accountRecord.setExpireTime(expireTime);
            briveToInstance.DestroyDeserializer();
        }

        return accountRecord;
    }

    /**
     * Only the low 32 bits of each long are used. A leading zero byte keeps the BigInteger
     * non-negative: high 0 with low 0xFFFFFFFF gives 4294967295 rather than -1, and high 1 with
     * low 0 gives 4294967296.
     */
    public String toDecimalString(long high, long low) {
        byte[] result = new byte[9];
        result[0] = 0;
        result[1] = (byte) (high >> 24);
        result[2] = (byte) (high >> 16);
        result[3] = (byte) (high >> 8);
        result[4] = (byte) (high);
        result[5] = (byte) (low >> 24);
        result[6] = (byte) (low >> 16);
        result[7] = (byte) (low >> 8);
        result[8] = (byte) (low);
        BigInteger bigInt = new BigInteger(result);
        return bigInt.toString();
    }

}
