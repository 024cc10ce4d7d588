/*
 * Keeps one SQLite table named purchase for payment records, with static methods to write, update,
 * query and delete its rows. Every method opens a writable database through DatabaseManager and
 * passes it to DatabaseManager.closeResources when done, so a call never reuses an earlier handle.
 * The insert methods build a full row from their arguments; for four listed premium product ids
 * they first delete the older rows for the same product and account, which leaves one row for each
 * pair. The update methods change check_state, or restamp the update-time column to the current
 * time. The read methods turn the first matching row, or every row, into a PurchaseRecord, a
 * ProductEntry or a Point2. findPendingPurchase and findLatestPurchase restamp the row they
 * return, and then withhold its details until a wait interval measured from that stamp has passed.
 */
package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.purchase.PurchaseRecord;
import app.db2.DatabaseManager.PurchaseColumns;
import app.data.Point2;
import app.iap.ProductEntry;
import app.util.PackageUtil;
import app.util.StringUtil;
import util.Tracer;

/**
 * Has only static members and is never instantiated here; abstract keeps callers from creating
 * instances.
 */
public abstract class PurchaseTable {
	/**
	 * Tag for the Tracer.info calls below; the error paths in the insert methods pass the same
	 * text as a literal.
	 */
	public static String logTag = "PurchaseTableOperation";

	/**
	 * Inserts one purchase row and returns whether it was stored. pkgName is written to the ticket
	 * column and token to transactionId. payAccount is added only when it is not empty, so a row
	 * without an account leaves that column unset.
	 */
	public static boolean insertPremiumPurchase(String orderId, String token, int paystate, String pkgName,
			String productid, String extra, String payType, String payAccount, Context mContext) {
		ContentValues cv = new ContentValues();
		// time is stored as a long, while the update-time column on the next line is stored as a
		// decimal string. findLatestPurchase parses both values back with Long.parseLong.
		cv.put("time", System.currentTimeMillis());
		cv.put("pay_id", orderId);
		cv.put("product_id", productid);
		cv.put("transactionId", token);
		cv.put("check_state", paystate);
		cv.put("ticket", pkgName);
		cv.put(PurchaseColumns.updateTime, String.valueOf(System.currentTimeMillis()));
		cv.put(PurchaseColumns.extra, extra);
		cv.put(PurchaseColumns.payType, payType);
        if (!StringUtil.isEmpty(payAccount)) {
            cv.put(PurchaseColumns.payAccount, payAccount);
        }


		// Called for its side effect of setting up DatabaseManager.helper, which the next line
		// reads directly.
		DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

		long rowId = 0;

		try {

            // For these four products the insert replaces any earlier row for the same account,
            // across every pay type. A null or empty payAccount matches only rows whose account
            // column is null. This is the same column the insert leaves unset in that case, so the
            // old row is found and removed.
            if(productid.equals("CM_AND_IAP_PREMIUM_FEATURES") || productid.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")
                    || productid.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || productid.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
                if(!StringUtil.isEmpty(payAccount)){
                    db.delete("purchase", "product_id = ? and "+  PurchaseColumns.payAccount + " = ?", new String[] {productid, payAccount});
                }else{
                    db.delete("purchase", "product_id = ? and "+  PurchaseColumns.payAccount + " is null", new String[] {productid});
                }
            }
			// If the delete or the insert throws, rowId keeps its starting value 0. The result
			// below then reports true, because only a -1 returned by insert yields false.
			rowId = db.insert("purchase", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeResources(db, null);
		}
		
		if (rowId == -1) {
			Tracer.error("PurchaseTableOperation", "insertPremiumPurchase failed");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores a row with a fixed pay type string. Its pkgName argument goes in as the product id,
	 * and the order id, token, ticket and extra are all empty strings.
	 */
	public static boolean insertBraintreePurchase(int paystate, String pkgName,String payAccount ,
             Context mContext){

           return insertPremiumPurchase("","",paystate,"",pkgName,"",
                   "braintree",payAccount,mContext);

	}

	/**
	 * Inserts a row with this method's fixed pay type string, an empty transactionId and empty
	 * extra, and the two bizExtra fields. The delete steps before the insert are limited to rows
	 * of that same pay type, so rows of other pay types are kept.
	 */
	public static boolean insertAndroidPayPurchase(String orderId, String bizExtra1, String bizExtra2, int paystate, String productid,
											String payAccount, String ticket, Context mContext){
		ContentValues cv = new ContentValues();
		cv.put("time", System.currentTimeMillis());
		cv.put("pay_id", orderId);
		cv.put("product_id", productid);
		cv.put("transactionId", "");
		cv.put("check_state", paystate);
		cv.put("ticket", ticket);
		cv.put(PurchaseColumns.updateTime, String.valueOf(System.currentTimeMillis()));
		cv.put(PurchaseColumns.extra, "");
		cv.put(PurchaseColumns.payType, "androidpay");
		if (!StringUtil.isEmpty(payAccount)) {
			cv.put(PurchaseColumns.payAccount, payAccount);
		}
		cv.put(PurchaseColumns.bizExtra1, bizExtra1);
		cv.put(PurchaseColumns.bizExtra2, bizExtra2);

		DatabaseManager.getInstance(mContext);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();

		long rowId = 0;

		try {

			if(productid.equals("CM_AND_IAP_PREMIUM_FEATURES") || productid.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")
					|| productid.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2") || productid.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT"))
			{
				if(!StringUtil.isEmpty(payAccount)){
					db.delete("purchase", "product_id = ? and "+  PurchaseColumns.payAccount + " = ? and "  + PurchaseColumns.payType + " = ? ",
							new String[] {productid, payAccount,"androidpay"});
				}else{
					db.delete("purchase", "product_id = ? and "+  PurchaseColumns.payAccount + " is null and "
							+  PurchaseColumns.payType + " = ? ", new String[] {productid,"androidpay"});
				}
			} else {
				// For products other than the four premium ids, a row with the same product,
				// pay_id and pay type is removed first. Inserting the same order twice therefore
				// replaces the row rather than adding a second one.
				int rows =
						db.delete("purchase", "product_id = ? and pay_id = ? and "
								+  PurchaseColumns.payType + " = ? ", new String[] {productid, orderId,"androidpay"});
				if (rows > 0) {
					Tracer.info(logTag, "delete purchase table ." + "productId = " + productid + " payload = " +orderId);
				}
			}
			rowId = db.insert("purchase", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeResources(db, null);
		}

		if (rowId == -1) {
			Tracer.error("PurchaseTableOperation", "android pay insertPremiumPurchase failed");
			return false;
		} else {
			return true;
		}
	}


	
	/**
	 * Sets the update-time column to now on every row whose ticket matches, and also on rows whose
	 * update time is an empty string. It returns true when at least one row changed.
	 * findPendingPurchase calls it so that its wait interval starts again from this new stamp.
	 */
	public static boolean markTicketUsed(String ticket, Context con) {
		if (con == null) {
			return false;
		}
		int updateRows = 0;
		SQLiteDatabase db = null;
		
		try{
			db = (DatabaseManager.getInstance(con)).getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put(PurchaseColumns.updateTime, String.valueOf(System.currentTimeMillis()));

			// The update runs inside a transaction. An exception skips setTransactionSuccessful,
			// so endTransaction in the finally block rolls back, and the count is forced to 0.
			db.beginTransaction();
			updateRows = db.update("purchase", values, "ticket = ? or "
					+ PurchaseColumns.updateTime + " = ?", new String[]{ticket , ""});
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
			updateRows = 0;
		}
		finally{
			db.endTransaction();
			DatabaseManager.closeResources(db, null);
		}
		if (updateRows > 0) {
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Same as markTicketUsed, but it matches on pay_id instead of ticket. findLatestPurchase calls
	 * it to restamp the row it has just returned.
	 */
	public static boolean markPayIdUsed(String payId, Context con) {
		if (con == null) {
			return false;
		}
		int updateRows = 0;
		SQLiteDatabase db = null;

		try{
			db = (DatabaseManager.getInstance(con)).getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(PurchaseColumns.updateTime, String.valueOf(System.currentTimeMillis()));

			db.beginTransaction();
			updateRows = db.update("purchase", values, "pay_id = ? or "
					+ PurchaseColumns.updateTime + " = ?", new String[]{payId , ""});
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
			updateRows = 0;
		}
		finally{
			db.endTransaction();
			DatabaseManager.closeResources(db, null);
		}
		if (updateRows > 0) {
			return true;
		}
		else{
			return false;
		}
	}


	/**
	 * Returns a PurchaseRecord built from the row of the fixed pay type that has the smallest
	 * update time, among five check_state values. With no matching row, the record still comes
	 * back, holding empty strings and checkState -1.
	 */
	public static PurchaseRecord findLatestPurchase(Context con){
		if (con == null) {
			return null;
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		PurchaseRecord record = new PurchaseRecord();
		String pkgname = "";
		String token = "";
		String appname = "";
		String logo1 = "";
		String accountName = "";
		String payId = "";
		String orderId = "";
		int checkState = -1;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			// The ORDER BY has no direction, so it sorts in ascending order. The row restamped
			// least recently therefore comes first, and a row just marked by markPayIdUsed moves
			// toward the end.
			cursor = db.rawQuery(new StringBuffer().append("select * from purchase where " +
					"(check_state = ? " +
					"or check_state = ? " +
					" or check_state = ? " +
					" or check_state = ? " +
					" or check_state = ? " +
					") and  " + PurchaseColumns.payType + " = ? order by " + PurchaseColumns.updateTime).toString(),
					new String[]{"96125487","10","11","13",String.valueOf(14),"androidpay"});
			if(cursor.moveToFirst()){
				// payId holds the pay type string, not the pay_id column. The real pay_id is read
				// into orderId further down.
				payId = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				String timestamp = cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
				accountName =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.payAccount));
				String date = cursor.getString(cursor.getColumnIndex("time"));
				int ticketLiveTime = 0;
				int checkableTime = 720000;
				boolean bTicketFailture = true;
				boolean bCheckable = true;

				if(!StringUtil.isEmpty(timestamp)){
					// The query already limits rows to this pay type, so this branch always runs
					// for a found row and sets the interval to 2000 ms.
					if (payId.equals("androidpay")){
						ticketLiveTime = 2 * 1000;
					}

					// bTicketFailture becomes true once the row's update stamp is at least 2000 ms
					// old. For example, a stamp 1500 ms in the past keeps it false, and the record
					// then leaves out the ticket, product and ids.
					if ((System.currentTimeMillis() - Long.parseLong(timestamp))
							>= ticketLiveTime){
						bTicketFailture = true;
					}else {
						bTicketFailture = false;
					}

					// A row in state 13 is also held back until 720000 ms, which is 12 minutes,
					// have passed since its time column was set at insertion. If the update-time
					// value is empty, neither check runs and both flags stay true.
					if (13 == checkState){
						if ((System.currentTimeMillis() - Long.parseLong(date))
								<checkableTime){
							bCheckable = false;
						}
					}
				}

				// rows still inside their wait interval only report type, state and account
				if (bTicketFailture && bCheckable){
					token = cursor.getString(cursor.getColumnIndex("ticket"));
					pkgname = cursor.getString(cursor.getColumnIndex("product_id"));
					if (payId.equals("androidpay")){
						orderId = cursor.getString(cursor.getColumnIndex("pay_id"));
						appname = cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra2));
						logo1 = cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra1));
					}
				}

			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			// Resources are closed only when both the database and the cursor were obtained. If
			// rawQuery throws, the database handle is not passed to closeResources.
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}

		// orderId is filled only when the full details were returned, so only such rows are
		// restamped. This restamp starts the 2000 ms hold again for the next call.
		if (!"".equals(orderId)){
			markPayIdUsed(orderId,con);
		}
		record.payType = payId;
		record.ticket = token;
		record.extra = "";
		record.productId = pkgname;
		record.alipayPayId = "";
		record.payId = orderId;
		record.bizExtra2 = appname;
		record.bizExtra1 = logo1;
		record.checkState = checkState;
		record.payAccount = accountName;
		return record;
	}
	/**
	 * Returns the row with the highest id for this product under the fixed pay type, in state 13
	 * or the other listed state, with a non-null pay_id. It returns null when there is no such row
	 * or when the query throws.
	 */
	public static PurchaseRecord findAndroidPayByProduct(Context con, String productId){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		PurchaseRecord record = null;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.rawQuery(new StringBuffer().append("select * from purchase where "+PurchaseColumns.payType+" = "+
					"?  and product_id = ? and (check_state = ? or check_state = ? ) and pay_id is not null  order by id desc ").toString(),
					new String[]{"androidpay",productId,"13",String.valueOf(96125487)});
			if(cursor.moveToFirst()){
				record = new PurchaseRecord();
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				record.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));

				record.payType =payType;
				record.ticket =  cursor.getString(cursor.getColumnIndex("ticket"));
				record.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				record.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				record.bizExtra2 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra2));
				record.bizExtra1 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra1));
			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}

		return record;
	}

	/**
	 * Like findAndroidPayByProduct, but for exactly one given state. The query has no ORDER BY, so
	 * when several rows match, SQLite decides which one comes first.
	 */
	public static PurchaseRecord findAndroidPayByProductAndState(Context con, String productId, int state){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		PurchaseRecord record = null;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.rawQuery(new StringBuffer().append("select * from purchase where "+PurchaseColumns.payType+" = "+
					"?  and product_id = ? and check_state = ? and pay_id is not null ").toString(),
					new String[]{"androidpay",productId,state+""});
			if(cursor.moveToFirst()){
				record = new PurchaseRecord();
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				record.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));

				record.payType =payType;
				record.ticket =  cursor.getString(cursor.getColumnIndex("ticket"));
				record.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				record.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				record.bizExtra2 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra2));
				record.bizExtra1 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra1));
			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}

		return record;
	}

	/**
	 * Looks up the row for one pay_id and product under the fixed pay type. It returns null if
	 * none exists.
	 */
	public static PurchaseRecord findAndroidPayByPayIdAndProduct(Context con, String productId, String payId){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		PurchaseRecord record = null;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.rawQuery(new StringBuffer().append("select * from purchase where pay_id = ? and "+PurchaseColumns.payType+" = "+
					"?  and product_id = ? ").toString(),
					new String[]{payId,"androidpay",productId});
			if(cursor.moveToFirst()){
				record = new PurchaseRecord();
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				record.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));

				record.payType =payType;
				record.ticket =  cursor.getString(cursor.getColumnIndex("ticket"));
				record.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				record.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				record.bizExtra2 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra2));
				record.bizExtra1 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra1));
			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}

		return record;
	}

	/**
	 * Same filter as findAndroidPayByProductAndState, ordered by id descending, so the most
	 * recently inserted matching row is returned.
	 */
	public static PurchaseRecord findLatestAndroidPayByProductAndState(Context con, String productId, int state){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		PurchaseRecord record = null;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.rawQuery(new StringBuffer().append("select * from purchase where "+PurchaseColumns.payType+" = "+
					"?  and product_id = ? and check_state = ? and pay_id is not null  order by id desc ").toString(),
					new String[]{"androidpay",productId,state+""});
			if(cursor.moveToFirst()){
				record = new PurchaseRecord();
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				record.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));

				record.payType =payType;
				record.ticket =  cursor.getString(cursor.getColumnIndex("ticket"));
				record.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				record.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				record.bizExtra2 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra2));
				record.bizExtra1 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra1));
			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}

		return record;
	}

	/**
	 * Deletes the rows for this product and pay_id under the fixed pay type whose state is either
	 * the given checkState or 14. It returns true whether or not any row was removed, and also
	 * when the delete throws. The row count is only logged.
	 */
	public static boolean deleteAndroidPayRecord(Context con, String productId, String payToken, int checkState){
		DatabaseManager.getInstance(con);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		int updateRows = 0;

		try{
			updateRows =
					db.delete("purchase", "product_id = ? and pay_id = ? and "
							+  "( check_state =? or check_state = ? ) and "+  PurchaseColumns.payType + " = ? ",
							new String[] {productId, payToken,checkState+"",String.valueOf(14),"androidpay"});
			Tracer.info(logTag, "delete android pay delete rows = " + updateRows);

		}catch(Exception e){
			e.printStackTrace();
		} finally {
			DatabaseManager.closeResources(db, null);
		}

		return true;
	}
	/**
	 * Picks the row with the smallest update time among two pay types and two check states. It
	 * returns only the pay type while that row is inside its wait interval, and otherwise the full
	 * ticket, product and pay ids. checkState is read here but not copied into the record.
	 */
	public static PurchaseRecord findPendingPurchase(Context con){

		if (con == null) {
			return null;
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		PurchaseRecord record = new PurchaseRecord();
		String pkgname = "";
		String token = "";
		String extra = "";
		String appname = "";
		String logo2 = "";
		String payId = "";
		int checkState = -1;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.rawQuery(new StringBuffer().append("select * from purchase where ( check_state = ? or check_state = ? ) and ( "+PurchaseColumns.payType+" = "+
					"? or "+PurchaseColumns.payType+" = ? ) order by "+ PurchaseColumns.updateTime).toString(),
					new String[]{"96125487","7","alipay","paypal"});
			if(cursor.moveToFirst()){
				payId = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
                String timestamp = cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				int ticketLiveTime = 0;
				boolean bTicketFailture = false;
				if(!StringUtil.isEmpty(timestamp)){
					// The wait interval depends on the pay type. The first type in the query
					// arguments gets 2000 ms. The second type gets 2000 ms in the state written
					// first in the arguments, and 120 * 60 * 1000 = 7200000 ms, which is two
					// hours, in state 7.
					if (payId.equals("alipay")){
						ticketLiveTime = 2*1000;
					} else if (payId.equals("paypal")){
						checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
						if (96125487 == checkState) {
							ticketLiveTime = 2 * 1000;

						} else {
							ticketLiveTime = 120 * 60 * 1000;
						}
					}
                    // Here bTicketFailture is true while the row is still inside its interval,
                    // which is the reverse of its meaning in findLatestPurchase. For example, a
                    // row of the second type in state 7 restamped 30 minutes ago gives 1800000 <
                    // 7200000, so it is withheld.
                    if ((System.currentTimeMillis() - Long.parseLong(timestamp))
                            >= ticketLiveTime){
						bTicketFailture = false;
					}else {
						bTicketFailture = true;
					}
				}
				// rows still inside their wait interval only report the pay type
				if (!bTicketFailture){
					token = cursor.getString(cursor.getColumnIndex("ticket"));
					pkgname = cursor.getString(cursor.getColumnIndex("product_id"));
					// The pay_id column goes into a different record field for each pay type, and
					// only the second type also carries the extra column.
					if (payId.equals("alipay")){
						appname = cursor.getString(cursor.getColumnIndex("pay_id"));
					}else if (payId.equals("paypal")){
						extra = cursor.getString(cursor.getColumnIndex(PurchaseColumns.extra));
						logo2 = cursor.getString(cursor.getColumnIndex("pay_id"));
					}
				}

			}
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}
		// Restamps every row that shares this ticket, which starts the wait interval again so the
		// same row is not handed out twice in a row. This runs after the cursor is closed, because
		// markTicketUsed opens its own database handle.
		if(!token.equals("")) {
			markTicketUsed(token, con);
		}

		record.payType = payId;
		record.ticket = token;
		record.extra = extra;
		record.productId = pkgname;
        record.alipayPayId = appname;
        record.paypalPayId = logo2;
        return record;
	}

	/**
	 * Returns check_state from the first row for the product, or -1 when there is no row, no
	 * context, or an empty product id. The loop always ends after one pass, so it acts as an if.
	 */
	public static int getCheckStateByProduct(Context con, String productId) {
		int checkState = -1;
		if (con == null || StringUtil.isEmpty(productId)) {
			return checkState;
		}
		DatabaseManager.getInstance(con);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		Cursor cursor = null;

		cursor = db.rawQuery(new StringBuffer().append("select * from purchase where product_id = ? ").toString(),
				new String[] { productId });
		while (cursor.moveToFirst()) {
			checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
			break;
		}
		DatabaseManager.closeResources(db, cursor);
		return checkState;

	}

	/**
	 * Returns a Point2 for the product's first row. posX holds check_state, and posY holds a pay
	 * type code: 0 for an empty type, 2 and 1 for the first two listed types, 4 for the
	 * chinaMobile string, and 3 for any other type. Both values stay 0 when there is no row or no
	 * context.
	 */
	public static Point2 getPurchaseStatusByProduct(Context con, String productId) {
		Point2 purchaseStatus = new Point2();
		purchaseStatus.posX = 0;
		purchaseStatus.posY = 0;
		if (con == null ) {
			return purchaseStatus;
		}
		DatabaseManager.getInstance(con);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		Cursor cursor = null;
		StringBuffer buff = new StringBuffer();
		// Outside the vault app, only rows without a pay account are considered. Rows that were
		// stored with an account are left out of this status.
		if (PackageUtil.isVaultApp(con)){
			buff.append("select * from purchase where product_id = ? ");
		}else {
			buff.append("select * from purchase where product_id = ? and " + PurchaseColumns.payAccount + " is null ");
		}
		try {
			cursor = db.rawQuery(buff.toString(), new String[]{productId});
			while (cursor.moveToFirst()) {
                purchaseStatus.posX = cursor.getInt(cursor.getColumnIndex("check_state"));
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));

				if(StringUtil.isEmpty(payType)) {
                    purchaseStatus.posY = 0;
                }else if(payType.equals("paypal")){
                    purchaseStatus.posY = 2;
                }else if(payType.equals("alipay")){
                    purchaseStatus.posY = 1;
                }else if(payType.equals("braintree")) {
                    purchaseStatus.posY = 3;
                }else if(payType.equals("creditcard")){
					purchaseStatus.posY = 3;
				}else if(payType.equals("chinaMobile")){
					purchaseStatus.posY = 4;
				}else {
					purchaseStatus.posY = 3;
                }
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeResources(db, cursor);
		}

		return purchaseStatus;
	}



	/**
	 * Lists every row of the fixed pay type whose time is after the startTime constant and whose
	 * state is 12, 4 or the other listed value, newest first. If the cursor throws, the records
	 * collected so far are returned.
	 */
	public static ArrayList listAndroidPayPurchases(Context con) {
		long startTime = 1593273600000L;
		DatabaseManager.getInstance(con);
		SQLiteDatabase db = DatabaseManager.helper.getWritableDatabase();
		ArrayList<PurchaseRecord> list = new ArrayList<PurchaseRecord>();
		Cursor cursor = null;
		try {
			cursor = db.query("purchase", null, PurchaseColumns.payType + "= ? and time > ? and ( check_state = ? or check_state = ? " +
							" or check_state = ? ) ",
					new String[] { "androidpay",startTime+"", "12",
							"96125487",
							String.valueOf(4)},
					null,
					null, "time desc");

			while (cursor.moveToNext()) {
				PurchaseRecord record = new PurchaseRecord();
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				cursor.getString(cursor.getColumnIndex(PurchaseColumns.updateTime));
				record.checkState = cursor.getInt(cursor.getColumnIndex("check_state"));

				record.payType =payType;
				record.ticket =  cursor.getString(cursor.getColumnIndex("ticket"));
				record.productId = cursor.getString(cursor.getColumnIndex("product_id"));
				record.payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				record.bizExtra2 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra2));
				record.bizExtra1 =  cursor.getString(cursor.getColumnIndex(PurchaseColumns.bizExtra1));
				list.add(record);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return list;
		} finally {
			DatabaseManager.closeResources(db, cursor);
		}
		return list;
	}

	/**
	 * Sets check_state on the rows that match both pay_id and product id. It returns true only
	 * when at least one row changed and the transaction committed.
	 */
	public static boolean updateCheckState(String payId, String productId, int checkState, Context con) {
		SQLiteDatabase db = DatabaseManager.getInstance(con).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("check_state", checkState);
		int updateRows = 0;
		try {
			db.beginTransaction();
			updateRows = db.update("purchase", values, "pay_id = ? and product_id = ? ",
					new String[]{payId, productId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			updateRows = 0;
		} finally {
			db.endTransaction();
			DatabaseManager.closeResources(db, null);
		}
		return updateRows > 0;
	}

	/**
	 * Like updateCheckState, but it matches pay_id alone, so rows for every product with that id
	 * are changed.
	 */
	public static boolean updateCheckStateByPayId(String payId, int checkState, Context con) {
		SQLiteDatabase db = DatabaseManager.getInstance(con).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("check_state", checkState);
		int updateRows = 0;
		try {
			db.beginTransaction();
			updateRows = db.update("purchase", values, "pay_id = ?  ", new String[]{payId});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			updateRows = 0;
		} finally {
			db.endTransaction();
			DatabaseManager.closeResources(db, null);
		}
		return updateRows > 0;
	}

	/**
	 * Deletes every row in the table and always returns true, including when the delete throws.
	 */
	public static boolean clearPurchases(Context con){
		SQLiteDatabase db = DatabaseManager.getInstance(con).getWritableDatabase();

		try {
            db.delete("purchase", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeResources(db, null);
		}
        return true;

	}

	/**
	 * Maps the rows for this account and product onto one ProductEntry. Each row in the loop
	 * overwrites the fields, so the result shows the last row the cursor visits. sku holds the
	 * account, title the product, type the state and price the pay_id.
	 */
	public static ProductEntry queryReceiptByUserAndProduct(Context con, String userId, String productId) {
		ProductEntry mProductEntry = new ProductEntry();
		if (con == null || StringUtil.isEmpty(userId)) {
			return mProductEntry;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.query("purchase", null, PurchaseColumns.payAccount + " = ? and product_id = ? ",
					new String[] { userId, productId }, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				String payAccount = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payAccount));
				String productid = cursor.getString(cursor.getColumnIndex("product_id"));
				int statusCode = cursor.getInt(cursor.getColumnIndex("check_state"));
				String payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
                if (!StringUtil.isEmpty(payAccount)) {
                    mProductEntry.sku = payAccount;
                } else {
                    mProductEntry.sku = userId;
                }

                if (!StringUtil.isEmpty(productid)) {
                    mProductEntry.title = productid;
                } else {
					mProductEntry.title = productId;
                }

				mProductEntry.type = statusCode;

				// A null or empty pay_id becomes an empty string here, so price is never null once
				// a row has been read.
				if (StringUtil.isEmpty(payId)) {
					payId = "";
				}
				mProductEntry.price = payId;

                // An unrecognised pay type leaves version unchanged, so it keeps the value from a
                // previous row or the value ProductEntry starts with.
                if(StringUtil.isEmpty(payType)) {
                    mProductEntry.version = 0;
                }else if(payType.equals("paypal")){
                    mProductEntry.version = 2;
                }else if(payType.equals("alipay")){
                    mProductEntry.version = 1;
                }else if(payType.equals("braintree")){
                    mProductEntry.version = 3;
				}
			}
		} catch (Exception e) {
			Tracer.info(logTag, "query gift receipt by friendalex id" + e.toString());
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}

		return mProductEntry;
	}

	/**
	 * Returns one ProductEntry for each row stored under this account, using the same field
	 * mapping as queryReceiptByUserAndProduct. Here price keeps a null pay_id as null, and title
	 * takes the column value with no fallback.
	 */
	public static List listReceiptsByUser(Context con, String userId) {
		List list = new ArrayList<>();
		if (con == null || StringUtil.isEmpty(userId)) {
			return list;
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
			cursor = db.query("purchase", null, PurchaseColumns.payAccount + " = ? ",
					new String[] { userId }, null, null, null);

			while (cursor.moveToNext()) {
				ProductEntry mProductEntry = new ProductEntry();
				String payAccount = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payAccount));
				String productid = cursor.getString(cursor.getColumnIndex("product_id"));
				int statusCode = cursor.getInt(cursor.getColumnIndex("check_state"));
				String payId = cursor.getString(cursor.getColumnIndex("pay_id"));
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				if (!StringUtil.isEmpty(payAccount)) {
					mProductEntry.sku = payAccount;
				} else {
					mProductEntry.sku = userId;
				}
				mProductEntry.title = productid;
				mProductEntry.type = statusCode;
				mProductEntry.price = payId;

				if(StringUtil.isEmpty(payType)) {
					mProductEntry.version = 0;
				}else if(payType.equals("paypal")){
					mProductEntry.version = 2;
				}else if(payType.equals("alipay")){
					mProductEntry.version = 1;
				}else if(payType.equals("braintree")){
					mProductEntry.version = 3;
				}
				list.add(mProductEntry);
			}
		} catch (Exception e) {
			Tracer.info(logTag, "query gift receipt by friendalex id" + e.toString());
		} finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
		}
		return list;
	}

	/**
	 * Reads the row for this pay_id that has the smallest update time, since the order is
	 * ascending. price is set to the payId argument rather than to the column value. Unlike the
	 * other mappings, this one also gives the fixed pay type of insertAndroidPayPurchase the
	 * version code 5.
	 */
	public static ProductEntry findLatestByPayId(Context con, String payId) {
        ProductEntry entry = new ProductEntry();
        if (con == null || StringUtil.isEmpty(payId)) {
            return entry;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
			DatabaseManager.getInstance(con);
			db = DatabaseManager.helper.getWritableDatabase();
            cursor = db.rawQuery(new StringBuffer().append("select * from purchase where pay_id = ? " +
                    "order by "+ PurchaseColumns.updateTime).toString(),
                    new String[]{payId});
            if(cursor.moveToFirst()){
                String userId = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payAccount));
                String productid = cursor.getString(cursor.getColumnIndex("product_id"));
				int statusCode = cursor.getInt(cursor.getColumnIndex("check_state"));
				cursor.getString(cursor.getColumnIndex("pay_id"));
				String payType = cursor.getString(cursor.getColumnIndex(PurchaseColumns.payType));
				if (!StringUtil.isEmpty(userId)) {
					entry.sku = userId;
				} else {
					entry.sku = "";
				}

				entry.title = productid;
				entry.type = statusCode;

                entry.price = payId;

				if(StringUtil.isEmpty(payType)) {
					entry.version = 0;
				}else if(payType.equals("paypal")){
					entry.version = 2;
				}else if(payType.equals("alipay")){
					entry.version = 1;
				}else if(payType.equals("braintree")) {
					entry.version = 3;
				}else if (payType.equals("androidpay")) {
					entry.version = 5;
				}
            }
        } catch (Exception e) {
            Tracer.info(logTag, "query gift receipt by friendalex id" + e.toString());
        } finally {
			if (db != null && cursor != null) {
				DatabaseManager.closeResources(db, cursor);
			}
        }

        return entry;
    }
}
