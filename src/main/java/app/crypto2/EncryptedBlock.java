/*
 * Serializable pair of an integer version and a byte payload; toString prints both.
 */
package app.crypto2;

import java.io.Serializable;
import java.util.Arrays;

public class EncryptedBlock implements Serializable{
    public int version;
    public byte[] data;

    @Override
    public String toString () {
        return version+","+Arrays.toString(data);
    }
}
