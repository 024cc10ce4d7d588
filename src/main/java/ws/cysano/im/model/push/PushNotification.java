/*
 * Turns an incoming server push into an Android status-bar notification, or into a broadcast, a
 * settings flag or a secretary screen when no notification is wanted. showNotification runs a
 * fixed chain of gates: activation, the vault and migration checks, a 20-second per-sender repeat
 * filter, the online and registering state, and per-contact settings from NotificationUtil. It
 * then picks ticker text and sound per message type, builds a click intent and posts the
 * notification with the type's vibration rule. PSTN pushes (250, 252, 254) first decode base64
 * call data into KexinData.pstnCallEnv, which the text helpers later read. The class shares static
 * state: a lazily fetched NotificationManager, the id of the last posted notification and the
 * filter's timestamp map.
 */
package ws.cysano.im.model.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.R;
import ws.cysano.im.dll.FriendTableOperation;
import ws.cysano.im.dll.SettingTableOperation;
import ws.cysano.im.dll.SharedPreferencesManager;
import ws.cysano.im.model.KexinData;
import ws.cysano.im.model.call.CallLog;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.meta.BriveToVoiceMailMeta;
import app.voicemail.TransactionMessage;
import ws.cysano.im.model.others.CallState;
import ws.cysano.im.model.others.PushCallInfo;
import ws.cysano.im.model.settings.NotificationData;
import ws.cysano.im.model.settings.NotificationUtil;
import ws.cysano.im.model.settings.Security;
import ws.cysano.im.model.virtual_number.PSTNCmdTranslator;
import ws.cysano.im.model.virtual_number.call.PSTNCallManager;
import ws.cysano.im.model.virtual_number.call.dataStruct.CallCancelledNotify;
import ws.cysano.im.model.virtual_number.call.dataStruct.CallInviteCmdReceived;
import ws.cysano.im.model.virtual_number.call.dataStruct.PSTNCallEnv;
import ws.cysano.im.service.BCMsg;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;
import app.solrarex.BriveToParser;
import phone.number.PhoneNumberFormatUtil;
import app.config2.ServerConfig;
import app.premium.FeatureGate;
import ws.cysano.im.util.AppInstalledUtil;
import ws.cysano.im.util.AppSwitcher;
import ws.cysano.im.util.CMTracer;
import ws.cysano.im.util.OtherHelper;
import ws.cysano.im.util.StateUtil;
import ws.cysano.im.util.StrUtil;
import ws.cysano.im.util.Utils;
import ws.cysano.im.util.VibrateManager;

public class PushNotification {
	/**
	 * Fetched from the first Context that needs it and reused afterwards. Every method here that
	 * posts or cancels checks it for null first, so any of them can run first.
	 */
	private static NotificationManager nm = null;
	/**
	 * Id of the most recent notification. showNotification overwrites it on each call that gets
	 * past its early gates, so the one-argument clearCallingNotification cancels whatever was
	 * posted last, or id 1 if nothing has been posted yet.
	 */
	private static int notiID = 1;
	public static boolean appliving = false;
	/**
	 * Maps a "msgType:<type>_<kexinId>" key to the time in ms of the last push of that kind that
	 * was let through. Entries are only added or overwritten, never removed.
	 */
	private static HashMap<String, Long> pushFilterMap = new HashMap<String , Long>();
	
	private long msgId = 0;

	
	/**
	 * Cancels every notification this app has posted through the manager, calling notifications
	 * and message notifications alike.
	 */
	public static void clearAllNotification(Context ctx) {
		if(nm==null) {
			nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		nm.cancelAll();
	}
	/**
	 * Cancels only the id currently held in notiID. A notification posted before a later push
	 * changed notiID stays visible.
	 */
	public static void clearCallingNotification(Context ctx) {
		if(nm==null) {
			nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		nm.cancel(notiID);
	}

	/**
	 * Cancels a caller-chosen id, for a notification other than the last one posted.
	 */
	public static void clearCallingNotification(Context ctx, int notificationID) {
		if(nm==null) {
			nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		nm.cancel(notificationID);
	}
	
	/*
	 * 推送通知过滤
	 */
	public static boolean ignorePushByFilter(String msgType,String kexinId) {
		// Returns true when the same type from the same sender was let through less than 20 s ago.
		// The timestamp is refreshed only when a push passes, so the window is measured from the
		// last shown push, not from the last received one.
		boolean isIgnore = false;
		
		// Example: type "18" from id "1234" gives the key "msgType:18_1234". Each type and sender
		// pair is throttled on its own, so a type-"1" push from the same sender is not held back
		// by it.
		String filter = "msgType:" + msgType + "_" + kexinId;
		Long preTime = pushFilterMap.get(filter);
		if(preTime == null) {
			pushFilterMap.put(filter, System.currentTimeMillis()); //第一次推送不会被过滤 
		} else {
			long duration = System.currentTimeMillis() - preTime;
			CMTracer.d("PushNotification", "filter = " + filter + ", duration = " + duration );
			// Example: the first push at t=0 is stored and passes. A push at t=15000 gives a
			// duration of 15000, which is not over 20000, so it is ignored and the map stays at 0.
			// A push at t=25000 gives 25000, so it passes and the stored time becomes 25000.
			if(duration > 20000L) { //过滤后第一次 push也要通知 
				pushFilterMap.put(filter, System.currentTimeMillis());
			} else {
				isIgnore = true; //该推送被过滤    
			}
		}
		return isIgnore;
	}	
	
	/**
	 * Passes a null pushContent. Only the vault branch of the full overload reads that argument.
	 */
	public static void showNotification(Context ctx, String msgType, String kexinId, String meta, String locKey, String templateBody) {
		showNotification(ctx, msgType, kexinId, meta, locKey, null, templateBody);
	}
	
	/**
	 * Each gate below returns early without posting anything. From the migration checks on,
	 * msgType must be non-null because equals is called on it. When msgType is "1", templateBody
	 * must also be non-null.
	 */
	public static void showNotification(Context ctx, String msgType, String kexinId, String meta, String locKey, String pushContent, String templateBody) {
		CMTracer.i("showNotification", "msgType:"+msgType+",pushContent:"+pushContent+",kexinId:"+kexinId+",locKey:"+locKey+",template:"+templateBody);
		// An app that has not been activated ignores every push type, including 181.
		if(!AppSwitcher.hasActivated(ctx)) {
			CMTracer.i("PushNotification", "AppSwitcher.hasActivated is false");
			return;
		}
		
		/*
		 * Vault app only handles the 181 server push
		 */
		if(AppInstalledUtil.isVaultApp(ctx)) {
			// In the vault app only type 181 is acted on, and it never produces a status-bar
			// notification. Non-empty pushContent overrides the text looked up from locKey. If
			// both are empty, nothing happens.
			if(msgType != null && msgType.equals("181")) {
				String notiText = "";
				if(!StrUtil.isNull(locKey)) {
					notiText = getServerPush181NotiString(ctx, locKey); 
				}
				if(!StrUtil.isNull(pushContent)) {
					notiText = pushContent;
				}
				if(!StrUtil.isNull(notiText))
					dealPush181(notiText, ctx);
			}
			return ;
		}
		
		/*
		 * Pushes are not accepted while data is migrating
		 */
		if(AppInstalledUtil.isCysaNoApp(ctx) && ! KexinData.acceptPushNotification){
			CMTracer.i("PushNotification", "I am in dataMigrating, can not acceptPushNotification, skip receive msgType:"+ msgType);
			return ;
		}
		
		/*
		 * 在cover me 存在 cmn，并且已经迁移数据了的前提下，cmn接收所有推送，cover me 不再接收推送
		 */
		if(AppInstalledUtil.isCysaNoApp(ctx) && AppInstalledUtil.hasInstalledCmn(ctx) 
				&& AppInstalledUtil.cysanoDataHasMigrate(ctx)) {
			CMTracer.i("PushNotification", "I am cysano, data has migrate to cmn,and has installed cmn app, skip receive msgType:"+ msgType);
			return ;
		}
		
		//过滤绿色文件夹信息推送
		if(msgType.equals("18")){
			// Type 18 goes through the 20-second repeat filter with no exceptions.
			if(ignorePushByFilter(msgType, kexinId)) {
				return;
			}
		} else if(msgType.equals("1") && !templateBody.equals("Your CysaNo account was accessed from a new device.") 
				&& !templateBody.equals("您在新设备上登陆了CoverMe。")){ //新设备登陆信息不过滤
			// Type 1 is filtered too, except for the two exact new-device login template texts.
			// Those must always reach the user and are handled by their own branch further down.
			if(ignorePushByFilter(msgType, kexinId)) {
				return;
			}
		} else if(msgType.equals("181") && "notifyCN".equalsIgnoreCase(locKey)){//处理升级中文信息
			// A "notifyCN" locKey is matched case-insensitively. It only stores a setting flag for
			// a later upgrade notice and posts nothing.
			SettingTableOperation.saveBooleanSetting(SharedPreferencesManager.NEED_NOTICE_UPDATE_FOR_CHINESE, true, ctx);
			return;
		}
		
		//若是绿色文件夹信息，要在这里判断是否需要显示在Notification 
		if(msgType.equals("18")){
			// A type-18 push is shown only when meta is a JSON array whose first element reads as
			// the long 0. A null meta, a parse failure or any non-zero value drops it silently.
			if(meta == null){
				CMTracer.d("PushNotification", "skip showNotification");
				return;
			}
			try {
				JSONArray json = new JSONArray(meta);
				long privateId = json.getLong(0);
				if(privateId != 0){
					CMTracer.d("PushNotification", "skip showNotification");
					return;
				}
			} catch (JSONException e) {
				CMTracer.d("PushNotification", "skip showNotification");
				return;
			} 
		}

		CMTracer.d("PushNotification", "showNotification");
		KexinData data = KexinData.getInstance();
		// Read before the connection check below so that a deactivated account is also kept from
		// notifying.
		boolean beDeactive = data.getMyProfile().getHadDeactivate(ctx);

		// Notifications are for the offline case. If the app is online, in connect status 2,
		// registering or deactivated, the push is dropped here.
		if(data.isOnline || 2 == data.connectStatus || 
		         data.inRegisting || beDeactive)
		{
			// Only notify while offline, not in connect status 2, not registering and not deactivated
			CMTracer.d("PushNotification", "abort showNotification : isOnline=" + data.isOnline + " connectStatus="
					+ data.connectStatus + " inRegisting=" + data.inRegisting + " deactive=" + beDeactive);
			return;
		}
		
		NotificationUtil notiUtil = new NotificationUtil();
		NotificationData notiSet = null;
		if((msgType.equals("252") || 
				msgType.equals("250") || 
				msgType.equals("254"))){
			JSONObject jsonObject = null;
			byte[] byteArray = null;
			int subType = -1;
			try {
				// PSTN meta must be a JSON object with "info", a URL-safe, unwrapped base64
				// payload, and an int "k1" subtype. Any missing key or decode error drops the
				// push.
				jsonObject = new JSONObject(meta);
				byteArray = Base64.decode(jsonObject.getString("info"), Base64.URL_SAFE | Base64.NO_WRAP);
				subType = jsonObject.getInt("k1");
			} catch (Exception e) {
				CMTracer.i("PSTN push call", "get meta failed!");
				e.printStackTrace();
				return;
			}
			if (msgType.equals("254")) {
				int RealMsgType = 0;
				try{
					// A missing "st" key leaves RealMsgType at 0, which the container-8 case
					// treats the same as 1.
					RealMsgType =jsonObject.getInt("st");
				}catch(Exception e){
					
				}
				//convert 254 msg->container(8) and 254 msg(595,596) to 252,250 
				switch (subType) {
				// Type 254 is rewritten into one of the two types handled below. For example, k1=8
				// with st=6 becomes "250", and k1=595 becomes "252". Other subtypes, or container
				// 8 with another st, leave msgType as "254".
				case 8:
					CMTracer.i("Push", "start convert 254 msg->container(8), subType:"+ RealMsgType);
					if(RealMsgType == 1||RealMsgType == 0){
						msgType = "252";
					}else if(RealMsgType == 6){
						msgType = "250";
					}else{
						CMTracer.e("OnPSTNCallMessageIn", "Dont handle 254 msg->container(8) subType:"+ RealMsgType);
					}
					break;
				case 595:
					msgType = "252";
					break;
				case 596:
					msgType = "250";
					break;
				default:
					CMTracer.w("OnPSTNCallMessageIn", "Dont handle 254 msg subType:"+  msgType);
					break;
				}
				
			}

			// Only an invite payload is decoded with the invite deserializer. Every other type
			// reaching the else branch, an unconverted 254 included, is decoded as a cancel
			// notice.
			if(msgType.equals("252")){
				if(byteArray == null){
					return;
				}
				PSTNCmdTranslator cmdTranslator = new PSTNCmdTranslator();
				CallInviteCmdReceived receivedData = cmdTranslator.DeserialCallInviteCmdReceived(byteArray);

				// A new PSTNCallEnv replaces any earlier one before setInBoundCallEnv receives the
				// decoded invite. The 252 branches below read localPhoneNumber and the remote
				// fields from KexinData.pstnCallEnv.
				KexinData.getInstance().pstnCallEnv = new PSTNCallEnv();
				PSTNCallManager callManager = new PSTNCallManager();
				callManager.setInBoundCallEnv(receivedData);
				// The pending call is kept in KexinData beyond this method. The cancel path and
				// type 7 set it back to null.
				PushCallInfo pc = new PushCallInfo(msgType, kexinId, meta, true);
				KexinData.getInstance().pushCallInfo = pc;

				// In the foreground (not cmn) the incoming call is broadcast instead of notified
				if(StateUtil.isTopActivity(ctx) && !AppInstalledUtil.isCmnApp(ctx)){
					CMTracer.d("PushNotification", "app foreground, not cmn, private call in");
					BCMsg.send(BCMsg.ACTION_SIGNIN_INCOMING_PUSH_CALL, ctx);
					return;
				}

			}else{
				// Builds the environment for a call that ended before it was answered, from the
				// target and caller numbers in the cancel payload.
				PSTNCmdTranslator cmdTranslator = new PSTNCmdTranslator();
				CallCancelledNotify notifyData = cmdTranslator.DeserialCallCancelledNotify(byteArray);

				KexinData.getInstance().pstnCallEnv = new PSTNCallEnv();
				PSTNCallEnv callEnv = KexinData.getInstance().pstnCallEnv;
				callEnv.callDirection = 2;
				callEnv.localPhoneNumber = String.valueOf(notifyData.target);
				callEnv.localCountryCode =  Jucore.getInstance().getPhoneNumberParser().GetCountryCode(callEnv.localPhoneNumber);
				// The parser is asked a second time when it returns 0. If it still returns 0,
				// country code 1 is used, so the field is never left at 0.
				if(callEnv.localCountryCode == 0){// 自己国家码有可能是0
					callEnv.localCountryCode =  Jucore.getInstance().getPhoneNumberParser().GetCountryCode(callEnv.localPhoneNumber);
					if(callEnv.localCountryCode == 0){
						callEnv.localCountryCode = 1;
					}
				}

				// Short caller numbers are lifted into the 11-digit range before formatting. For
				// example, 123456789 becomes 10123456789, while 10123456789 is already at the
				// threshold and is left as it is.
				if(notifyData.caller < 10000000000L){
					notifyData.caller += 10000000000L;
				}
				callEnv.remotePhoneNumber = String.valueOf(notifyData.caller);
				callEnv.remoteCountryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(callEnv.remotePhoneNumber);
				if(callEnv.remoteCountryCode == 0){ 
					callEnv.remoteCountryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(callEnv.remotePhoneNumber);
					if(callEnv.remoteCountryCode == 0){
						callEnv.remoteCountryCode = 1;
					}
				}
				// A cancelled call leaves no pending push call behind.
				KexinData.getInstance().pushCallInfo = null;
			}
		} else if (msgType.equals("6")) { // 网络个人电话
			// A type-6 call is remembered like a PSTN invite. Unlike 252, it is never turned into
			// a foreground broadcast at this point.
			PushCallInfo pc = new PushCallInfo(msgType, kexinId, meta, true);
			KexinData.getInstance().pushCallInfo = pc;
		} else if (msgType.equals("7")) {
			// A type-7 push clears any remembered type-6 call.
			KexinData.getInstance().pushCallInfo = null;
		}

		if(nm==null) {
			nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// The notification is built with the legacy public fields. The branches below only add to
		// defaults, sound and flags, so the green LED (opaque ARGB 0xff00ff00) set here is kept
		// for every type.
		Notification n = new Notification();
		n.defaults |= Notification.DEFAULT_LIGHTS;
		n.ledARGB = 0xff00ff00;
		n.ledOnMS = 1000; //LED亮1s
		n.ledOffMS = 500; //LED灭500ms
		
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		// Hide mode swaps in a blank icon and, further down, drops the title. The cmn app always
		// shows the normal icon and title.
		boolean hide = Security.checkHideMode(ctx);
		if(hide && (!AppInstalledUtil.isCmnApp(ctx))){
			n.icon = R.drawable.welcome_blank_icon32;
		}else{
			n.icon = R.drawable.welcome_icon32;
		}
		n.when = System.currentTimeMillis();
		try{
			// The sender id becomes the notification id, so a new push from the same sender
			// replaces that sender's earlier notification. For example, "12345" gives id 12345. A
			// null or non-numeric id throws and falls back to 1001, and the int cast keeps only
			// the low 32 bits of the long.
			notiID = (int) Long.parseLong(kexinId);
		}catch (Exception e) {
			notiID = 1001;
		}

		String tickerText = null;
		// Read once. The incoming-call branches use it to choose between the plain default sound
		// and the custom ring, and later between the two vibration styles.
		CallState cs = KexinData.getInstance().getCallState();

		if (msgType.equals("252")) {
			// Both PSTN branches need the environment built above, because the numbers used for
			// the settings lookup and the ticker text come from it.
			if(KexinData.getInstance().pstnCallEnv == null){
				return;
			}
			if (!notiUtil.needNotification(KexinData.getInstance().pstnCallEnv.localPhoneNumber, 8)) {
				CMTracer.i("PushNotification", "ignore pstn invitation notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(KexinData.getInstance().pstnCallEnv.localPhoneNumber, 8);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
			}
			else {
				// 文本
				tickerText = notiSet.incomingMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}
				// 铃声
				if (!notiSet.incomingRingtone.equals("off")) {
					// During an ongoing call only the system default sound is added. Otherwise,
					// outside cmn, the contact's chosen ring is played with FLAG_INSISTENT, so it
					// repeats until the notification is cancelled or opened. In cmn, no sound is
					// set at all.
					if(cs.isInCalling()) {
						n.defaults |= Notification.DEFAULT_SOUND;
					} else if(!AppInstalledUtil.isCmnApp(ctx)){
						n.sound = getNotiIncomingRing(ctx, notiSet.incomingRingtone);
						n.flags |= Notification.FLAG_INSISTENT;
					}
				}
			}
		} else if (msgType.equals("250")) {
			if(KexinData.getInstance().pstnCallEnv == null){
				return;
			}
			if (!notiUtil.needNotification(KexinData.getInstance().pstnCallEnv.localPhoneNumber, 9)) {
				CMTracer.i("PushNotification", "ignore pstn missed call notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(KexinData.getInstance().pstnCallEnv.localPhoneNumber, 9);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
			}
			else {
				// 文本
				tickerText = notiSet.missCallMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}
				
				// 铃声
				if (!notiSet.incomingRingtone.equals("off")) {
					// The ring choice comes from msgTone, not from the incoming ringtone name, so
					// a missed call plays a message tone.
					n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
				}
			}
		} else if (msgType.equals("6")) {
			// Settings for type 6 are keyed by the sender id, while the PSTN types are keyed by
			// the local virtual number.
			if (!notiUtil.needNotification(kexinId, 3)) {
				CMTracer.i("PushNotification", "ignore invitation notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(kexinId, 3);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
			}
			else {
				// 文本
				tickerText = notiSet.incomingMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}
				// 铃声
				if (!notiSet.incomingRingtone.equals("off")) {
					// Type 6 never gets a custom ring. Outside a call, no sound is added here at
					// all.
					if(cs.isInCalling()) {
						n.defaults |= Notification.DEFAULT_SOUND;
					}
				}
			}
		} else if (msgType.equals("7")) {
			if (!notiUtil.needNotification(kexinId, 5)) {
				CMTracer.i("PushNotification", "ignore missed call notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(kexinId, 5);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
			}
			else {
				// 文本
				tickerText = notiSet.missCallMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}

				// 铃声
				if (!notiSet.incomingRingtone.equals("off")) {
					n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
				}
			}
		} else if (msgType.equals("253")) {
			// kexin private message notify
			// 文本
			ServerConfig sms = new ServerConfig(meta);
			// The settings key is the record id parsed from the meta's info payload, not kexinId.
			// This lets each private number carry its own notification settings.
			BriveToParser msg = new BriveToParser();
			String privateNum = msg.parseRecordWithFlag(sms.info, true).getRecordId();
			
			if (!notiUtil.needNotification(privateNum, 7)) {
				CMTracer.i("PushNotification", "ignore private msg notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(privateNum, 7);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
				// 设置声音
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			else {
				tickerText = notiSet.alertMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}

				// 铃声
				if (notiSet.msgTone != 0) {
					n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
				}
			}
		} else if("249".equals(msgType)){
			// Voice-mail settings are looked up under the receiving number, with the same key type
			// as private messages.
			BriveToVoiceMailMeta voiceMailMeta = new BriveToVoiceMailMeta(meta);
			BriveToParser deserializeData = new BriveToParser();
			TransactionMessage infoMeta = deserializeData.parseAccountRecord(voiceMailMeta.info);
			String targetPhoneNumber = infoMeta.getToPhoneNum();
			String fromPhoneNumber = infoMeta.getFromPhoneNum();

			if (!notiUtil.needNotification(targetPhoneNumber, 7)) {
				CMTracer.i("PushNotification", "ignore private voice mail msg notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(targetPhoneNumber, 7);
			// kexinId is replaced by the formatted sender number. From here on, the ticker text
			// and the click intent carry this number, while notiID was already derived from the
			// original id above.
			kexinId = PhoneNumberFormatUtil.formatPhoneNumber(fromPhoneNumber);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
				// 设置声音
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			else {
				tickerText = notiSet.alertMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}

				// 铃声
				if (notiSet.msgTone != 0) {
					n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
				}
			}
		} else if (msgType.equals("1") || 
				msgType.equals("2") || 
				msgType.equals("3") || 
				msgType.equals("4") || 
				msgType.equals("5") || 
				msgType.equals("18") || 
				msgType.equals("19") || 
				msgType.equals("60") ||
				msgType.equals("22") ||
				msgType.equals("25")) {
			
			// The new-device login notice skips the per-contact settings entirely and always plays
			// the default sound.
			if (msgType.equals("1")
					&& (templateBody.equals("Your CysaNo account was accessed from a new device.") || templateBody.equals("您在新设备上登陆了CoverMe。"))) {
				tickerText = getTemplatePushNotiString(ctx, templateBody);
				n.defaults |= Notification.DEFAULT_SOUND;
			} else if (ifMsgChatTypeSingle(msgType,meta)) {// 消息为两方消息通知

				if (!notiUtil.needNotification(kexinId, 2)) {
					CMTracer.i("PushNotification", "ignore msg notify");
					return;
				}
				notiSet = notiUtil.getNotificationSet(kexinId, 2);
				if (notiSet == null) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
					n.defaults |= Notification.DEFAULT_SOUND;
				}
				else {
					tickerText = notiSet.alertMsg;
					if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
						tickerText = getPushNotiString(ctx, msgType, kexinId);
					}

					if (notiSet.msgTone != 0) {
						n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
					}
				}
			} else {
				// notify the group message
				String circleId =getCircleIDFromMeta(meta);
				// An empty circle id cannot be looked up, so the push is then shown with default
				// text and sound rather than dropped.
				if (!StrUtil.isNull(circleId) && !notiUtil.needNotification(circleId, 4)) {

					CMTracer.i("PushNotification", "ignore group msg notify");
					return;
				}

				if (StrUtil.isNull(circleId)) {
					notiSet = null;
				}
				else {
					notiSet = notiUtil.getNotificationSet(circleId, 4);
				}
				if (notiSet == null) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
					n.defaults |= Notification.DEFAULT_SOUND;
				}
				else {
					// 文本
					tickerText = notiSet.alertGroupMessage;
					if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
						tickerText = getPushNotiString(ctx, msgType, kexinId);
					}

					// 铃声
					if (notiSet.groupMsgTone != 0) {
						n.sound = getNotiMessageRing(ctx, notiSet.groupMsgTone);
					}
				}
			}

		} else if (msgType.equals("29") || msgType.equals("30")) {
			if (!notiUtil.needNotification(kexinId, 2)) {
				CMTracer.i("PushNotification", "ignore circle or friend-invite msg notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(kexinId, 2);

			// For 29 and 30 the text always comes from getPushNotiString, and any custom text in
			// the settings is ignored. Only the tone is honoured, and a tone of 0 means the
			// default sound.
			tickerText = getPushNotiString(ctx, msgType, kexinId);
			if( notiSet == null || notiSet.msgTone == 0){
				n.defaults |= Notification.DEFAULT_SOUND;
			}else {
				n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
			}

		} else if (msgType.equals("20") || msgType.equals("21") || msgType.equals("10") || msgType.equals("28")) {
			if (!notiUtil.needNotification(kexinId, 6)) {
				CMTracer.i("PushNotification", "ignore circle or friend-invite msg notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(kexinId, 6);

			// These types always use the default sound. The settings are read only for the vibrate
			// flag used later.
			tickerText = getPushNotiString(ctx, msgType, kexinId);
			n.defaults |= Notification.DEFAULT_SOUND;
		} else if (msgType.equals("181")) {
			// 文本
			tickerText = getServerPush181NotiString(ctx, locKey);

			// 铃声
			n.defaults |= Notification.DEFAULT_SOUND;

		} else if ("40".equals(msgType)) {
			// Type 40 follows the same category-2 rules as a one-to-one chat message.
			if (!notiUtil.needNotification(kexinId, 2)) {
				CMTracer.i("PushNotification", "ignore read alert msg notify");
				return;
			}
			notiSet = notiUtil.getNotificationSet(kexinId, 2);
			if (notiSet == null) {
				tickerText = getPushNotiString(ctx, msgType, kexinId);
				n.defaults |= Notification.DEFAULT_SOUND;
			}
			else {
				tickerText = notiSet.alertMsg;
				if (null == tickerText || tickerText.equalsIgnoreCase("default")) {
					tickerText = getPushNotiString(ctx, msgType, kexinId);
				}

				if (notiSet.msgTone != 0) {
					n.sound = getNotiMessageRing(ctx, notiSet.msgTone);
				}
			}
		}else{
			// Types not listed above use the generic text lookup. For any type that lookup does
			// not cover, it returns null, and the check below then drops the push.
			tickerText = getPushNotiString(ctx, msgType, kexinId);
			n.defaults |= Notification.DEFAULT_SOUND;
		}

		// Any path that ends without text stops here. For example, type 181 with a locKey other
		// than "EB1", type 19 without custom settings text, or an unconverted 254.
		if (tickerText == null) {
			CMTracer.d("PushNotification", "abort showNotification, tickerText empty");
			return;
		}

		// Tapping the notification removes it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;

		// Clicks go back to this app as an explicit-package broadcast carrying the type, the
		// possibly rewritten kexinId and the raw meta.
		Intent intent = new Intent("ws.cysano.im.push.notification.CLICK");
		intent.putExtra("msgType", msgType);
		intent.putExtra("kexinId", kexinId);
		intent.putExtra("meta", meta);
		intent.setPackage(ctx.getPackageName());
		// The cmn app always replaces the text with one generic offline-message string, whatever
		// the type. Outside cmn, a type-6 call also sends the click broadcast right away, before
		// the notification is posted.
		if (AppInstalledUtil.isCmnApp(ctx)) {
			tickerText = ctx.getString(R.string.cmn_pushmsg_offline_receive_msg);
		}else if(msgType.equals("6")){
			ctx.sendBroadcast(intent);
		}
		
		String notifyTitle = ctx.getString(R.string.cysano);
		CMTracer.i("PushNotification", "tickerText=" + tickerText + " ,kexinId=" + kexinId + " ,msgType=" + msgType);
		n.tickerText = tickerText;
		
		
		// The notification id is the request code, so each shown notification keeps its own
		// PendingIntent. FLAG_UPDATE_CURRENT then refreshes that one's msgType, kexinId and meta.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, notiID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// hide mode shows no title
		if(hide && !(AppInstalledUtil.isCmnApp(ctx))) {
			// A null title keeps hidden-mode notifications free of the app name.
			n.setLatestEventInfo(ctx, null, tickerText, pendingIntent);
		} else {
			n.setLatestEventInfo(ctx, notifyTitle, tickerText, pendingIntent);
		}
		// Each type posts under notiID and applies its own vibration rule. Only the settings'
		// vibrate flag turns vibration on, and a null settings object means no vibration for every
		// type except the final catch-all.
		if (msgType.equals("6")) {
			
			// A type-6 push also adds a call-log row marked "missed" for the sender id,
			// timestamped with the local time as yyyy-MM-dd HH:mm:ss.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String theTime = df.format(new Date());
			int authorityId = FriendTableOperation.getAuthorityId(notiID, ctx);
			CallLog callLog = new CallLog(notiID, 1, "missed", theTime, 1, authorityId);
			callLog.addToDB(ctx);
			if (notiSet != null && notiSet.vibrate) {
				// Inside an ongoing call a single vibration is used; otherwise the incoming-call
				// vibration pattern runs.
				if(cs.isInCalling()) {
					VibrateManager.vibrate(ctx);
				} else {
					VibrateManager.VoiceIncomingCallVibrate();
				}
			}
			nm.notify(notiID, n);
			CMTracer.i("PushNotification", "notify");
		} else if (msgType.equals("7")) {

			if (notiSet != null && notiSet.vibrate) {
				VibrateManager.vibrate(ctx);
			}
			nm.notify(notiID, n);
			// Posted first, then announced by broadcast so other components can react to the
			// missed call.
			BCMsg.send(BCMsg.ACTION_MISS_VOIP_PUSH_CALL, ctx);
			CMTracer.i("PushNotification", "notify");
		} else if (msgType.equals("252")) {
			if (notiSet != null && notiSet.vibrate) {
				if(cs.isInCalling()) {
					VibrateManager.vibrate(ctx);
				} else {
					VibrateManager.VoiceIncomingCallVibrate();
				}
			}
			nm.notify(notiID, n);
			CMTracer.i("PushNotification", "notify");
		} else if (msgType.equals("250")) {
			if (notiSet != null && notiSet.vibrate) {
				VibrateManager.vibrate(ctx);
			}
			nm.notify(notiID, n);
			BCMsg.send(BCMsg.ACTION_MISS_PSTN_PUSH_CALL, ctx);
			CMTracer.i("PushNotification", "notify");
		} else if (msgType.equals("253") || msgType.equals("249")) {
			if (notiSet != null && notiSet.vibrate) {
				VibrateManager.vibrate(ctx);
			}
			nm.notify(notiID, n);
			CMTracer.i("PushNotification", "notify");
		} else if (msgType.equals("1") || 
				msgType.equals("2") || 
				msgType.equals("3") || 
				msgType.equals("4") || 
				msgType.equals("5") || 
				msgType.equals("18") || 
				msgType.equals("19") || 
				msgType.equals("60") ||
				msgType.equals("22") ||
				msgType.equals("25")) {
			if (notiSet != null && notiSet.vibrate) {
				VibrateManager.vibrate(ctx);

			}
			nm.notify(notiID, n);
			CMTracer.i("PushNotification", "notify");
		} else if (msgType.equals("29") || msgType.equals("30") || msgType.equals("20")
				|| msgType.equals("21") || msgType.equals("10") || msgType.equals("28")) {
			// 通知接收圈子或者朋友邀请
			if (notiSet != null && notiSet.vibrate) {
				VibrateManager.vibrate(ctx);
			}
			nm.notify(notiID, n);
			CMTracer.i("PushNotification", "notify");
		} else {
			// 非以上的消息,每次都震动
			VibrateManager.vibrate(ctx);
			// The catch-all types vibrate on every push, with no settings check.
			nm.notify(notiID, n);
			CMTracer.i("PushNotification", "notify");
		}
	}
	
	/**
	 * Returns true when meta is null or empty, and for type 253. Type 1 counts as one-to-one only
	 * if element 0 of the meta array is "3_0_2". Other types need element 8 to be "4_0_6". For 60,
	 * 2, 4, 5, 18 and 3, a parse failure still counts as one-to-one; for the remaining types it
	 * counts as group.
	 */
	private static boolean ifMsgChatTypeSingle(String msgType,String meta){
		boolean chatTypeSingle = true;
		if (StrUtil.isNull(meta))
			return chatTypeSingle;
		if (msgType.equals("1")) {
			try {
				// Example: a meta of ["3_0_2", ...] stays single. ["5_1_0", ...], or a meta that
				// is not a JSON array, becomes group.
				if (!(new JSONArray(meta)).getString(0).equals("3_0_2")) {
					chatTypeSingle = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				chatTypeSingle = false;
			}
		} else if(msgType.equals("253")){//私密电话信息
			
		}else if (msgType.equals("60") || msgType.equals("2") || msgType.equals("4") || msgType.equals("5")|| 	msgType.equals("18")|| msgType.equals("3")) {
			// a meta that can't be parsed still counts as single chat here
			try { 
				if (!(new JSONArray(meta)).getString(8).equals("4_0_6")) {
					chatTypeSingle = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				// Fewer than nine elements throws JSONException, which this branch treats as a
				// group message.
				if (!(new JSONArray(meta)).getString(8).equals("4_0_6")) {
					chatTypeSingle = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				chatTypeSingle = false;
			} 	
		}
		return chatTypeSingle;
	}
	
	
	/**
	 * Returns element 2 of the meta JSON array as a decimal string when it is a positive long. For
	 * example, [a, b, 42] gives "42". An empty meta, a parse failure, or 0 or a negative value
	 * gives "".
	 */
	public static String getCircleIDFromMeta(String meta) {
		String circleID = "";
		if (!StrUtil.isNull(meta)) {
			try {
				long id = (new JSONArray(meta)).getLong(2);
				if (id > 0) {
					circleID = String.valueOf(id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return circleID;
	}
	/**
	 * kexinId must be numeric, because the parseLong failure is not caught here. A sender missing
	 * from the friend table gets the default call ring.
	 */
	public static Uri getNotiIncomingRingByKId(Context ctx, String kexinId ) {
		Uri rt = null;
		Friend kexinFriend = FriendTableOperation.getFriend(Long.parseLong(kexinId), ctx);
		if(kexinFriend != null) {
			rt = getNotiIncomingRing(ctx, kexinFriend.incomeRing);
		} else {
			rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.call_1);
		}
		
		return rt;
	}
	
	/**
	 * Custom rings need premium features. Names are matched case-insensitively, so "Taiko" selects
	 * the same resource as "taiko". A null name, "default", an unknown name or no premium all give
	 * the bundled call_1 ring.
	 */
	public static Uri getNotiIncomingRing(Context ctx, String ringName) {
        Uri rt = null;
		if(ringName != null && !ringName.equalsIgnoreCase("default") && FeatureGate.hasPremiumFeatures()) {
			if(ringName.equalsIgnoreCase("ring")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.ring);
			} else if(ringName.equalsIgnoreCase("chords")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.call_cysano_1);
			} else if(ringName.equalsIgnoreCase("brisk")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.brisk);
			} else if(ringName.equalsIgnoreCase("rhythm")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.rhythm);
			} else if(ringName.equalsIgnoreCase("taiko")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.taiko);
			} else if(ringName.equalsIgnoreCase("relax")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.maybe_relax);
			} else if(ringName.equalsIgnoreCase("beach")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.beautiful_beach);
			} else if(ringName.equalsIgnoreCase("humor")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.funny_humor);
			} else if(ringName.equalsIgnoreCase("lady dy")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.call_ladydy);
			} else if(ringName.equalsIgnoreCase("les premiers")) {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.call_lespremiers);
			} else {
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.call_1);
			}
		} else {
    		rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.call_1);
    	}
		
		return rt;
	}
	/**
	 * Maps a stored tone number to a sound URI. Without premium, or for tone 1, the system default
	 * notification sound is used. Tones 2 to 29 select bundled resources.
	 */
	public static Uri getNotiMessageRing(Context ctx, int select) {
		Uri rt = null;
		// tone 1 is the system default
		if (select == 1 || !FeatureGate.hasPremiumFeatures()) {
			rt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			switch (select) {
			case 2:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.bentchimes);
				break;
			case 3:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.ascending);

				break;
			case 4:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.done);

				break;
			case 5:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.cheer);
				break;
			case 6:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.knock_knock);
				break;
			case 7:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.cuckoo_string);
				break;
			case 8:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.ringtone);
				break;
			case 9:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.drip);

				break;
			case 10:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.realize);

				break;
			case 11:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.tequila);
				break;
			case 12:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.dawn_dragon);
				break;
			case 13:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.harp);

				break;
			case 14:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.whoopsy);

				break;
			case 15:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.point_blank);
				break;
			case 16:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.rainbow);
				break;
			case 17:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.sad);

				break;
			case 18:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.u_discussed);

				break;
			case 19:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.spook);
				break;
			case 20:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.u_supply);
				break;
			case 21:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.oh_yeah);

				break;
			case 22:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.beautiful_happy);

				break;
			case 23:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.beautiful_delightdrop);
				break;
			case 24:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.beautiful_ding2);
				break;
			case 25:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.sweet);

				break;
			case 26:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.too_bad);

				break;
			case 27:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.quiz);
				break;
			case 28:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.hot);
				break;
			case 29:
				rt = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.u_need_this);
				break;
			default:
				// Numbers outside 1 to 29, such as 0 or 30, fall back to the system default
				// notification sound. showNotification only calls this method when the tone is
				// non-zero.
				rt = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
		}

		return rt;
	}
	
	/**
	 * Only the "EB1" key has text. Any other key, or null, returns null, which makes
	 * showNotification drop a type-181 push.
	 */
	public static String getServerPush181NotiString(Context ctx, String locKey) {
		String notiStr = null;
		if (locKey != null) {
			if (locKey.equals("EB1")) {
				notiStr = ctx.getString(R.string.my_account_email_actived);
			}
		}
		return notiStr;
	}

	/**
	 * Acts on a 181 notice without posting a status-bar notification. The outcome depends on
	 * whether the user is logged in locally and whether the client is online.
	 */
	public static void dealPush181(String notiStr, Context ctx) {
		KexinData data = KexinData.getInstance();
		if (data == null) {
			return;
		}
		if (notiStr == null) {
			return;
		}
		
		// Not logged in: the text is shown on the server secretary screen.
		if(!data.localLogin) {
			// 未登录时，打开服务器秘书页面显示推送内容
			CMTracer.i("push 181", "notiStr = " + notiStr);
			Intent intent = new Intent();
			intent.setClass(ctx, ServerSecretaryActivity.class);
			intent.putExtra("pushContent", notiStr);
			intent.putExtra("from", "push");
			// NEW_TASK is required because ctx may be a service or receiver rather than an
			// Activity. CLEAR_TOP reuses an existing secretary screen instead of stacking a second
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ctx.startActivity(intent);
		} else {
			if(!data.isOnline) {
				// 如果处于离线状态，启动定时器，设定时间到后连接服务器
				CMTracer.i("push 181", "offline");
				// Logged in but offline: the flag is set and the counter is started, and neither
				// fetches anything here.
				OtherHelper.setNeedOnline(true);
				OtherHelper.startDisconnectCounter();
			} else {
				CMTracer.i("push 181", "online");
				// Logged in and online: offline web messages are requested right away.
				Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0, 0, true);
			}
		}
	}
	
	/**
	 * Recognises only the two exact new-device login texts, compared case-sensitively. Any other
	 * body, or null, returns null.
	 */
	public static String getTemplatePushNotiString(Context ctx, String body) {
		String notiStr = null;
		if(body != null){
			if(body.equals("Your CysaNo account was accessed from a new device.") || body.equals("您在新设备上登陆了CoverMe。")){
				notiStr = ctx.getString(R.string.my_account_email_login_on_new_device);
			}
		}
		
		return notiStr;
	}
	
	public static String getPushNotiString(Context ctx, String msgType, String kexinId) {
		return 	getPushNotiString(ctx, msgType, kexinId, null);
	}

	/**
	 * Fills a per-type string resource with kexinId, then lets the cmn app swap it for its own
	 * text. Types 29, 30, 20 and 21 take no argument, and 21 shares 30's text. Any type not listed
	 * returns null. The pstnInfo argument is not read.
	 */
	public static String getPushNotiString(Context ctx, String msgType, String kexinId, byte[] pstnInfo) {
		String notiStr = null;
		if (msgType.equals("253")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_secretary, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("249")) {
			notiStr = ctx.getString(R.string.chat_top_notification_talk, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("40")) {
			notiStr = ctx.getString(R.string.Key_5016_received_push_switch, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr, "Key_5016");
		} else if (msgType.equals("252") || msgType.equals("250")) {
			// For 250 and 252, KexinData.pstnCallEnv must be non-null, which showNotification
			// checks before calling. The numbers are formatted with the country codes that were
			// resolved when the push was decoded.
			PSTNCallEnv pstnCallEnv = KexinData.getInstance().pstnCallEnv;
			String phoneHine = Utils.getFormatPhoneNumber(pstnCallEnv.remotePhoneNumber, pstnCallEnv.remoteCountryCode);
			String mvnoNumber = Utils.getFormatPhoneNumber(pstnCallEnv.localPhoneNumber, pstnCallEnv.localCountryCode);
			if(msgType.equals("252"))
				notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_pstn_call, phoneHine, mvnoNumber);
			else if(msgType.equals("250"))
				notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_pstn_missed_call, phoneHine);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("1") || msgType.equals("22") || msgType.equals("25")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_msg, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("2")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_photo, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("3")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_location, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("4")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_contact, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("5")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_video, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("6")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_call, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("7")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_recieve_missed_call, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("18")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_voice, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("10")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_friend_req, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("60")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_note, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("29")) {
			notiStr = ctx.getString(R.string.push_circle_invitate);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("30")) {
			notiStr = ctx.getString(R.string.push_circle_receive_message);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("20")) {
			notiStr = ctx.getString(R.string.push_circle_recommend);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("21")) {
			notiStr = ctx.getString(R.string.push_circle_receive_message);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		} else if (msgType.equals("28")) {
			notiStr = ctx.getString(R.string.kexin_pushmsg_offline_receive_friend_invite_confirm, kexinId);
			notiStr = changeToCmnPushMessage(ctx, notiStr);
		}

		// Null here means no text exists for this type. showNotification treats that as a reason
		// not to notify.
		return notiStr;
	}
	
 	/**
 	 * Used for type 40. A null text stays null. In the cmn app any non-null text becomes the
 	 * Key_6127 resource string, whatever the third argument holds.
 	 */
 	public static String changeToCmnPushMessage(Context ctx, String notiStr, String Key_5016) {
  	    if (notiStr == null) {
  	        return notiStr;
  	    }
   	    if (AppInstalledUtil.isCmnApp(ctx)) {
  	    	notiStr = ctx.getString(R.string.Key_6127_shared_a_news);
   	    }
  	 
  	    return notiStr;
 	}
	
	/**
	 * A null text stays null, so a type without text is still dropped in cmn. Any other text
	 * becomes the single cmn offline-message string.
	 */
	public static String changeToCmnPushMessage(Context ctx, String notiStr) {
	
		if (notiStr == null) {
			return notiStr;
		} 
	    if (AppInstalledUtil.isCmnApp(ctx)) {
	    	notiStr = ctx.getString(R.string.cmn_pushmsg_offline_receive_msg);
	    }
	 
		return notiStr;
	}
}
