package app.chat.store;

/**
 * A run of chat messages of one cloud block: its highest message id (start), how many messages it
 * holds (length) and the block number (flag, 0 for messages not in a block yet).
 */
public class BlockSegment {
    public int start;
    public int length;
    public int flag;

    public BlockSegment(int start, int length, int flag) {
        this.start = start;
        this.length = length;
        this.flag = flag;
    }
}
