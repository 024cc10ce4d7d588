/*
 * Shows a picker of share targets for the album items passed in the launching Intent, while a
 * background thread decrypts each item to a temporary file and records that path on the item. The
 * picked position becomes a label, and handleMenuOption acts on the label's text: it confirms,
 * opens a contact or friend picker for a result, or opens an upgrade screen. The picker results
 * come back through onActivityResult, which hands the decrypted files to the chat screen or
 * schedules their deletion. The active flag is shared with the decryption thread so it can be
 * stopped, and deleteTempFiles removes the recorded paths on destroy unless a video was handed
 * off.
 */
package ws.cysano.im.ui.albums;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;

import app.video.VideoUtil;

import util.apps.InstalledApps;

import app.util.CMTracer;
import app.util.FileUtils;
import app.util.PackageUtil;

import app.core2.AppSession;

import app.crypto2.LocalCrypto;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds3;

public class ShareActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Read from the "enterType" extra; the code acts on "1", "3" and "4", each with its own source
     * field and rule for the output path.
     */
    public String enterType;
    public ArrayList<AlbumData> albumDatas;
    public final String tag = "ShareActivity";
    public ListPickerDialog optionDialog;
    /**
     * The decryption thread checks this before each item; deleteTempFiles and the back-key handler
     * set it false so items not yet reached are skipped.
     */
    public boolean active = true;

    /**
     * Starts with length one, but toArray in onCreate replaces it with a new array whenever the
     * list holds more entries, which always happens because the contact and cancel entries are
     * both added.
     */
    public String[] menuItems = new String[1];

    public int cipherKey = 0;
	/**
	 * Set when a decrypted video path is passed to the chat screen; onDestroy then leaves the
	 * decrypted files in place for that screen to read.
	 */
	public boolean videoShared = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must run before the menu is built and before enterType is tested below, since both
		// depend on the extras it loads.
		loadSharedFiles();
		cipherKey = AppSession.getInstance().getCurrentUserId();
		InstalledApps.scanInstalledApps(this);
		List<String> listMenuItems = new ArrayList<String>();
		// The WhatsApp entry is offered only when both checks pass and exactly one item is being
		// shared.
		if (PackageUtil.isCysaNoApp(this) && InstalledApps.hasWhatsApp) {
			if (albumDatas != null && albumDatas.size() == 1) {
                listMenuItems.add(getString(ResourceIds3.s21_share_to_whatsapp));
            }
        }
		boolean hasBT = FileUtils.isBluetoothAvailable(this);
		// On a new version the Bluetooth entry is added whether or not Bluetooth is available; on
		// an older one only when it is. Example: a new version without WhatsApp gives the list
		// Bluetooth, contact, cancel.
		if(PackageUtil.isNewVersion(this)){
			listMenuItems.add(getString(ResourceIds3.m711_app_integration_share_file_via_bt));
		}else if(!PackageUtil.isNewVersion(this) && hasBT){
			listMenuItems.add(getString(ResourceIds3.m711_app_integration_share_file_via_bt));
		}
		listMenuItems.add(getString(ResourceIds3.s22_share_to_cysano_contact));
    	listMenuItems.add(getString(ResourceIds3.general_cancel));
    	menuItems = listMenuItems.toArray(menuItems);

		String[] videoMenuItems = {
				getString(ResourceIds3.general_confirm),
				getString(ResourceIds3.general_cancel),
		};

		// Picks go to OptionClickListener, and cancelling the dialog ends the activity.
		optionDialog = new ListPickerDialog(this, new OptionClickListener());
		
		optionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ShareActivity.this.finish();
			}
		});

		// Type "3" shows only confirm and cancel, but menuItems is still built, and the listener
		// uses it for positions two and above.
		if (enterType.equals("3")) {
			optionDialog.setItems(videoMenuItems);
		}else {
			optionDialog.setItems(menuItems);
		}
		optionDialog.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-fits the dialog window to the new screen size after a configuration change.
		optionDialog.initWindowSize();
	}

	private void loadSharedFiles(){
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		enterType = bundle.getString("enterType");
		final LocalCrypto localCrypto = new LocalCrypto();
		albumDatas = bundle.getParcelableArrayList("datas");
		// With no items the activity finishes and the decryption thread is never started.
		if(albumDatas == null || albumDatas.size() == 0){
			finish();
			return;
		}
		// Decryption runs off the main thread; its only results are the decryptedPath values
		// written on each item, with no signal when it is done.
		new Thread(){
			@Override
			public void run() {
				if(enterType.equals("1")){
					for(AlbumData data:albumDatas){
						if(!active) break;
						if(new File(data.imageUrl).exists()){
							String source = data.imageUrl;
							// Replaces the last four characters, so "dir/p1.abc" becomes
							// "dir/p1.jpg".
							String out = source.substring(0, source.length()-4)+".jpg";
							data.decryptedPath = out;
							// An existing output file is reused rather than decrypted again; a
							// failed decryption is only logged, and decryptedPath stays set.
							if(!new File(out).exists()){
								if(!localCrypto.decryptFileWithIndex(source, out, AppSession.getInstance().getCurrentUserId())){
									CMTracer.error(tag, "decrypt hidden photo fail!");
								}
							}
						}else{
							// A missing source posts message 6 after half a second, and the
							// handler then shows a file-not-found toast and finishes; each missing
							// item posts its own message.
							Message msg = handler.obtainMessage();
							msg.what = 6;
							handler.sendMessageDelayed(msg,500);
						}
					}
				}else if(enterType.equals("3")){
					for(AlbumData data: albumDatas){
						if(!active) break;
						String source;
						String out;
						// videoFlag 0 takes the item as a photo from imageUrl; any other value
						// takes a video from videoUrl, with the first "videos" in the path
						// replaced, so "a/videos/v1.abc" becomes "a/tmp/v1.mp4". This branch does
						// not check that the source exists.
						if(data.videoFlag == 0){
							source = data.imageUrl;
							out = source.substring(0, source.length()-4)+".jpg";
						}else{
							source = data.videoUrl;
							out = source.replaceFirst("videos", "tmp");
							out = out.substring(0,out.length()-4)+".mp4";
						}
						data.decryptedPath = out;
						if(!new File(out).exists()){
							if(!localCrypto.decryptFileWithIndex(source, out, AppSession.getInstance().getCurrentUserId())){
								CMTracer.error(tag, "decrypt received video or photo fail!");
							}
						}
					}
				}else if(enterType.equals("4")){
					for(AlbumData data: albumDatas){
						if(!active) break;
						String source = data.videoUrl;
						if(new File(source).exists()){
							// Only the first "hidden" is replaced, so "x/hidden/c.abc" becomes
							// "x/temp/c.mp4".
							String out = source.replaceFirst("hidden", "temp");
							out = out.substring(0,out.length()-4)+".mp4";
							data.decryptedPath = out;
							if(!new File(out).exists()){
								if(!localCrypto.decryptFileWithIndex(source, out, AppSession.getInstance().getCurrentUserId())){
									CMTracer.error(tag, "decrypt video fail!");
								}
							}
						}else{
							Message msg = handler.obtainMessage();
							msg.what = 6;
							handler.sendMessageDelayed(msg,500);
						}
					}
				}
			}
		}.start();
	}
	
	//set active default value = false in order to go back, stop the decrypting thread  
	public void deleteTempFiles(){
		// Clearing active first makes the decryption thread skip the items it has not reached;
		// entries that are null or whose decryptedPath is null or empty are then passed over.
		this.active = false;
		if(albumDatas!= null && albumDatas.size()>0){
			for(AlbumData data:albumDatas){
				if(data != null && !"".equals(data.decryptedPath) && data.decryptedPath != null){
					File file = new File(data.decryptedPath);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			new LocalCrypto();
			switch (msg.what) {
			// Only message 6 is handled; any other code is ignored.
			case 6:
				Toast.makeText(ShareActivity.this, ResourceIds3.general_file_not_found, Toast.LENGTH_SHORT).show();
				finish();
                break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does the same cleanup as deleteTempFiles, but on a new thread so deleting files does not
		// block the key event; the super call still handles back as usual.
		if(keyCode== KeyEvent.KEYCODE_BACK){   
			new Thread(){
				public void run() {
					ShareActivity.this.active = false;
					if(albumDatas!= null && albumDatas.size()>0){
						for(AlbumData data:albumDatas){
							if(data != null && !"".equals(data.decryptedPath) && data.decryptedPath != null){
								File file = new File(data.decryptedPath);
								if(file.exists()){
									file.delete();
								}
							}
						}
					}
				};
			}.start();
           
        }
		return super.onKeyDown(keyCode, event);
	}

    @Override
	public void onDestroy() {
    	// Files are kept only when a video was handed to the chat screen.
    	if(!this.videoShared){
    		deleteTempFiles();
    	}
		super.onDestroy();
	}

    @Override
    public void onClick(View view) {
    }

    public class OptionClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the dialog position; it is turned into a label that handleMenuOption
            // compares to resource strings, so these positions must match the order the lists were
            // built in onCreate.
            switch (which) {
                case 0:
					// For type "3" the first two positions map to the confirm and cancel labels
					// instead of menuItems.
					handleMenuOption(enterType.equals("3")?ShareActivity.this.getString(ResourceIds3.general_confirm): menuItems[0]);
                    break;
				case 1:
					handleMenuOption(enterType.equals("3")?ShareActivity.this.getString(ResourceIds3.general_cancel):menuItems[1]);
					break;
                case 2:
                    handleMenuOption(menuItems[2]);
                    break;
                case 3:
                    handleMenuOption(menuItems[3]);
                    break;
				case 4:
					handleMenuOption(menuItems[4]);
					break;
			}
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	        // For type "1" a background thread waits four seconds before deleting the decrypted
	        // copies, while the activity itself finishes at once.
	        case 8:// select contact
	            if (enterType.equals("1")) {
	                new Thread() {
	                    public void run() {
	                        try {
	                            Thread.sleep(4000);
	                            for (AlbumData data : albumDatas) {
	                                if (data.decryptedPath == null) continue;
	                                File file = new File(data.decryptedPath);
	                                FileUtils.deleteFile(file);
	                            }
	                        } catch (InterruptedException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }.start();
	            }
	            ShareActivity.this.finish();
	            break;
	        case 9:// select cysano contact
	        	// Without returned data, or with a result other than OK, the activity only
	        	// finishes.
	        	if(data!=null){
	        		if (resultCode == RESULT_OK) {
	                    // The returned Intent is reused to launch the chat screen, so any extras
	                    // set by the friend picker are carried along.
	                    data.setClass(this, ChatListViewActivity.class);
	                    if(enterType.equals("1")){
	                        pendingFlag = true;
	                            data.putExtra("albumType","1");
	                            data.putParcelableArrayListExtra("datas", albumDatas);
	                    }else if(enterType.equals("3")){
	                    	// A single video of type "3" is sent by its decrypted path and its
	                    	// duration in seconds; otherwise the whole list is sent with albumType
	                    	// "3".
	                    	if(albumDatas.get(0).videoFlag == 1){
	                    		videoShared = true;
	                    		data.putExtra("message_params_video_share_type", "message_params_video_share_type");
	                            data.putExtra("path", albumDatas.get(0).decryptedPath);
	                            data.putExtra("timeDuration", VideoUtil.getVideoDurationSeconds(this,Uri.fromFile(new File(albumDatas.get(0).decryptedPath))));
	                    	}else{
	                    		data.putExtra("albumType","3");
	                            data.putParcelableArrayListExtra("datas", albumDatas);
	                    	}
	                    }else if(enterType.equals("4")){
	                        pendingFlag = true;
	                        videoShared = true;
	                        data.putExtra("message_params_video_share_type", "message_params_video_share_type");
	                        data.putExtra("path", albumDatas.get(0).decryptedPath);
	                        data.putExtra("timeDuration", VideoUtil.getVideoDurationSeconds(this,Uri.fromFile(new File(albumDatas.get(0).decryptedPath))));    
					        }
	                  //when share to chat ,携带上群聊信息
	                    int groupType = data.getIntExtra("groupType", 0);
	            		String groupId = data.getStringExtra("groupId");
	            		String groupName =  data.getStringExtra("groupName");
	                    // groupType defaults to 0 when the picker returned none; the values are
	                    // written back under the same keys.
	                    data.putExtra("groupType", groupType);
	                    data.putExtra("groupId", groupId);
	                    data.putExtra("groupName", groupName);
	                    // NEW_TASK together with CLEAR_TOP brings the chat screen forward and
	                    // removes activities stacked above an existing instance.
	                    data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    startActivity(data);
	                }
	        		ShareActivity.this.finish();
	        	}else{
	                ShareActivity.this.finish();
	        	}
	                break;
	                
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

    public final void handleMenuOption(final String option) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(ResourceIds3.s00_dialog_title_confirm);
        dialog.setShareActivity(this);
        // Actions are chosen by comparing the label text, so each branch matches one menu string.
        if (getString(ResourceIds3.s21_share_to_whatsapp).equals(option)) {
            if(enterType.equals("1")){
                dialog.showMessage(ResourceIds3.s20_share_to_app_files_will_be_published);
                // Cancel passes the WhatsApp label, for which finishIfCancelOption does nothing,
                // while confirm only finishes; enter types other than "1" and "4" get no dialog.
                dialog.setCancelButton(ResourceIds3.message_dialog_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishIfCancelOption(option);
                    }
                });
                dialog.setConfirmButton(ResourceIds3.s06_message_dialog_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShareActivity.this.finish();
                    }
                });
                dialog.show();
            } else if (enterType.equals("4")) {
				dialog.showMessage(ResourceIds3.l44_video_record_save_share_to_app);
				dialog.setCancelButton(ResourceIds3.message_dialog_cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishIfCancelOption(option);
					}
				});
				dialog.setConfirmButton(ResourceIds3.s06_message_dialog_confirm, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ShareActivity.this.finish();
					}
				});
				dialog.show();
			}
        } else if (getString(ResourceIds3.s22_share_to_cysano_contact).equals(option)) {
            // Type "3" just finishes; the other types open SelectContactActivity with request 8,
            // whose result is handled in onActivityResult.
            if (enterType.equals("3")) {
                this.finish();
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
				bundle.putString("enterType", enterType);
                bundle.putParcelableArrayList("datas", albumDatas);
                intent.putExtras(bundle);
                intent.setClass(this, SelectContactActivity.class);
				this.startActivityForResult(intent, 8);
            }
        } else if (getString(ResourceIds3.m711_app_integration_share_file_via_bt).equals(option) || getString(ResourceIds3.general_confirm).equals(option)) {
            //going to check cysano version here.
            if(!PackageUtil.isNewVersion(this)){
            	openUpgradePage();
            	return;
            }
            // The friend picker opens with request 9 only when at least one friend exists;
            // otherwise a dialog appears whose single button finishes the activity.
            if(AppSession.getInstance().getOwnedFriends().size() > 0){
            	Intent intent = new Intent(this,MsgChooseFriendActivity.class);
            	intent.putExtra("from","ShareActivity");
            	startActivityForResult(intent, 9);
            }else{
            	MessageDialog dialogCom = new MessageDialog(this);
            	dialogCom.setTitle(ResourceIds3.edit_letter_share_contacts);
            	dialogCom.showMessage(ResourceIds3.message_friend_list_null);
            	dialogCom.setExtraButton(ResourceIds3.no, new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					ShareActivity.this.finish();
    				}
    			});
            	dialogCom.show();
            }
		} else if (getString(ResourceIds3.general_cancel).equals(option)) {
			finishIfCancelOption(option);
		}
	}

    public final void finishIfCancelOption(String option) {
        // Only the cancel label finishes; the WhatsApp and contact labels fall into empty branches
        // and leave the activity open.
        if (getString(ResourceIds3.s21_share_to_whatsapp).equals(option)) {

        } else if (getString(ResourceIds3.s22_share_to_cysano_contact).equals(option)) {

        } else if (getString(ResourceIds3.general_cancel).equals(option)) {
            ShareActivity.this.finish();
        }
    }

    public final void openUpgradePage(){
        // Opens the upgrade screen and finishes, so the share flow is not resumed when the user
        // returns.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, UpgradeFormalVersionActivity.class);
        startActivity(intent);
        finish();
    }

}
