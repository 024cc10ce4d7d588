package app.secretary;

/**
 * One row of the secretary list. Its date decides whether a date header appears above it.
 */
public class MessageItem {
	public String date;
	public String subject;
	public String content;
	
	public int messageType;
	public int groupId;
	public int position;
	public int count;
	
	public long timestamp;

	// timestamp holds the row id, messageType the type and date the time of the stored row;
	// these are its other columns.
	public int sender;
	public int level;
	public int state;
	
	public MessageItem() {}
	
	public MessageItem(String date, String content) {
		this.date = date;
		this.content = content;
	}
	
	public String getContent() {
		return this.content;
	}
}
