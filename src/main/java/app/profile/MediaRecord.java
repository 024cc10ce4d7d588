/*
 * Mutable holder for one record row; MediaRecordList fills its list with these from the user DAO.
 */
package app.profile;

public class MediaRecord {
	public int recordId;
	public int type;
	public String name;
	public int size;
	public String path;
	
	public String thumbPath;
	
	public String hash;
	public int status;
	public byte[] data;	
	public String mimeType;

	// parentId column of the kexinuser table
	public int parentId;
}
