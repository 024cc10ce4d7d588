/*
 * Holds one call plan record for a phone number: minute and text allowances with usage counters,
 * validity times, subscription product, and gift and renewal data. All fields are public and the
 * class has no behavior.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class Callplan {
	public String phoneNum;
	public int planId;
	public int status;
	public int maxTotalMinutes;
	public int usedMinutesIn;
	public int usedMinutesOut;
	public long startTime;
	public long endTime;
	
	/**
	 * May hold -1 or -2, which MyBalanceInfo.convertIosSubPlan treats as markers instead of
	 * counts.
	 */
	public int maxTotalTexts;
	public int usedTextsIn;
	public int usedTextsOut;
	public String subscriptionReceipt; // 所对应的订阅收据
	public String productId; //所对应的订阅
	
	public int expiration;
	public boolean autoRenew;
	public long giftSender;		//赠送方
	public int giftFlag;			//是否赠送方
	public int planType;
	public String planName;
	public int[] callScope;
	public int[] textScope;
	public int freeTrial;
}
