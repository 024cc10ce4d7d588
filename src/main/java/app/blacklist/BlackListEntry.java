/*
 * Holds one row of a black- or white-list table. The Cursor constructor reads the current row by
 * column name, the copy constructor duplicates another entry, and the setters fill a blank one.
 * Equality depends only on the specified phone number and country code, so entries with different
 * ids, names or list types still compare equal.
 */
package app.blacklist;

import android.database.Cursor;

public class BlackListEntry {
	public long id;
	public String phoneNumber;
	public String specifyPhoneNumber;
	public int whiteBlackListType;// 黑名单或白名单
	public String specifyPhoneNumberName;
	public String specifyCountryCode;
	
	/**
	 * No constructor sets this field, so it stays 0 until setStatus is called.
	 */
	public int status;

	/**
	 * The cursor must already be positioned on a row that has all six named columns. Status is not
	 * read from the row.
	 */
	public BlackListEntry(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));
		specifyPhoneNumber = cursor.getString(cursor.getColumnIndex(
				"specify_phoneNumber"));
		whiteBlackListType = cursor.getInt(cursor.getColumnIndex(
				"white_black_list_type"));
		specifyPhoneNumberName = cursor.getString(cursor.getColumnIndex(
				"specify_phoneNumber_name"));
		specifyCountryCode = cursor.getString(cursor.getColumnIndex("specify_countryCode"));
	}

	public long getId() {
		return this.id;
	}

	public int getStatus() {
		return this.status;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public String getSpecifyCountryCode() {
		return specifyCountryCode;
	}

	public String getSpecifyPhoneNumber() {
		return this.specifyPhoneNumber;
	}

	/**
	 * Only specifyPhoneNumber and specifyCountryCode are compared. Both must be non-null on this
	 * object, and the argument must be a BlackListEntry or the cast fails.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o) {
			return false;
		}

		BlackListEntry item = (BlackListEntry) o;
		return this.specifyPhoneNumber.equals(item.specifyPhoneNumber) &&
				this.specifyCountryCode.equals(item.specifyCountryCode);
	}

	public String getSpecifyPhoneNumberName() {
		return this.specifyPhoneNumberName;
	}

	public int getWhiteBlackListType() {
		return this.whiteBlackListType;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setSpecifyCountryCode(String specifyCountryCode) {
		this.specifyCountryCode = specifyCountryCode;
	}

	public void setSpecifyPhoneNumber(String specifyPhoneNumber) {
		this.specifyPhoneNumber = specifyPhoneNumber;
	}

	public void setSpecifyPhoneNumberName(String specifyPhoneNumberName) {
		this.specifyPhoneNumberName = specifyPhoneNumberName;
	}

	public void setWhiteBlackListType(int whiteBlackListType) {
		this.whiteBlackListType = whiteBlackListType;
	}

	public BlackListEntry() {
	}

	/**
	 * Copies five fields but not id or status, so the copy starts with id 0 and status 0.
	 */
	public BlackListEntry(BlackListEntry entry) {
		phoneNumber = entry.getPhoneNumber();
		specifyPhoneNumber = entry.getSpecifyPhoneNumber();
		specifyPhoneNumberName = entry.getSpecifyPhoneNumberName();
		specifyCountryCode = entry.getSpecifyCountryCode();
		whiteBlackListType = entry.getWhiteBlackListType();
	}

}
