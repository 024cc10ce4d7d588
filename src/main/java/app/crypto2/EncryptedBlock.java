package app.crypto2;

import java.io.Serializable;

public class EncryptedBlock implements Serializable{
    public int version;
    public byte[] data;

    @Override
    public String toString () {
        return version+","+data.toString();
    }
}
