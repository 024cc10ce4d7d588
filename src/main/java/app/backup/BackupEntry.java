/*
 * Plain holder for one backed-up key: its metadata plus Base64 encrypted key bytes.
 */
package app.backup;

public class BackupEntry {
	public long createTime;
	public long updateTime;
	public int kind;

	public int source;
	public String encryptedData;
}
