/*
 * Serializable holder for one sequenced, timestamped payload with its size; the constructor fills
 * every field except count, which stays 0 until set.
 */
package app.data;

import java.io.Serializable;

public class DataPacket implements Serializable {

        public long timestamp;
        public int sequence;
        public byte[] payload;
        public int size;
        public int count;


        public DataPacket(int sequence, long timestamp, byte[] payload, int size){
            this.sequence = sequence;
            this.timestamp = timestamp;
            this.payload = payload;
            this.size = size;
        }

}
