/*
 * Shows one photo stored in a Dropbox folder and lets the user delete it or save encrypted
 * thumbnails of it. onCreate reads the document record and folder path from the Intent. It queues
 * a TransferManager job that writes the file to a timestamp-named path, with this activity as its
 * callback. The handler then moves everything onto the UI: message 1 shows the loading dialog,
 * message 2 decodes the finished file into the ImageView, and message 3 confirms a deletion and
 * closes the screen.
 */
package ws.cysano.im.ui.albums;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.util.ArrayList;

import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.dialog2.MessageDialog;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.core2.AppSession;
import app.transfer.TransferManager;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.LoadingDialog;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.vault.doc.DocDropboxHelper;
import ws.cysano.im.ui.vault.doc.DropboxBatchTask;
import ws.cysano.im.ui.vault.doc.DocUploadJob;
import ws.cysano.im.ui.view.BaseActivity;

/**
 *	查看Dropbox上的单张图片
 *  功能包括 
 *   查看图片
 *   删除该图片
 */

public class DropboxSinglePhotoActivity extends BaseActivity implements View.OnClickListener, DocDropboxHelper.DropboxCallback{

	/**
	 * Local file the transfer job writes into. It is read by handler message 2 and the encrypt
	 * button, so both depend on onCreate having set it.
	 */
	public String filePath;

	public Button actionButton;
	public Button encryptButton;
	public ImageView imageView;

	public SyveViaData docData;
	/**
	 * Filled by initScreenSize so the thumbnail size does not depend on the current orientation.
	 */
	public int screenShortSide;
	public int screenLongSide;

	public TextView nameText;
	public RelativeLayout containerLayout;
	public LoadingDialog progressDialog;

	public String dropboxPath;
	public DropboxAPI dropboxApi;

	/**
	 * Set to 1 in onCreate; passed to the job and turned into the task id that onDestroy removes.
	 */
	public int taskType;

	/**
	 *  界面Handler消息定义
	 */
	public Handler  handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			// The handler is built on the main thread during construction, so every case here runs
			// on the UI thread.
			switch(msg.what){
			/**
			 * 初始化图片
			 */
			case 1:{
				if (progressDialog != null) {
					progressDialog.show();
					progressDialog.setCancelable(true);
				}

				new Thread() {
					public void run() {
						//	根据文件大小来估计超时时间
						int timeoutMinite = (int) (docData.docId / (1024 * 1024));
						if (timeoutMinite < 1) {
							timeoutMinite = 1;
						} else if (timeoutMinite > 5) {
							timeoutMinite = 5;
						}

						for (int i = 0; i < 60 * timeoutMinite; i++) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// This is a fallback that closes the dialog if message 2 never arrived;
						// onDestroy nulling the field makes this check skip.
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				}.start();
			}
			break;

			/**
			 * 图片下载完成
			 */
			case 2:{
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				Bitmap bitmap = BitmapUtils.decodeSampledFile(filePath, 0, 0);
				// A null result, for example from an incomplete file, leaves the image view empty
				// rather than failing.
				if (bitmap != null) {
					imageView.setImageDrawable(new BitmapDrawable(bitmap));
				}
			}
			break;
			
			/**
			 *	删除成功
			 */
			case 3:
				Toast.makeText(DropboxSinglePhotoActivity.this, Strings.delete_doc_suc, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 4:
				Toast.makeText(DropboxSinglePhotoActivity.this, Strings.delete_doc_fail, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	private void initScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();
		// Orders the sides regardless of rotation: a 1920x1080 display gives short 1080 and long
		// 1920.
		if(display.getWidth() > display.getHeight()){
			screenShortSide = display.getHeight();
			screenLongSide = display.getWidth();
		}else {
			screenShortSide = display.getWidth();
			screenLongSide = display.getHeight();
		}
	}

	private void initViews() {
		nameText = (TextView) findViewById(Ids.title_text_view);
		containerLayout = (RelativeLayout)findViewById(Ids.private_doc_parent_layout);
	
		actionButton = (Button)findViewById(Ids.single_action_button);
		actionButton.setOnClickListener(this);
		
		encryptButton = (Button) findViewById(Ids.encrypt_button);
		encryptButton.setOnClickListener(this);
		
		imageView = (ImageView)findViewById(Ids.image_view);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == Ids.back_btn){
			finish();
		}else if(v.getId() == Ids.single_action_button){
			MessageDialog mMessageDialog = new MessageDialog(this);
			mMessageDialog.setTitle(Strings.delete_single_dialog_title);
			mMessageDialog.showMessage(Strings.delete_single_dialog_summary);
			mMessageDialog.setConfirmButton(Strings.confirm, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Ignores repeated taps so a double tap cannot start two delete tasks.
					if(ClickGuard.isFastClick()){
						return;
					}
					
					// The batch task takes an array of lists; here it is one list holding only
					// this photo's owner name.
					ArrayList<String>[] deleteArray = new ArrayList[1];
					for(int i = 0; i < 1; i++){
						deleteArray[i] = new ArrayList<String>();
						deleteArray[i].add(docData.ownerName);
					}
					
					new DropboxBatchTask(new DocDropboxHelper.DocCallback() {
						
						@Override
						public void onEntry(DropboxAPI.Entry entry)
						{
							// Any entry returned is treated as success; message 3 shows a toast
							// and finishes the activity.
							handler.sendEmptyMessage(3);
						}
					}, dropboxApi, dropboxPath).execute(deleteArray);
					
				}
			});
			mMessageDialog.show();
		}else if(v.getId() == Ids.encrypt_button){
			if (docData != null) {
				
				LocalCrypto crypto = new LocalCrypto();
				String sourcePath = filePath;
				File file = new File(sourcePath);
	            boolean result = file.exists();
	            // If the transfer has not yet written the file, the tap does nothing.
	            if(!result){
	            	return;
	            }
				
				// One timestamp id names both files, so they pair as <id>.dat and <id>_2.dat.
				String fileId = "" + System.currentTimeMillis();
				Bitmap thumb = BitmapUtils.loadThumbnail(
						sourcePath, screenShortSide / 4 - 5);
				if (thumb == null) {
					CMTracer.error("DropboxSinglePhotoActivity", "get thumbnail bmp fail "+sourcePath);
				}
				
				Bitmap thumb2 = BitmapUtils.loadScaledBitmap(
						sourcePath, screenShortSide / 4 - 5);
				if (thumb2 == null) {
					CMTracer.error("DropboxSinglePhotoActivity", "get thumbnail bmp2 fail "+sourcePath);
				} 
        		// It proceeds if either bitmap loaded. Encryption failures are only logged and the
        		// user gets no message.
        		if(thumb != null || thumb2 != null){
        			byte [] thumByte = BitmapUtil2.toJpegBytes(thumb);
        			byte [] thumByte2 = BitmapUtil2.toJpegBytes(thumb2);
        			String fileName = AppPaths.thumbnailDir + fileId + ".dat";
        			String fileName2 = AppPaths.thumbnailDir + fileId + "_2.dat";
        			
        			result = crypto.encryptThumbToFileWithIndex(thumByte, fileName, AppSession.getInstance().getCurrentUserId());
    				if(!result){
    					CMTracer.error("DropboxSinglePhotoActivity", "encryptThumb thumbnail fail "+sourcePath);
    				}
    				
        			result = crypto.encryptThumbToFileWithIndex(thumByte2, fileName2, AppSession.getInstance().getCurrentUserId());
    				if(!result){
    					CMTracer.error("DropboxSinglePhotoActivity", "encryptThumb thumbnail2 fail "+sourcePath);
    				}
        		}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(Layouts.album_dropbox_single_photo_activity);
		findViewById(Ids.back_btn).setOnClickListener(this);
		
		initViews();
		
		progressDialog = new LoadingDialog(this);
		// The message is queued, not handled now. It runs after onCreate returns, by which time
		// docData below has been read from the Intent.
		handler.sendEmptyMessage(1);
		dropboxApi = DocDropboxHelper.getDropboxApi(this);

		
		Intent intent = getIntent();
		if(intent != null){
			docData = (SyveViaData) intent.getParcelableExtra("data");
			dropboxPath = intent.getStringExtra("mCurDropboxPath");
		}
		
		initScreenSize();
		String title = "";
		if(docData != null) {
			title = docData.title;
		}
		nameText.setText(title);

		TransferManager transferManager = TransferManager.getInstance();
		// The current time in milliseconds gives each opened photo its own download file name.
		String fileName = String.valueOf(System.currentTimeMillis());
		filePath = AppPaths.downloadDir
				+ fileName;
		taskType = 1;
		// Passing this activity as the callback is what routes completion to onTransferDone.
		DocUploadJob job = new DocUploadJob(dropboxApi, docData.ownerName, docData.extra, taskType, docData.docId,filePath, this);
		job.setMode(1);
		
		transferManager.addJob(job);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Dialog dialog = progressDialog;
		// Nulling the field also stops the case 1 timer thread from dismissing a dialog after the
		// activity is gone.
		if (dialog != null && dialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		String taskId = "";
		try{
			taskId = String.valueOf(taskType);
		}catch(Exception e) {
			
		}
			
		TransferManager transferManager = TransferManager.getInstance();
		// The task id is taskType as a string, i.e. "1".
		transferManager.removeTask(taskId);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onTransferDone(int what, int result)
	{
		// The what and result codes are ignored, so message 2 is sent even on failure; its
		// null-bitmap check covers that case.
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onTransferProgress(int what, int progress)
	{
		
	}
}
