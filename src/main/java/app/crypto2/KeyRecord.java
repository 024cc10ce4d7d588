package app.crypto2;

/**
 * One row of the "localAesKey" table: the key ownerId, encrypted (keyBytes) for the key chain of
 * secondOwnerId.
 */
public class KeyRecord {
    public String ownerId;
    public String secondOwnerId;
    public byte[] keyBytes;
}
