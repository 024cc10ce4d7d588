/*
 * Routes a tap on a chat message to the screen that shows it, chosen by message type, and gates
 * each screen behind a runtime permission request. openMessage first locks the received message
 * and then picks a show method. Location and contact messages go through a confirmation dialog
 * first. Each show method builds a permission array and a callback that calls the same method
 * again once access is granted. It returns early while requestPermissions reports false. The
 * message travels to the opened screen as the cgm extra, and most screens are started with request
 * code 12.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.crypto2.LocalCrypto;

import app.util.DialogUtils;
import app.util.PhoneSmsUtil;

import app.chatmsg.GroupMessageLock;

import permission.PermissionDialogCallback;
import app.permission.PermissionManager;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.ChatSinglePhotoActivity;
import ws.cysano.im.ui.chat.map.GoogleMapV2Activity;
import ws.cysano.im.ui.chat.vcard.VcardContactShowActivity;
import ws.cysano.im.ui.note.DisplayNoteContentActivity;
import ws.cysano.im.ui.private_document.ChatSyveViaInfoActivity;

/**
 * Abstract holder of static entry points only; it declares no instance state.
 */
public abstract class ChatMessageClickHandler {


	/**
	 * Show the chat message.
	 */
	public static void openMessage(final ChatGroupMessage message,
			final Activity activity, final boolean sendOriginalPhoto, int position) {
		// The lock is taken before dispatch for every type, including types that match no branch
		// below.
		GroupMessageLock.lockReceivedMessage(message, activity); 
		// Any type other than 2, 3, 4, 5, 60, 61, 102 or 103 falls through every branch and opens
		// nothing.
		int messageType = message.messageType; 
		
		// message carries the media path for photo and video types; subPath carries the location
		// string that showLocation splits on its last comma.
		final String subPath = message.message;
		final String subPath2 = message.subPath;
		new LocalCrypto();
		if (messageType == 5) {
			showVideo(activity, subPath, message);
		}else if (messageType == 3
				|| messageType == 103) {	
			// Location types with a null subPath do nothing at all, not even the dialog.
			if(null != subPath2)
			{
			    // showLocation runs only if the user confirms; cancelling leaves the message
			    // unopened.
			    DialogUtils.checkNotificationPermission(activity, new PermissionDialogCallback() {
					@Override
					public void onConfirm() {
						showLocation(subPath2, activity, message, sendOriginalPhoto);
					}
					
					@Override
					public void onCancel() {
						
					}
				},1);
			}
		}else if (messageType == 2
				|| messageType == 102) {
			// Only the first scompress becomes fcompress, so /a/scompress/x.jpg opens
			// /a/fcompress/x.jpg; a path without scompress is passed unchanged.
			showPhoto(activity, subPath.replaceFirst("scompress", "fcompress"), message);
		}else if (messageType == 4) {
			// The contact screen opens only after confirmation, and openContact then asks for
			// contact access itself.
			DialogUtils.checkPermissionWithMessage(activity, new PermissionDialogCallback() {
				
				@Override
				public void onConfirm() {
					openContact(activity, message);
				}

				@Override
				public void onCancel() {
				}
			}, 1);
			
		}else if (60 == messageType) {
			showNote(activity, message);
		}else if (61 == messageType) {
			showDocument(activity, message);
		}

	}
    
    public static void openContact(final Activity activity, final ChatGroupMessage message) {
    	String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
    	final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				openContact(activity, message);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean anyDenied) {

			}
		};
		// While the request returns false the method stops here; onGranted calls openContact
		// again, which repeats this check before building the intent.
		if (!PermissionManager.getInstance().requestPermissions("ClickMsgContacts",
				"contact", true, permissions, permissionCallback, activity)) {
			return;
		}
		int self = message.isSelf;
		
		Intent intent = new Intent(activity, VcardContactShowActivity.class);
		intent.putExtra("vcardPath", message.message);
		
		// isSelf and vcardIsHiddenContact are ints where only 1 maps to true; 0 or any other value
		// sends false.
		if (1 == self) {
			intent.putExtra("self", true);
		}else {
			intent.putExtra("self", false);
		}
		intent.putExtra("cgm", message);
		intent.putExtra("msgId", message.jucoreMsgId);
		
		if(1 == message.vcardIsHiddenContact)
		{
			intent.putExtra("isHiddenContact", true);
		}else{
			intent.putExtra("isHiddenContact", false);
		}
		
		activity.startActivityForResult(intent, 12);
	}
	
    /**
     * Start the ChatSyveViaInfoActivity to show the private document of the message.
     */
	public static void showDocument(final Activity activity, final ChatGroupMessage message) {
		String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				// Permission granted
				showDocument(activity, message);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean anyDenied) {

			}
		};
		// On Android 13 or later the && short-circuits, so no storage request is made and the
		// screen opens at once; earlier versions go through the request-and-re-entry path.
		if (!PermissionManager.isAndroid13OrLater() && !PermissionManager.getInstance().requestPermissions("ClickMsgDocument",
                "storage", true, permissions, permissionCallback, activity)) {
			return;
		}
    	// Started with startActivity rather than for a result, unlike the other screens here.
    	Intent intent = new Intent(activity, ChatSyveViaInfoActivity.class);
    	intent.putExtra("cgm", message);
    	intent.putExtra("datas", message.message);
    	activity.startActivity(intent);

    }
	
	/**
	** show Note which is selected
	*/
	public static void showNote(final Activity activity, final ChatGroupMessage message) {

		String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				// Permission granted
				showNote(activity, message);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean anyDenied) {

			}
		};
        // Same version rule as showDocument: storage is requested only before Android 13.
        if (!PermissionManager.isAndroid13OrLater() && !PermissionManager.getInstance().requestPermissions("ClickMsgNote",
                "storage", true, permissions, permissionCallback, activity)) {
			return;
		}
		Intent intent = new Intent(activity, DisplayNoteContentActivity.class);
		intent.putExtra("cgm", message);

		activity.startActivityForResult(intent, 12);
	}

	/**
	 * Show the location of the ChatGroupMessage
	 */
	public static void showLocation(final String subPath2, final Activity activity,
    		final ChatGroupMessage message, final boolean sendOriginalPhoto) {
		String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				showLocation(subPath2, activity, message, sendOriginalPhoto);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean anyDenied) {

			}
		};
		if (!PermissionManager.getInstance().requestPermissions("ClickMsgLocation",
				"location", true, permissions, permissionCallback, activity)) {
			return;
		}
		// Only the text before the last comma is kept: for "a,b,c" position is 3 and from is
		// "a,b". With no comma (-1) or a comma at index 0, nothing is opened.
		int position = subPath2.lastIndexOf(",");
    	if(position > 0){			   			
    		String from = subPath2.substring(0, position);
    		// When the SIM country's domainName equals "CN", no map is shown.
    		if (!"CN".equals(PhoneSmsUtil.getSimCountry(activity).domainName)) {
    			// The flag picks the in-app map screen; false instead hands a maps web URL, with
    			// from as the query, to whatever app handles ACTION_VIEW.
    			if (sendOriginalPhoto) {
    				Intent intent = new Intent(activity,
    						GoogleMapV2Activity.class);
    				intent.putExtra("msgId",message.jucoreMsgId);
    				intent.putExtra("from", from);
    				intent.putExtra("cgm", message);
    				intent.putExtra("fromActivity",
    						"ClickMessage");
    				activity.startActivityForResult(intent, 12);
    			} else {
    				Intent intent = new Intent();
    				intent.setAction(Intent.ACTION_VIEW);
    				intent.setData(Uri
    						.parse("http://maps.google.com/maps?hl=zh&mrt=loc&q="
    								+ from));

    				// startActivity throws when no app can handle the URL; the exception is
    				// caught, so the tap then has no visible effect.
    				try {
	    					activity.startActivity(intent);
    				} catch (Exception e) {
    				}
    			}

    		}
    	}
	}
	
	public static void showPhoto(final Activity activity, final String subPath, final ChatGroupMessage message) {
        String[] permissions;
        // From Android 13 the array is empty, so the request names no permissions; earlier
        // versions ask for both storage permissions.
        if (PermissionManager.isAndroid13OrLater()) {
            permissions = new String[]{};
        } else {
            permissions =
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
		final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {

				showPhoto(activity, subPath, message);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean anyDenied) {

			}
		};
		if (!PermissionManager.getInstance().requestPermissions("ClickMsgImg",
				"camera", true, permissions, permissionCallback, activity)) {
			return;
		}
    	
		Intent intent = new Intent(activity, ChatSinglePhotoActivity.class);
		intent.putExtra("srcFile", subPath);
		intent.putExtra("cgm", message);
		intent.putExtra("msgId", message.jucoreMsgId);
		activity.startActivityForResult(intent, 12);
	}
	
	public static void showVideo(final Activity activity, final String subPath, final ChatGroupMessage message) {
		String[] permissions;
		// Camera is requested on every version; storage permissions are added only before Android
		// 13.
		if (PermissionManager.isAndroid13OrLater()) {
			permissions = new String[]{
					Manifest.permission.CAMERA
			};
		} else {
			permissions = new String[]{
					Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
		}

		final PermissionManager.PermissionCallback permissionCallback = new PermissionManager.PermissionCallback() {
			@Override
			public void onGranted(PermissionManager.PermissionResult result) {
				showVideo(activity, subPath, message);
			}

			@Override
			public void onDenied(PermissionManager.PermissionResult result, boolean anyDenied) {

			}
		};
		if (!PermissionManager.getInstance().requestPermissions("ClickMsgVideo",
				"camera", true, permissions, permissionCallback, activity)) {
			return;
		}
    	
		// Videos open in the same viewer as photos, using the unmodified path from
		// message.message.
		Intent intent = new Intent(activity, ChatSinglePhotoActivity.class);
		intent.putExtra("srcFile", subPath);
		intent.putExtra("cgm", message);
		intent.putExtra("msgId", message.jucoreMsgId);
		activity.startActivityForResult(intent, 12);
	}

}
