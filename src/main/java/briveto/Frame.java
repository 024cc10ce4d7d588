/*
 * Mutable holder for frame header values. Every field is public and has a setter, but only flags
 * and timestamp have getters, so the others are read through the fields. Values are stored as
 * given with no range checks, and numbers start at zero.
 */
package briveto;

public class Frame {
    public int count;
    public long sequence;
    public byte kind;
    public short size;
    public byte flags;
    public long timestamp;
    public int code;

    public void setCount(int count) {
        this.count = count;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public void setSize(short size) {
        this.size = size;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public byte getFlags() {
        return flags;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
