/*
 * Holds one SMS row of the block database and converts it both ways. readFrom copies a MessageData
 * into the record and toMessage builds a MessageData back. Each remaps the type between the
 * message codes 1001, 1002 and 1003 and the record codes 1, 4 and 1003. loadFromCursor fills the
 * record from a query cursor, looking each column up by name.
 */
package app.backup2;

import android.database.Cursor;

import app.util.StringHelper;
import app.config.AppPaths;

/**
 * SMS block row, converted to and from a MessageData object and read from a block database cursor.
 */
public class SmsRecord {

	public long rowId;
	public long messageId;
	public String sendTime;
	public String address;
	public String recipient;
	public String body;
	public String remoteKey;
	public int messageType;
	public int priority;
	public int sendState;

	public int status;
	public String thumbnail;
	public String attachment;
	public double score;
	public int flags;
	public String extra;
	public String mimeType;
	public String fileName;
	public String filePath;

	public String sourceUrl;
	public String label;
	public int duration;
	public int subType;
	public int retryCount;
	public boolean locked;
	public int groupKind;
	public String thumbPath;

	/**
	 * Extract fields from a MessageData object into this record.
	 * Address texts have the path prefix stripped.
	 */
	public void readFrom(final MessageData src) {
		this.rowId = src.rowId;
		this.messageId = src.messageId;
		this.sendTime = src.sendTime + "";
		this.remoteKey = src.remoteKey;

		// Type 1001 keeps the sender address and text with the first match of AppPaths.pathPrefix
		// removed. replaceFirst treats the prefix as a regular expression, and the match need not
		// be at the start.
		if (1001 == src.messageType) {
			if (!StringHelper.isEmpty(src.senderAddress)) {
				this.address = src.senderAddress.replaceFirst(AppPaths.pathPrefix, "");
			}
			if (!StringHelper.isEmpty(src.text)) {
				this.recipient = src.text.replaceFirst(AppPaths.pathPrefix, "");
			}
			this.messageType = 1;
		} else if (1002 == src.messageType) {
			if (!StringHelper.isEmpty(src.text)) {
				this.address = src.text.replaceFirst(AppPaths.pathPrefix, "");
			}
			this.body = src.extraText;
			this.messageType = 4;
		} else if (1003 == src.messageType) {
			this.body = src.text;
			this.messageType = 1003;
		} else {
			this.body = src.text;
			this.messageType = 0;
		}
		this.status = src.status;

		this.score = src.score;

		this.flags = src.flags;
		this.sendState = src.sendState;
		this.priority = src.priority;

		this.locked = src.locked;
		this.extra = src.extra;
		this.label = src.label;
		this.groupKind = src.groupKind;
		this.retryCount = src.retryCount;
		this.subType = src.subType;
	}

	/**
	 * Convert this record into a MessageData object, remapping type constants
	 * to the local storage format.
	 */
	public MessageData toMessage() {
		final MessageData dest = new MessageData();
		dest.rowId = this.rowId;
		dest.messageId = this.messageId;
		// An unparseable sendTime is swallowed and leaves dest.sendTime at its default.
		try {
			dest.sendTime = Long.parseLong(this.sendTime);
		} catch (final Exception e) {

		}
		// Every converted row gets category 32, which restoreMessages routes to the simple insert.
		dest.category = 32;
		dest.remoteKey = this.remoteKey;
		if (1 == this.messageType) {
			// For record type 1, only status 0 keeps the address as text; any other status gives
			// empty text and extraText.
			if (this.status == 0) {
				dest.text = this.address;
				dest.extraText = "";
			} else {
				dest.text = "";
				dest.extraText = "";
			}
			dest.messageType = 1001;
		} else if (4 == this.messageType) {
			dest.text = this.address;
			dest.extraText = this.body;
			dest.messageType = 1002;
		} else if (1003 == this.messageType || 19 == this.messageType) {
			dest.text = this.body;
			dest.messageType = 1003;
		} else {
			dest.text = this.body;
			dest.messageType = 1000;
		}
		dest.status = this.status;

		dest.score = this.score;

		dest.flags = this.flags;
		dest.sendState = this.sendState;
		dest.priority = this.priority;

		dest.locked = this.locked;
		dest.extra = this.extra;
		dest.label = this.label;
		dest.groupKind = this.groupKind;
		dest.retryCount = this.retryCount;
		dest.subType = this.subType;
		return dest;
	}

	/**
	 * remoteKey and body become "" when empty or null, while the other string columns may stay
	 * null.
	 */
	public void loadFromCursor(Cursor c) {
		this.rowId = c.getLong(c.getColumnIndex("SMS_field0"));
		this.messageId = c.getLong(c.getColumnIndex("SMS_field1"));
		this.sendTime = c.getString(c.getColumnIndex("SMS_field2"));
		this.priority = c.getInt(c.getColumnIndex("SMS_field6"));
		this.sendState = c.getInt(c.getColumnIndex("SMS_field7"));
		this.status = c.getInt(c.getColumnIndex("SMS_field8"));
		String remoteKey = c.getString(c.getColumnIndex("SMS_field3"));
		if (!StringHelper.isEmpty(remoteKey)) {
			this.remoteKey = remoteKey;
		} else {
			this.remoteKey = "";
		}
		if (!c.isNull(c.getColumnIndex("SMS_field4"))) {
			this.body = c.getString(c.getColumnIndex("SMS_field4"));
		} else {
			this.body = "";
		}
		this.score = c.getDouble(c.getColumnIndex("SMS_field5"));

		this.flags = c.getInt(c.getColumnIndex("SMS_field9"));
		this.messageType = c.getInt(c.getColumnIndex("SMS_field22"));

		// locked is only ever set to true here: when status is 0, the type is 1 and SMS_field18
		// holds a non-empty string. Otherwise it keeps its current value.
		if (0 == this.status && 1 == this.messageType) {
			if (!c.isNull(c.getColumnIndex("SMS_field18")) && !StringHelper.isEmpty(c.getString(c.getColumnIndex("SMS_field18")))) {
				this.locked = true;
			}
		}

		this.address = c.getString(c.getColumnIndex("SMS_field10"));
		this.attachment = c.getString(c.getColumnIndex("SMS_field11"));
		this.thumbnail = c.getString(c.getColumnIndex("SMS_field12"));
		this.mimeType = c.getString(c.getColumnIndex("SMS_field13"));
		this.fileName = c.getString(c.getColumnIndex("SMS_field14"));
		this.filePath = c.getString(c.getColumnIndex("SMS_field15"));
		this.sourceUrl = c.getString(c.getColumnIndex("SMS_field16"));
		this.thumbPath = c.getString(c.getColumnIndex("SMS_field17"));

		this.duration = c.getInt(c.getColumnIndex("SMS_field23"));
		this.subType = c.getInt(c.getColumnIndex("SMS_field25"));
		this.groupKind = c.getInt(c.getColumnIndex("SMS_field24"));
		this.retryCount = c.getInt(c.getColumnIndex("SMS_field26"));
	}
}
