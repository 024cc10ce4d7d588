/*
 * Serves two roles. As an activity, it is opened by a link carrying a k query parameter: onCreate
 * parses the invite code into AppSession fields and the contact cache, and onResume routes to the
 * welcome, sign-in or main screen and finishes. The static processInviteData fetches a block of
 * invites from the server, splits it into records, and for each record either searches for the
 * user, adds a local friend and sends an invite, or also sends a group profile update. Both
 * parsers expect the layout userId:…*kexinId:…*inviteId:…*circleId:…*pwId:…*circleOwnerId:….
 */
package ws.cysano.im.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import app.circle.CounterRecord;
import app.circle.InviteMessageSender;

import app.core2.AppSession;

import app.db2.FriendDao;
import app.db2.KexinUserDao;

import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.MessageSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import app.util.CMTracer;
import app.util.IntentUtil;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class AutoAddFriendActivity extends BaseActivity {
	private final static String TAG = "AutoAddFriend";
	public String inviteCode = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// Links that fail the IntentUtil check for cysano and k close the screen at once, and no
		// routing happens.
		if(! IntentUtil.hasQueryParam(intent, "cysano", "k")) {
			finish();
			return;
		}
		Uri uri = intent.getData();
		inviteCode = uri.getQueryParameter("k");
		// deviceToken gets the kexinId part, or null when the code lacks kexinId: or *inviteId:.
		// storeInviteData then uses this value as a map key.
		AppSession.deviceToken =  parseKexinId(inviteCode);
		storeInviteData(inviteCode);
		CMTracer.debug(TAG, " KexinData.mInviteKexinId ="+AppSession.deviceToken );	
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, and routeToStartScreen always finishes, so this activity never
		// stays on screen.
		routeToStartScreen();
	}
	
	/**
	 * Each field is the text between its label and the next label, and stays empty when either
	 * marker is missing. For userId:12*kexinId:34*inviteId:56*circleId:9*pwId:7 this gives 12, 34,
	 * 56, 9 and 7, with pwId read to the end because *circleOwnerId: is absent. The labels must
	 * come in this order; an end marker found only before its label makes substring throw.
	 */
	public final void storeInviteData(String code) {
		if(StringHelper.isNull(code))
			return;
		String userId = "";
		String kexinId = "";
		String inviteId = "";
		String circleId = "";
		String pwId = "";
		
		//解析userId和kexinId
		if(code.contains("userId:") && code.contains("*kexinId:")) {
			int i = code.indexOf("userId:");
			int j = code.indexOf("*kexinId:", i);
			// 7 is the length of "userId:", and 8 below is the length of "kexinId:".
			userId = code.substring(i + 7, j);
		}
		if(code.contains("kexinId:") && code.contains("*inviteId:")) {
			int i = code.indexOf("kexinId:");
			int j = code.indexOf("*inviteId:", i);
			kexinId = code.substring(i + 8, j);
		}

		if (code.contains("inviteId:") && code.contains("*circleId:")) {
			int i = code.indexOf("inviteId:");
			int j = code.indexOf("*circleId:", i);
			inviteId = code.substring(i + "inviteId:".length(), j);
		}

		if (code.contains("circleId:") && code.contains("*pwId:")) {
			int i = code.indexOf("circleId:");
			int j = code.indexOf("*pwId:", i);
			circleId = code.substring(i + "circleId:".length(), j);
		}

		if (code.contains("pwId:") && code.contains("*circleOwnerId:")) {
			int i = code.indexOf("pwId:");
			int j = code.indexOf("*circleOwnerId:", i);
			pwId = code.substring(i + "pwId:".length(), j);
		} else if (code.contains("pwId:")) {
			int i = code.indexOf("pwId:");
			pwId = code.substring(i + "pwId:".length());
		}
		
		// The shared contact cache gets the inviteId under the kexinId held in deviceToken (a null
		// key when parsing failed), plus each field under a fixed name.
		HashMap map = AppSession.getInstance().getContactCache();
		map.put(AppSession.deviceToken, inviteId);
		AppSession.gcmRegistrationId=circleId;	
		
		map.put("userID", userId);
		map.put("kexinID", kexinId);
		map.put("inviteID", inviteId);
		map.put("circleID", circleId);
		map.put("pwID", pwId);
	}
	
	//解析kexinId
	public final String parseKexinId(String code) {
		// Same slice as the kexinId step in storeInviteData, but returns null rather than an empty
		// string when a marker is missing.
		if (!StringHelper.isNull(code) && code.contains("kexinId:") && code.contains("*inviteId:")) {
			int i = code.indexOf("kexinId:");
			int j = code.indexOf("*inviteId:", i);
			return code.substring(i + 8, j);
		}
		CMTracer.debug("AutoAddFriend", "getKexinId error!!!!!!!");
		return null;
	}

	/**
	 * Goes to the welcome screen when the session is not registered or no kexin user rows exist
	 * (count 0). Otherwise it goes to MainActivity if the session is loaded, or else to
	 * SignInActivity with CLEAR_TOP, which removes activities above an existing instance.
	 */
	public void routeToStartScreen(){
		Intent intent = new Intent();
		AppSession session = AppSession.getInstance();
		int count = KexinUserDao.countKexinUsers(this);
		if (!session.isRegistered || count == 0) {
			CMTracer.debug(TAG, " to WelcomeActivity.class");
			intent.setClass(this, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			if (session.isLoaded) {
				CMTracer.debug(TAG, " to MainActivity.class");
				intent.setClass(this, MainActivity.class);
			} else {
				CMTracer.debug(TAG, " to SignInActivity.class");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, SignInActivity.class);
			}
		}

		startActivity(intent);

		finish();
	}
	
	//从服务器获取邀请信息并逐条处理
	public static void processInviteData(Context context) {
		
		String inviteStr = fetchInviteData();
		// On a failed fetch, fetchInviteData returns an empty string, which the marker check below
		// rejects.
		if (inviteStr == null) {
			return;
		}

		
		if(!inviteStr.contains("#cysano begin#") || !inviteStr.contains("#cysano end#"))
		{
			return;
		}

		String userIdStr = "";
		String kexinIdStr = "";
		String inviteIdStr = "";
		String circleIdStr = "";
		String pwIdStr = "";
		
		// "#cysano begin#" is 14 characters, so the offset of 15 also skips the one character that
		// follows the marker, such as a line break.
		inviteStr = inviteStr.substring(inviteStr.indexOf("#cysano begin#") + 15, inviteStr.indexOf("#cysano end#"));
		// Records are separated by semicolons; empty pieces are skipped.
		String[] inviteArray = inviteStr.split(";");

		for (String content : inviteArray) {

			if (StringHelper.isNull(content)) {
				continue;
			}
			// Reset for each record so a field missing here does not carry over from the previous
			// record.
			userIdStr = "";
			kexinIdStr = "";
			inviteIdStr = "";
			circleIdStr = "";
			pwIdStr = "";
			//解析userId和kexinId
			if(content.contains("userId:") && content.contains("*kexinId:")) {
				int i = content.indexOf("userId:");
				int j = content.indexOf("*kexinId:", i);
				userIdStr = content.substring(i + 7, j);
			}
			
			if(content.contains("kexinId:") && content.contains("*inviteId:")) {
				int i = content.indexOf("kexinId:");
				int j = content.indexOf("*inviteId:", i);
				kexinIdStr = content.substring(i + 8, j);
			}
			
			if (content.contains("inviteId:") && content.contains("*circleId:")) {
				int i = content.indexOf("inviteId:");
				int j = content.indexOf("*circleId:", i);
				inviteIdStr = content.substring(i + "inviteId:".length(), j);
			}
			
			if (content.contains("circleId:") && content.contains("*pwId:")) {
				int i = content.indexOf("circleId:");
				int j = content.indexOf("*pwId:", i);
				circleIdStr = content.substring(i + "circleId:".length(), j);
			}
			
			if (content.contains("pwId:") && content.contains("*circleOwnerId:")) {
				int i = content.indexOf("pwId:");
				int j = content.indexOf("*circleOwnerId:", i);
				pwIdStr = content.substring(i + "pwId:".length(), j);
			}else if (content.contains("pwId:")) {
				int i = content.indexOf("pwId:");
				pwIdStr = content.substring(i + "pwId:".length());
			}


			// An empty or "0" circleId takes the plain friend path; any other value takes the
			// group path below.
			if (StringHelper.isNull(circleIdStr) || circleIdStr.equals("0")) { 
				// With no userId, only the kexinId is known: the inviteId is cached under it and a
				// SearchUser request goes out for that kexinId.
				if (StringHelper.isNull(userIdStr)) {
					HashMap map = AppSession.getInstance().getContactCache();
					map.put(kexinIdStr, inviteIdStr);
					//去后台搜索userId
					Jucore.getInstance().getClientInstance().SearchUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 3, kexinIdStr);
				}
				else {
					// Long.parseLong throws NumberFormatException on a non-numeric or empty id,
					// and nothing here catches it, so one bad record ends the loop for the rest.
					Friend friend = FriendDao.getFriendByUserId(Long.parseLong(userIdStr), context);
					// An existing friend is left untouched; a new one is added only when the
					// record carries an inviteId.
					if(friend == null){
						if(!StringHelper.isNull(inviteIdStr)){
							friend = new Friend();
							friend.nickName = "";
							friend.userId = Long.parseLong(userIdStr);
							friend.kID = Long.parseLong(kexinIdStr);
							addFriendLocally(friend, context);
							InviteMessageSender.sendInvite(Long.parseLong(userIdStr), Long.parseLong(inviteIdStr), context);
						}
					}
				}
			}
			else {
				// The parsed ids go into CounterRecord fields as they stand: endTime holds userId,
				// startTime kexinId, bytesSent inviteId, bytesReceived circleId and errorCount
				// pwId, with 0 (or -1 for pwId) when a field is absent.
				CounterRecord record = new  CounterRecord();
				record.endTime = (!StringHelper.isNull(userIdStr) ? Long.parseLong(userIdStr) : 0);
				record.startTime = (!StringHelper.isNull(kexinIdStr) ? Long.parseLong(kexinIdStr) : 0);
				record.bytesSent = (!StringHelper.isNull(inviteIdStr) ? Long.parseLong(inviteIdStr) : 0);
				// No default is needed here, since this branch only runs for a non-empty circleId
				// other than "0".
				record.bytesReceived = Long.parseLong(circleIdStr);
				record.errorCount = (!StringHelper.isNull(pwIdStr) ? Integer.parseInt(pwIdStr) : -1);
				Friend friend = FriendDao.getFriendByUserId(record.endTime, context);
				if(friend == null){
					if(!StringHelper.isNull(inviteIdStr)){
						friend = new Friend();
						friend.nickName = "";
						friend.userId = record.endTime;
						friend.kID = record.startTime;
						addFriendLocally(friend, context);
						InviteMessageSender.sendInvite(record.endTime, record.bytesSent, context);
					}
				}
				// Sent for every record on this path, including when the friend already existed.
				GroupManager.sendProfileUpdate(record,context);
			}
		}
	}
	
	//本地增加好友并同步到好友列表
	 public static void addFriendLocally(Friend friend, Context context) {
		 AppSession session = AppSession.getInstance();
		 session.getFriendGroups().addIfAbsent(friend);
		 session.getOwnedFriends().add(friend, context);
		 MessageSender.sendMessageType28(friend.userId);
		 Vector<UserItem> users = new Vector<UserItem>();
		 UserItem uu = new UserItem();
		 uu.displayName = friend.getName();
		 uu.userId = friend.userId;
		 uu.publicUserID = friend.kID;
		 users.add(uu);
		 Jucore.getInstance().getClientInstance().AddToFriendList(0L, 0, users);
		 
	}
	
	/**
	 * 从服务器获取邀请Id信息
	 */
	 public static String fetchInviteData(){ 
			HttpURLConnection conn = null;
			InputStream is = null;
			String strGet = "";

			      try {
			          URL url = new URL("https://www.invite-server.example/i/a/query?q=app");
			          conn = (HttpURLConnection) url.openConnection();
			          // Only the read timeout is set, at 3000 ms; connecting uses the default
			          // timeout.
			          conn.setReadTimeout(3*1000);
			          conn.setRequestMethod("GET");

			          int responseCode = conn.getResponseCode();
			          if (responseCode == HttpURLConnection.HTTP_OK) {
			              is = conn.getInputStream();
			              ByteArrayOutputStream bos = new ByteArrayOutputStream();
			              byte[] tempArray = new byte[1024];
			              int n;
			              while ((n = is.read(tempArray)) != -1) {
			                  bos.write(tempArray, 0, n);
			              }
			              // Bytes are decoded with the platform default charset.
			              strGet = new String(bos.toByteArray());
			              strGet = strGet.trim();
			          }
			      } catch (Throwable e2) {
			          CMTracer.error("AutoAddFriendActivity", "accessServer error");
			      } finally {
			          if (is != null) {
			              try {
			                  is.close();
			              } catch (IOException e) {
			              }
			          }

			          if (conn != null) {
			              conn.disconnect();
			          }
			      }

			return strGet;
	}
}
