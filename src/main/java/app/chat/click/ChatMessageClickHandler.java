/*
 * Opens the screen that matches a clicked chat message, after first passing the message to
 * GroupMessageLock. openMessage branches on the message type. Types 5, 2 and 102 open the
 * single-photo screen, and types 3 and 103 show a location once fine-location permission is held.
 * Type 4 opens a vcard view, 60 a note view and 61 a via-info view, while other types only go
 * through the lock step. Each branch puts the message object in the intent extras, and most also
 * add its id.
 */
package app.chat.click;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.chatmsg.GroupMessageLock;

import app.crypto2.LocalCrypto;

import app.permission.PermissionManager;

import app.util.PhoneSmsUtil;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.vcard.VcardContactShowActivity;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.ui.private_document.ChatSyveViaInfoActivity;

/**
 * 该工具类专用于消息中的点击事件处理，如点击图片, 或者地理位置等
 * */

public abstract class ChatMessageClickHandler {

	
public static void openMessage(final ChatGroupMessage cgm,Activity activity,boolean inAppMap, int locationIndex){
		
		// Runs before any type check, so every click goes through the lock step, even for an
		// unhandled type; a rerun through the permission callback repeats it.
		GroupMessageLock.lockReceivedMessage(cgm,activity);
		String message = cgm.message;
		int msgType = cgm.messageType;
		String from = cgm.subPath;
		new LocalCrypto();
		 // Type 5 passes the message text unchanged as the source file, while types 2 and 102
		 // below rewrite it first.
		 if (msgType == 5) {
		    	
		    	Intent intent = new Intent(activity, ChatSinglePhotoActivity.class);
		    	String srcFile = message;
		    	intent.putExtra("srcFile", srcFile);
		    	intent.putExtra("cgm", cgm);
		    	intent.putExtra("msgId", cgm.jucoreMsgId);
		    	intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
		    	activity.startActivity(intent);
		    	
		    } 
		    else if (msgType == 3
		    		|| 103 == msgType) {
		    	
		    	// A null subPath skips the whole location branch without requesting permission.
		    	if(from !=null){
		    		
		    	// 请求权限
                String []permissions = new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                };
                // The callback's onGranted reruns openMessage from the top with the same
                // arguments, so the location is still shown after a later grant; onDenied does
                // nothing.
                boolean hasPermission = PermissionManager.getInstance().requestPermissions("ClickMsgLocation", "location", true,
                        permissions, new PermissionManager.PermissionCallback() {
                            @Override
                            public void onGranted(PermissionManager.PermissionResult result) {
                                // 在onGranted中继续执行自己的逻辑
                            	ChatMessageClickHandler.openMessage(cgm, activity, inAppMap, locationIndex);
                            }

                            @Override
                            public void onDenied(PermissionManager.PermissionResult result, boolean isAllDenied) {
                            }
                        }, activity);
                // When the request reports no permission yet, stop here and leave the display to
                // the callback.
                if (!hasPermission) {// 未取得权限，则return
                	return ;
                }
                
		    	// Keeps the text before the last comma, e.g. "31.2,121.4,Home" becomes
		    	// "31.2,121.4"; with no comma, or a comma only at index 0, nothing is shown.
		    	int index=from.lastIndexOf(",");
				if(index>0){
		    	from=from.substring(0,index);
		    	
		    	// Maps open only when the SIM country domain is not "CN"; with a CN SIM the click
		    	// shows nothing further.
		    	if(!"CN".equals(PhoneSmsUtil.getSimCountry(activity).domainName)){//判断当前SIM卡是不是中国的SIM卡
		    		// inAppMap chooses the in-app map screen; otherwise a VIEW intent with a
		    		// Google Maps web URL lets the system pick an app to handle it.
		    		if (inAppMap) {
		    			Intent intent = new Intent(activity, GoogleMapV2Activity.class);
		    			intent.putExtra("msgId", cgm.jucoreMsgId);
		    			intent.putExtra("from", from);
		    			intent.putExtra("cgm", cgm);
		    			intent.putExtra("fromActivity", "ClickMessage");
		    			activity.startActivity(intent);
		    		} else {
		    			Intent intent = new Intent();
		    			intent.setAction(Intent.ACTION_VIEW);
		    			String geoInfo = "http://maps.google.com/maps?hl=" +
		                "zh" + "&mrt=loc&q=" + from;
		    			Uri uri = Uri.parse(geoInfo);
		    			intent.setData(uri);
		    			activity.startActivity(intent);
		    		}		    		
		    	}   
		      
		    	}
		    	}
		    }else if (msgType == 2 || 102 == msgType) {
		    	// [for]:will fetch full image to show
		    	String srcFile = message.replaceFirst("scompress", "fcompress");
		    	// Only the first "scompress" in the path is replaced; a path without it is passed
		    	// on unchanged.
		    	Intent intent = new Intent(activity, ChatSinglePhotoActivity.class);
		    	intent.putExtra("srcFile", srcFile);
		    	intent.putExtra("cgm", cgm);
		    	intent.putExtra("msgId", cgm.jucoreMsgId);
		    	intent.putExtra("fromActivity", "ChatListViewActivityUnreadMsg");
		    	activity.startActivity(intent);
		    } else if(msgType == 4) {
		    	
		    	int isSelf = cgm.isSelf;
		    	
		    	Intent intent = new Intent(activity, VcardContactShowActivity.class);
				intent.putExtra("vcardPath", cgm.message);
				
				// isSelf of 1 maps to true and any other value to false; vcardIsHiddenContact
				// below follows the same rule.
				if(isSelf == 1){
					intent.putExtra("self", true);
				} else {
					intent.putExtra("self", false);
				}
				intent.putExtra("cgm", cgm);
    	        intent.putExtra("msgId", cgm.jucoreMsgId);
				if(cgm.vcardIsHiddenContact == 1){
					intent.putExtra("isHiddenContact", true);
				}else{
					intent.putExtra("isHiddenContact", false);
				}
				
				intent.putExtra("fromActivity","ChatListViewActivityUnreadMsg");
				activity.startActivity(intent);
		    } else if (60 == msgType) {
		    	Intent intent = new Intent(activity, DisplayNoteContentActivity.class);
		    	intent.putExtra("cgm", cgm);
		    	intent.putExtra("fromActivity","ChatListViewActivityUnreadMsg");
		    	activity.startActivity(intent);
		    } else if (61 == msgType) {
		    	Intent intent = new Intent(activity, ChatSyveViaInfoActivity.class);
		    	intent.putExtra("cgm", cgm);
		    	intent.putExtra("datas", cgm.message);
		    	intent.putExtra("fromActivity","ChatListViewActivityUnreadMsg");
		    	activity.startActivity(intent);
		    }
	}




}
