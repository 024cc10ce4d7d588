/*
 * Flat, mutable holder for a message's fields and for call-setup values, with no methods; fields
 * left unset keep Java defaults.
 */
package records;

import java.util.Vector;

public class MessageRecord {

	public byte version = 5;

	public byte priority; //1 byte


	public long stamp; //8 bytes
	public int index;
	public int size;
	public long offset;
	public long limit;
	public byte kind;
	public short shortA;
	public short shortB;
	public String summary;
	public byte kindB;
	public int level;

	public String title;
	public String name;
	public String label;
	public byte mode;
	public short code;
	public int total;
	public byte flag;
	public int count;
	public int number;
	/**
	 * Both Vectors start empty rather than null, so callers can add to them at once; being raw,
	 * they fix no element type.
	 */
	public Vector items = new Vector();
	public byte flag2;//1 byte

	// The private-number call start that BriveToCallback fills from the gateway's answer.
	public byte callKind;
	public String callerId;
	public byte clientType;
	public byte callType;
	public byte callPrefix;
	public String callerNumber;
	/**
	 * The length and count fields (this one, sipProviderAttributeLength, securityTokenLength,
	 * sipProviderCount) are separate from the strings and Vector they describe, and nothing here
	 * keeps them in step.
	 */
	public int callerNumberLength;
	public String callPhone;
	public byte isLocalPstnCall;
	public String sipProviderAttribute;
	public int sipProviderAttributeLength;
	public int transactionId;
	public String securityToken;
	public int securityTokenLength;
	public long balance;
	public short timeToNotifyCharge;
	public short timeToNotifyBalanceExhausted;
	public byte callOption;
	public int countryCode;
	public byte mediaOption;
	public byte reservedOption;
	public byte sipProviderCount;
	public Vector sipProviders = new Vector();
}
