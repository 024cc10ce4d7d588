package app.callforward;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import records.ChainRecord;
import records.CountedRecord;
import records.ExtendedShortRecord;
import records.NamedRecord;
import records.PairedRecord;
import records.SmallRecord;
import records.StringRecord;
import records.WideExtendedRecord;

/**
 * Packs the records of the private-number call messages into the "info" text of their metadata:
 * the message id (8 bytes), then the record's public fields, those of its superclasses first and
 * each class's in name order, big-endian; a String is its UTF-8 length (4 bytes) and bytes, null
 * as length -1; a collection is its size and each element packed the same way. The bytes are
 * written as URL-safe Base64 without wrapping, which PstnMessageHandler and PushNotifier decode
 * before handing the bytes to the decode methods. Decoding yields null for bytes that don't fit.
 */
public class CallMessageEncoder {

    private static List<Field> fieldsOf(Class<?> type) {
        ArrayList<Field> all = new ArrayList<Field>();
        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            all.addAll(fieldsOf(type.getSuperclass()));
        }
        Field[] own = type.getDeclaredFields();
        Arrays.sort(own, Comparator.comparing(Field::getName));
        for (Field f : own) {
            int m = f.getModifiers();
            if (Modifier.isPublic(m) && !Modifier.isStatic(m)) {
                all.add(f);
            }
        }
        return all;
    }

    private static void write(DataOutputStream out, Object value, Class<?> type) throws IOException, IllegalAccessException {
        if (type == long.class || type == Long.class) out.writeLong(value == null ? 0 : (Long) value);
        else if (type == int.class || type == Integer.class) out.writeInt(value == null ? 0 : (Integer) value);
        else if (type == short.class || type == Short.class) out.writeShort(value == null ? 0 : (Short) value);
        else if (type == byte.class || type == Byte.class) out.writeByte(value == null ? 0 : (Byte) value);
        else if (type == boolean.class || type == Boolean.class) out.writeBoolean(value != null && (Boolean) value);
        else if (type == double.class || type == Double.class) out.writeDouble(value == null ? 0 : (Double) value);
        else if (type == String.class) {
            if (value == null) {
                out.writeInt(-1);
            } else {
                byte[] b = ((String) value).getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
            }
        } else if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            out.writeInt(items.size());
            for (Object item : items) {
                write(out, item, item.getClass());
            }
        } else if (value == null) {
            out.writeInt(-1);
        } else {
            for (Field f : fieldsOf(type)) {
                write(out, f.get(value), f.getType());
            }
        }
    }

    private static Object read(DataInputStream in, Class<?> type) throws IOException, ReflectiveOperationException {
        if (type == long.class || type == Long.class) return in.readLong();
        if (type == int.class || type == Integer.class) return in.readInt();
        if (type == short.class || type == Short.class) return in.readShort();
        if (type == byte.class || type == Byte.class) return in.readByte();
        if (type == boolean.class || type == Boolean.class) return in.readBoolean();
        if (type == double.class || type == Double.class) return in.readDouble();
        if (type == String.class) {
            int n = in.readInt();
            if (n < 0) {
                return null;
            }
            if (n > in.available()) {
                throw new EOFException();
            }
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
        Object value = type.getDeclaredConstructor().newInstance();
        for (Field f : fieldsOf(type)) {
            f.set(value, read(in, f.getType()));
        }
        return value;
    }

    /** The record packed after the message id, as Base64 text. */
    public String encode(Object record, long msgId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(msgId);
            write(out, record, record.getClass());
            out.flush();
            return Base64.encodeToString(bytes.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Acknowledges a ring notice: the pair it carried. */
    public String encodeRingAck(long first, long second, long msgId) {
        PairedRecord record = new PairedRecord();
        record.first = first;
        record.second = second;
        return encode(record, msgId);
    }

    /** A call signal for the session: the session id, then the signal text. */
    public String encodeSignal(String signal, long sessionId, long msgId) {
        StringRecord record = new StringRecord();
        record.id = sessionId;
        record.nameA = signal;
        return encode(record, msgId);
    }

    private static <T> T decode(byte[] bytes, Class<T> type) {
        if (bytes == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            in.readLong();
            return type.cast(read(in, type));
        } catch (Exception e) {
            return null;
        }
    }

    public WideExtendedRecord decodeWide(byte[] bytes) { return decode(bytes, WideExtendedRecord.class); }
    public ChainRecord decodeChain(byte[] bytes) { return decode(bytes, ChainRecord.class); }
    public CountedRecord decodeCallEnd(byte[] bytes) { return decode(bytes, CountedRecord.class); }
    public StringRecord decodeCallResponse(byte[] bytes) { return decode(bytes, StringRecord.class); }
    public SmallRecord decodeCreateResponse(byte[] bytes) { return decode(bytes, SmallRecord.class); }
    public ExtendedShortRecord decodeInvite(byte[] bytes) { return decode(bytes, ExtendedShortRecord.class); }
    public NamedRecord decodeMissedCall(byte[] bytes) { return decode(bytes, NamedRecord.class); }
    public PairedRecord decodeRingNotice(byte[] bytes) { return decode(bytes, PairedRecord.class); }
}
