/*
 * Runs a full-screen camera screen on the legacy android.hardware.Camera API. A SurfaceCallback
 * opens the camera for the current facing and starts the preview, the shoot button calls
 * takePhoto, and PhotoTakenCallback decodes the JPEG bytes into a screen-sized bitmap and swaps
 * the preview controls for the result controls. savePhoto, sendPhoto and saveChatBackground each
 * work on a background thread and read the photoData, photoBitmap and photoName fields that
 * callback set, so they rely on a picture having been taken. Save and send report back through the
 * main-thread handler, while the chat-background path writes a file and finishes; the camera is
 * released in surfaceDestroyed, onStop and onDestroy and reopened by surfaceCreated.
 */
package ws.cysano.im.ui.albums;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.config.AppPaths;
import app.core2.AppSession;
import app.crypto2.LocalCrypto;
import app.data.NumberInfo;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.db2.ChatSettingsDao;
import app.dialog2.MessageDialog;
import app.permission.PermissionManager;
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.BitmapUtil2;
import app.util.BitmapUtils;
import app.util.ClickGuard;
import app.util.ToastUtil;
import util.Tracer;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Camera screen: takes a photo and saves it to the album, sends it to friends
 * or stores it as chat background.
 */
public class AlbumCameraActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Preview surface; it is hidden while a taken photo is shown and made visible again by the
	 * retake button.
	 */
	public SurfaceView surfaceView;
	public RecyclingImageView photoView;
	public RelativeLayout photoLayout, previewLayout, resultLayout, operateLayout;
	public Camera camera;
	public PhotoTakenCallback pictureCallback;
	public ShutterSoundCallback shutterCallback;
	/**
	 * Raw JPEG bytes of the last shot, as delivered to onPictureTaken; savePhoto and sendPhoto
	 * decode their thumbnails from these bytes, and retake sets the field back to null.
	 */
	public byte[] photoData;
	/**
	 * Screen-sized, possibly rotated decode of photoData. It is shown in photoView and is also the
	 * bitmap that save, send and chat-background encode as the stored photo.
	 */
	public Bitmap photoBitmap;
	public Button retakeButton, sendButton, saveButton, saveChatBgButton, switchButton,flashButton, shootButton, closeButton, exitButton;
	public int screenWidth,screenHeight;
	public SurfaceHolder surfaceHolder;
	/**
	 * Set once in onCreate from the external storage state; initViews checks it before wiring the
	 * surface callback, so without mounted storage the camera is never opened.
	 */
	public boolean sdCardMounted;
	/**
	 * Either "back" or "front"; it picks the camera index, the flash handling and the rotation
	 * applied to decoded photos.
	 */
	public String cameraFacing;
	/**
	 * Holds the single AlbumData built by sendPhoto; onActivityResult passes it to the chat list
	 * as the "datas" extra.
	 */
	public ArrayList<AlbumData> selectedList;

	public Camera.CameraInfo   cameraInfo=new Camera.CameraInfo();
	/**
	 * Timestamp taken in onPictureTaken; every file written for one shot (thumbnails, photo, chat
	 * background) shares this base name.
	 */
	public String photoName;
	public String logTag = "AlbumCameraActivity";
	/**
	 * busy is true while the savePhoto thread is running and is cleared by handler message 2; the
	 * retake button skips recycling photoBitmap while it is set, because that thread is still
	 * encoding the bitmap.
	 */
	public boolean busy=false, flashOn = false;
	/**
	 * chatBackground comes from the "chatbg" extra and switches the result controls to the
	 * chat-background button; singlePick comes from "isSinglePath" and makes saveChatBackground
	 * return the path as an activity result instead of updating global settings.
	 */
	public boolean  chatBackground =false,singlePick=false;
	/**
	 * Tracks whether the operate and result layouts are shown, so that tapping the photo
	 * alternates between fading them out and showing them.
	 */
	public boolean controlsVisible = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature below must run before setContentView, because Android rejects
		// window features requested after content has been added.
		super.onCreate(savedInstanceState);
		// hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(LayoutIds.album_camera_page);
		cameraFacing="back";
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Storage state is read before initViews, since initViews uses sdCardMounted to decide
		// whether to attach the surface callback.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sdCardMounted = true;
		}
		
		// Views come first because initIntentData changes the visibility of buttons that initViews
		// looks up.
		initViews();
		initIntentData();
	}
	
	/**
	 * Reads the launch extras; with no intent both flags keep their false defaults, and the save
	 * and send buttons stay as the layout defines them.
	 */
	private void initIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			chatBackground = intent.getBooleanExtra("chatbg", false);
			singlePick = intent.getBooleanExtra("isSinglePath", false);
			if (chatBackground) {
				saveButton.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
				saveChatBgButton.setVisibility(View.VISIBLE);
			}
		}

		selectedList = new ArrayList<AlbumData>();

	}
	
	/**
	 * Looks up every control and routes all clicks to onClick. The switch button is shown only
	 * when hasFrontCamera finds a front-facing camera.
	 */
	private void initViews() {
		pictureCallback = new PhotoTakenCallback();
		shutterCallback = new ShutterSoundCallback();
		surfaceView = (SurfaceView) findViewById(ResourceIds2.album_priview_view);
		previewLayout = (RelativeLayout) findViewById(ResourceIds2.album_preview_layout);
		resultLayout = (RelativeLayout)findViewById(ResourceIds2.album_result_layout);
		operateLayout = (RelativeLayout) findViewById(ResourceIds2.album_operate_layout);
		
		saveChatBgButton = (Button) findViewById(ResourceIds2.album_save_chatbg_button);
		saveChatBgButton.setOnClickListener(this);
		saveButton = (Button) findViewById(ResourceIds2.album_save_button);
		saveButton.setOnClickListener(this);
		sendButton = (Button) findViewById(ResourceIds2.album_send_button);
		sendButton.setOnClickListener(this);
		retakeButton = (Button) findViewById(ResourceIds2.album_retake_button);
		retakeButton.setOnClickListener(this);
		closeButton = (Button) findViewById(ResourceIds2.album_close_button);
		closeButton.setOnClickListener(this);
		switchButton = (Button) findViewById(ResourceIds2.album_switch_button);
		switchButton.setOnClickListener(this);
		flashButton = (Button)findViewById(ResourceIds2.album_flash_button);
		flashButton.setOnClickListener(this);

		if ( hasFrontCamera() ){
			switchButton.setVisibility(View.VISIBLE);
		} else {
			switchButton.setVisibility(View.GONE);
		}

		exitButton = (Button) findViewById(ResourceIds2.album_exit_button);
		exitButton.setOnClickListener(this);
		photoView = (RecyclingImageView) findViewById(ResourceIds2.album_photo_view);
		photoLayout = (RelativeLayout) findViewById(ResourceIds2.album_photo_layout);
		photoLayout.setOnClickListener(this);
		shootButton = (Button) findViewById(ResourceIds2.album_shoot_button);
		shootButton.setOnClickListener(this);

		// The surface callback, and with it the camera, is only set up when storage is mounted and
		// the CAMERA permission is granted; otherwise the preview stays blank.
		if (sdCardMounted && !PermissionManager.isPermissionMissing(this, Manifest.permission.CAMERA)) {
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.addCallback(new SurfaceCallback());
		}
	}

	/**
	 * Hiding is animated and showing is immediate. When controls are visible, a fade starts after
	 * a 500 ms delay and lasts 500 ms, and HideAnimationListener hides the layouts once it ends;
	 * otherwise both layouts are made visible at once.
	 */
	private void toggleControls() {
		if (controlsVisible) {
			// A single Animation instance is started on both layouts, so one listener runs at its
			// end and hides both.
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setStartOffset(500);
			animation.setAnimationListener(new HideAnimationListener());
			operateLayout.startAnimation(animation);
			resultLayout.startAnimation(animation);
			controlsVisible = false;
		} else {
			operateLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.VISIBLE);
			controlsVisible = true;
		}
	}

	/**
	 * Only onAnimationEnd has work to do. It leaves operateLayout INVISIBLE, so it keeps its
	 * space, and removes resultLayout with GONE.
	 */
	public class HideAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			operateLayout.setVisibility(View.INVISIBLE);
			resultLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans camera ids from 0 up to getNumberOfCameras and returns true at the first front-facing
	 * one. A RuntimeException from getCameraInfo is logged and ends the scan, which then returns
	 * false.
	 */
	public final boolean hasFrontCamera(){
		Camera.CameraInfo   info=new Camera.CameraInfo();
		int   numCams = Camera.getNumberOfCameras();
		for(int   i=0;i <numCams;i++)
		{
			try {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
					return  true;
				}
			}catch (RuntimeException e) {
				Tracer.error(logTag, e.getMessage());
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that ClickGuard.isFastClick flags are ignored, so a rapid double tap does not run
		// an action twice.
		if (ClickGuard.isFastClick()) {
			return;
		}
		int id = v.getId();

		if (id == ResourceIds2.album_photo_layout) {
			toggleControls();
		}
		else if (id == ResourceIds2.album_send_button) {
			sendPhoto();
		}
		else if (id == ResourceIds2.album_save_chatbg_button) {
			saveChatBackground();
		}
		else if (id == ResourceIds2.album_save_button) {
			savePhoto();
		}
		else if (id == ResourceIds2.album_close_button) {
			finish();
		}
		else if (id == ResourceIds2.album_retake_button) {
			// The preview bitmap is recycled only when no save thread is reading it; its JPEG
			// bytes are dropped in every case.
			if (!busy) {
				BitmapUtils.recycleBitmap(photoBitmap);
			}
			photoData = null;

			// The switch and flash buttons are hidden while a photo is shown, so retake
			// re-evaluates the switch button here. Flash visibility is restored by surfaceCreated.
			if ( hasFrontCamera() ){
				switchButton.setVisibility(View.VISIBLE);
			} else {
				switchButton.setVisibility(View.GONE);
			}
	
			// Restores the preview state: the photo layers and result controls go away and the
			// surface and preview controls come back.
			operateLayout.setVisibility(View.GONE);
			photoView.setVisibility(View.GONE);
			photoLayout.setVisibility(View.GONE);
			surfaceView.setVisibility(View.VISIBLE);
			previewLayout.setVisibility(View.VISIBLE);
			resultLayout.setVisibility(View.GONE);
			
		}
		else if (id ==  ResourceIds2.album_exit_button) {
			// The camera is stopped and released before finishing; this branch only finishes while
			// a camera is held.
			if (camera!=null) {
				camera.stopPreview();
				camera.release();
				camera = null;
				finish();
			}
		}
		else if(id == ResourceIds2.album_switch_button){
			// The held camera is released first, because a second camera cannot be opened while
			// the first is still held.
			if(hasFrontCamera()) {
				if (camera != null) {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				// Switches to the other facing. The facing constant is passed to Camera.open as
				// the camera id, and cameraFacing is updated only after the open succeeds.
				if (cameraFacing.equals("back")) {
					try {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
						cameraFacing = "front";
						Camera.Parameters parameters = camera.getParameters();
						parameters.set("rotation", 90);
						parameters.setPictureFormat(ImageFormat.JPEG);
						// On this front branch, auto focus is set only if the camera lists it
						// among its supported focus modes.
						if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}
						parameters.set("orientation", "portrait");
						parameters.set("jpeg-quality", 85);
						setCameraOrientation(this, Camera.CameraInfo.CAMERA_FACING_FRONT, camera);
						camera.setPreviewDisplay(surfaceHolder);
						camera.setParameters(parameters);
						camera.startPreview();
						return;
					}catch (RuntimeException e) {
						// A RuntimeException, which Camera.open throws when the camera cannot be
						// opened, finishes the activity.
						Tracer.error(logTag, "RuntimeException " + e.getCause() + e.getMessage());
						this.finish();
						return;
					} catch (Exception e) {
						// Other exceptions, such as an IOException from setPreviewDisplay, release
						// the camera but keep the screen open with no camera held.
						Tracer.error(logTag, "Exception " + e.getCause() + e.getMessage());
						if (camera != null) {
							camera.stopPreview();
							camera.release();
							camera = null;
						}
						return;
					}
				} else {
					try {
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
						cameraFacing = "back";
						Camera.Parameters parameters = camera.getParameters();
						parameters.set("rotation", 90);
						parameters.set("orientation", "portrait");
						parameters.setPictureFormat(ImageFormat.JPEG);
						// The back-camera branch sets auto focus without checking the supported
						// modes.
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						parameters.set("jpeg-quality", 85);
						setCameraOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, camera);
						camera.setPreviewDisplay(surfaceHolder);
						camera.setParameters(parameters);
						camera.startPreview();
						return;
					} catch (RuntimeException e) {
						Tracer.error(logTag, "RuntimeException " + e.getCause() + e.getMessage());
						this.finish();
						return;
					} catch (Exception e) {
						Tracer.error(logTag, "Exception " + e.getCause() + e.getMessage());
						if (camera != null) {
							camera.stopPreview();
							camera.release();
							camera = null;
						}
						return;
					}
				}
			}
		}
		else if (id == ResourceIds2.album_shoot_button) {
			// The button stays disabled until onPictureTaken re-enables it, so takePicture cannot
			// be queued twice.
			shootButton.setClickable(false);
			shootButton.setEnabled(false);
			takePhoto();
		}
		else if (id == ResourceIds2.album_flash_button) {
			if(!flashOn){
				flashOn = true;
				flashButton.setBackgroundResource(ResourceIds.flash_on);
			} else {
				flashOn = false;
				flashButton.setBackgroundResource(ResourceIds.flash_off);
			}
		}
	}
	/**
	 * Ties the camera's lifetime to the preview surface: the camera is released when the surface
	 * is destroyed and reopened when it is created. The preview is only started in surfaceChanged,
	 * after the parameters are applied.
	 */
	public class SurfaceCallback implements SurfaceHolder.Callback {			
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Tracer.info(logTag, "camera----------------surfaceDestroyed");
			// The camera is released here so that another app can open it while this surface is
			// gone.
			if (camera!=null) {
				camera.stopPreview();
				camera.release();
				camera = null;
			}			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Tracer.info(logTag, "camera----------------surfaceCreated");
			try {
				// The camera matching cameraFacing is opened only when no camera is already held.
				if (camera == null) {
					// Index 0 is used for "back" and index 1 for "front". A camera that is already
					// held, for example one opened by the switch button, is reused.
					int cameraInteger = cameraFacing.equals("back") ? 0 : 1;
					camera = Camera.open(cameraInteger);
				}
				Tracer.info(logTag, "camera----------------open");
				camera.setPreviewDisplay(holder);
				// The flash button is shown only when the camera reports at least one flash mode;
				// a null or empty list hides it.
				List<String> flashModes = camera.getParameters().getSupportedFlashModes();
				if ( flashModes != null && flashModes.size() > 0 ){
					flashButton.setVisibility(View.VISIBLE);
				}else{
					flashButton.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Any failure releases whatever was opened, shows the camera_open_failed toast and
				// closes the screen.
				if (camera != null) {
					camera.release();
					camera = null;
				}
				e.printStackTrace();
				Toast.makeText(AlbumCameraActivity.this,ResourceIds3.camera_open_failed, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Tracer.info(logTag, "camera----------------surfaceChanged");
			if (camera != null) {					
				try {
					// The camera id comes from the same back-to-0, front-to-1 mapping that
					// surfaceCreated uses. It is passed to setCameraOrientation, which reads that
					// camera's sensor orientation.
					int cameraId = cameraFacing.equals("back") ? 0 : 1;					
					Camera.Parameters parameters = camera.getParameters();
					 // set the picture format  
					parameters.setPictureFormat(ImageFormat.JPEG);
					parameters.set("orientation", "portrait");
					parameters.set("rotation", 90);
					parameters.set("jpeg-quality", 85);
					// Display orientation is set before setParameters and startPreview, so the
					// first preview frames already appear rotated.
					setCameraOrientation(AlbumCameraActivity.this, cameraId, camera);				
					camera.setParameters(parameters);
					camera.startPreview();
				} catch (RuntimeException e) {
					Tracer.error(logTag, "RuntimeException " + e.getCause() + e.getMessage());
					finish();
				} catch (Exception e) {
					if (camera != null) {
						camera.release();
						camera = null;
					}						
					e.printStackTrace();
					Toast.makeText(AlbumCameraActivity.this,ResourceIds3.camera_open_failed, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
	
	/**
	 * Computes the preview rotation from the sensor orientation and the display rotation,
	 * following the front and back formulas of the Camera API. Example: a back sensor at 90 with
	 * the display at ROTATION_0 gives (90 - 0 + 360) % 360 = 90; a front sensor at 270 gives (270
	 * + 0) % 360 = 270, then (360 - 270) % 360 = 90.
	 */
	public void setCameraOrientation(Activity activity, int cameraId, Camera camera){
		Camera.CameraInfo info =
				new Camera.CameraInfo();
		int result=0;
		Camera.getCameraInfo(cameraId, info);
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		// The front camera's preview is mirrored, so its angle is added and then negated; the back
		// camera's angle is subtracted instead.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		// A result of 0 is always replaced by 90. For example, a back sensor at 90 with the
		// display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and the preview is set to 90.
		if ( result == 0 ) {
			result = 90;
		}
		camera.setDisplayOrientation(result);
	}
	
	/**
	 * Receives the JPEG from takePicture, decodes a screen-sized bitmap and switches to the result
	 * view. It also sets photoName and re-enables the shoot button that onClick disabled.
	 */
	public class PhotoTakenCallback implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Tracer.info("Camera", "camera----------------onPictureTaken");
			// With no JPEG data nothing changes, and the shoot button stays disabled.
			if (data == null) {
				return;
			}
			surfaceView.setVisibility(View.GONE);
			photoData = data;
			int orientation = 0;
			// Two-pass decode: the first pass reads only the bounds, so that
			// BitmapUtil2.ratioSampleSize can choose a sample size from the photo and screen sizes
			// before the real, smaller decode.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(photoData,0,photoData.length,opts);
			int sampleSize = BitmapUtil2.ratioSampleSize(opts.outWidth, opts.outHeight, screenWidth, screenHeight) ;
			opts.inSampleSize = sampleSize;
			opts.inJustDecodeBounds = false;
			photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, opts);
			// If the decode fails, the shot is discarded, the preview restarts and the shoot
			// button is enabled again, so the user can retry.
			if (photoBitmap == null) {
				Tracer.error("Camera", "tempBit is null----------------onPictureTaken");
				photoData = null;
				surfaceView.setVisibility(View.VISIBLE);
				if (AlbumCameraActivity.this.camera != null) {
					AlbumCameraActivity.this.camera.startPreview();
				}
				shootButton.setClickable(true);
				shootButton.setEnabled(true);
				return;
			}
			
			// A landscape bitmap is turned 90 degrees to portrait, for example 4000x3000 from the
			// back camera. A front-camera shot is always turned 270 degrees, whatever its shape.
			if (photoBitmap.getHeight() < photoBitmap.getWidth()) {
				orientation = 90;
			}
			if ( cameraFacing.equals("front")){
					orientation = 270;
			}
			if (orientation != 0) {
				photoBitmap = BitmapUtils.rotateBitmap(photoBitmap, orientation);
			}
			// Once the bitmap is in photoView, the preview and its controls are hidden and the
			// result controls shown.
			BitmapDrawable bd = new BitmapDrawable(photoBitmap);
			photoView.setImageDrawable(bd);
			photoLayout.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.VISIBLE);
			switchButton.setVisibility(View.GONE);
			flashButton.setVisibility(View.GONE);
			surfaceView.setVisibility(View.GONE);
			previewLayout.setVisibility(View.GONE);
			resultLayout.setVisibility(View.VISIBLE);
			operateLayout.setVisibility(View.VISIBLE);
			shootButton.setClickable(true);
			shootButton.setEnabled(true);
			// In chat-background mode the save button stays hidden, so only the chat-background
			// button acts on the shot.
			if (!chatBackground) {
				saveButton.setVisibility(View.VISIBLE);
			}			
			// The name is fixed at capture time, so saving and then sending the same shot writes
			// to the same file names.
			photoName =String.valueOf(System.currentTimeMillis());
		}
	}
	public class ShutterSoundCallback implements Camera.ShutterCallback {

		@Override
		public void onShutter() {
			Tracer.info("Camera", "onShutter-------------");
		}
		
	}
	
	/**
	 * Applies the flash choice and triggers the capture; the JPEG arrives later in pictureCallback
	 * on the main thread. A camera must be held, otherwise the null dereference is caught below.
	 */
	public final void takePhoto() {
		try {
			Camera.Parameters parameters = camera.getParameters();
			// Flash mode is only set for the back camera; the front camera's parameters are left
			// as they are.
			if ( cameraFacing.equals("back")){
				if ( flashOn == true ){
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					camera.setParameters(parameters);
				}else{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
				}
			}			

			// Passing null as the raw callback means only the shutter callback and the JPEG
			// callback are delivered.
			camera.takePicture(shutterCallback, null, pictureCallback);


			camera.setErrorCallback(new Camera.ErrorCallback() {
				@Override
				public void onError(int error, Camera camera) {
				}
			});
		}catch (Throwable e) {
			// Any Throwable, including the NullPointerException when no camera is held, releases
			// the camera and closes the screen.
			e.printStackTrace();
			if (camera != null) {
				camera.release();
			}
			camera = null;
			finish();
		}
	}
	
	/**
	 * Writes two encrypted thumbnails and the encrypted photo for the current shot, then adds an
	 * album row. It does all of this on a worker thread and reports back with handler message 2.
	 * In chat-background mode the thread does nothing.
	 */
	public final void savePhoto() {
		Tracer.info(logTag, "camera----------------savePhoto");
		// busy stays true until the handler receives message 2, which keeps a retake from
		// recycling photoBitmap while it is being encoded.
		busy = true;
		// The bitmap reference is captured before the thread starts, so a later retake that
		// replaces photoBitmap does not change what is saved.
		final Bitmap savedBitmap = photoBitmap;
		new Thread() {
			@Override
			public void run() {
				if (!chatBackground) {			
					// Thumbnail target is a quarter of the screen width minus 5; for a 1080 px
					// screen that is 1080 / 4 - 5 = 265.
					int sizeForThumb = screenWidth/4 - 5;
					BitmapFactory.Options opts = new BitmapFactory.Options(); 
					BitmapFactory.Options optsForSmall = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(photoData,0,photoData.length,opts);
					optsForSmall.inJustDecodeBounds = true; 
					BitmapFactory.decodeByteArray(photoData,0,photoData.length,optsForSmall); 
					int sampleSize = BitmapUtil2.calcInSampleSizeDefault(opts.outWidth, opts.outHeight, sizeForThumb,sizeForThumb) ;
					opts.inSampleSize =sampleSize;
					opts.inJustDecodeBounds = false;
					Bitmap bitmapThumb50 = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, opts);
					// The second thumbnail keeps the photo's aspect ratio: for a 4000x3000 JPEG
					// and a 265 px target, the height target is 265 * 3000 / 4000 = 198 in integer
					// math.
					optsForSmall.inSampleSize = BitmapUtil2.calcInSampleSizeDefault(optsForSmall.outWidth, optsForSmall.outHeight, sizeForThumb,sizeForThumb*(optsForSmall.outHeight)/(optsForSmall.outWidth)) ;
					optsForSmall.inJustDecodeBounds = false;
					Bitmap bitmapThumbSmall = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, optsForSmall);
					int degrees=0;
					// Rotation is decided from the first thumbnail's shape: a landscape thumbnail
					// turns 270 degrees for the front camera and 90 for the back, and both
					// thumbnails get the same angle.
					if (bitmapThumb50.getHeight() < bitmapThumb50.getWidth()) {
						if ( cameraFacing.equals("front")){
							degrees = 270;
						} else {
							degrees = 90;
						}
					}
					if (degrees!=0) {
						bitmapThumb50 = BitmapUtils.rotateBitmap(bitmapThumb50, degrees);
						bitmapThumbSmall = BitmapUtils.rotateBitmap(bitmapThumbSmall, degrees);
					}
					// The large thumbnail is written to thumbDir as photoName + ".dat" and the
					// small one as photoName + "_2.dat", both encrypted for the current user; each
					// bitmap is recycled once its bytes are taken.
					LocalCrypto crypto = new LocalCrypto();
					byte[] encryptBytesTemp = BitmapUtil2.toJpegBytes(bitmapThumb50);
					crypto.encryptThumbToFileWithIndex(encryptBytesTemp,
							AppPaths.thumbDir + photoName + ".dat", AppSession.getInstance()
									.getCurrentUserId());

					BitmapUtils.recycleBitmap(bitmapThumb50);
					encryptBytesTemp = BitmapUtil2.toJpegBytes(bitmapThumbSmall);
					crypto.encryptThumbToFileWithIndex(encryptBytesTemp,
							AppPaths.thumbDir + photoName + "_2.dat", AppSession
							.getInstance().getCurrentUserId());

					BitmapUtils.recycleBitmap(bitmapThumbSmall);
					
					
					// The album row points at the encrypted photo file. It is stored with status
					// 1, syncFlag 0 and videoFlag 0, and the current user as authorityId.
					AlbumData data = new AlbumData();
					data.filePath = AppPaths.photoDir + photoName + ".dat";
					data.videoFlag = 0;
					data.status = 1;
					data.syncFlag = 0;
					data.authorityId = AppSession.getInstance().getCurrentUserId();					
					// The stored photo is encoded from the screen-sized bitmap, not from the raw
					// JPEG bytes.
					encryptBytesTemp = BitmapUtil2.toJpegBytes(savedBitmap);
					crypto.encryptBytesToFileWithIndex(encryptBytesTemp,
							AppPaths.photoDir + photoName + ".dat", AppSession.getInstance()
									.getCurrentUserId());

					// Runs on the worker thread, so the database lookup and insert stay off the
					// main thread.
					fillAlbumData(data);
					
					// Message 2 makes the main thread hide the save button, clear busy and show
					// the saved toast.
					handler.sendEmptyMessage(2);
				}
			}
		}.start();		
	}

	/**
	 * Looks up the current user's image album through AlbumDao and copies the first column of its
	 * first row into albumId. If no row is found, albumId is left unchanged; the row is inserted
	 * either way.
	 */
	public final void fillAlbumData(AlbumData data) {
		Cursor cursor = AlbumDao.getImageAlbumCursor("1",
				String.valueOf(data.authorityId), this);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				data.albumId = cursor.getInt(0);
			}
			
			cursor.close();
		}
		AlbumDataTable.insertAlbumData(data, AlbumCameraActivity.this);
	}

	/**
	 * Prepares a single photo for sending: it writes one encrypted thumbnail and the encrypted
	 * photo, and records the item in selectedList. Message 1 then asks the main thread to open the
	 * friend chooser; in chat-background mode the thread only finishes the activity.
	 */
	public final void sendPhoto() {
		Tracer.info(logTag, "camera----------------sendPhoto");
		new Thread() {
			@Override
			public void run() {
				if (!chatBackground) {
					BitmapFactory.Options opts = new BitmapFactory.Options(); 
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(photoData,0,photoData.length,opts); 
					
					// Uses the same quarter-width thumbnail size and rotation rule as savePhoto
					// and writes to the same thumbDir name, so a shot saved first is overwritten
					// with an equivalent thumbnail.
					int sizeForThumb = screenWidth/4 - 5;
					int sampleSize = BitmapUtil2.calcInSampleSizeDefault(opts.outWidth, opts.outHeight, sizeForThumb,sizeForThumb) ;
					opts.inSampleSize =sampleSize;
					opts.inJustDecodeBounds = false;
					Bitmap bitmapThumb50 = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, opts);
					int degrees=0;
					if (bitmapThumb50.getHeight() < bitmapThumb50.getWidth()) {
						if ( cameraFacing.equals("front")){
							degrees = 270;
						} else {
							degrees = 90;
						}
					}
					if (degrees!=0) {
						bitmapThumb50 = BitmapUtils.rotateBitmap(bitmapThumb50, degrees);
					}
					byte[] encryptBytesTemp = BitmapUtil2.toJpegBytes(bitmapThumb50);
					LocalCrypto crypto = new LocalCrypto();
					crypto.encryptThumbToFileWithIndex(encryptBytesTemp, AppPaths.thumbDir + photoName + ".dat", AppSession.getInstance().getCurrentUserId());
					BitmapUtils.recycleBitmap(bitmapThumb50);	
					
					AlbumData data = new AlbumData();
					data.filePath = AppPaths.photoDir + photoName + ".dat";
					data.videoFlag = 0;
					data.status = 1;
					data.syncFlag = 0;
					data.authorityId = AppSession.getInstance().getCurrentUserId();
					// The list is cleared first, so exactly one item is handed on to
					// onActivityResult.
					selectedList.clear();
					selectedList.add(data);

					// As in savePhoto, the sent photo file is encoded from the screen-sized
					// bitmap.
					encryptBytesTemp = BitmapUtil2.toJpegBytes(photoBitmap);
					crypto.encryptBytesToFileWithIndex(encryptBytesTemp, AppPaths.photoDir + photoName + ".dat", AppSession.getInstance().getCurrentUserId());
				}				

				if (!chatBackground) {
					handler.sendEmptyMessage(1);
				}				
				else {
					finish();
				}
				
			}
		}.start();	
	}
	
	/**
	 * Stores the current shot as a chat background on a worker thread and then finishes. With
	 * singlePick the path goes back to the caller as the "bgPath" result extra; otherwise it
	 * becomes the user's global background setting.
	 */
	public final void saveChatBackground(){
		Tracer.info(logTag, "camera----------------saveChatBg");
		new Thread(){
			@Override
			public void run() {	
				File file=new File(AppPaths.chatBackgroundDir);
				if (!file.exists()) {
					file.mkdirs();
				}				
				// A JPEG at quality 90 is first written to this temporary path under photoName.
				String tempBackgroundTargetPath = AppPaths.chatBackgroundDir + photoName + ".dat";
				File mFile=new File(tempBackgroundTargetPath);	
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(mFile);
					photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				      out.flush();
				      out.close();
					String backgroundTargetPath = "";
					// The temporary file is decoded again through BitmapUtil2.decodeScaledFile
					// with the AppSession.pageSize and AppSession.totalCount arguments, to produce
					// the final background image.
					Bitmap newTemp =  BitmapUtil2.decodeScaledFile(tempBackgroundTargetPath, AppSession.pageSize, AppSession.totalCount);
					if (newTemp!=null) {
						// The new file name is the current time plus 10, so it differs from the
						// temporary name whenever the clock has moved on since photoName was
						// taken.
						backgroundTargetPath = AppPaths.chatBackgroundDir + String.valueOf(System.currentTimeMillis()+10)+ ".dat";					
						boolean isSaved = BitmapUtils.saveBitmapAsJpeg(newTemp, backgroundTargetPath);
						// The temporary file is deleted only after the re-encoded copy is saved;
						// if either the decode or the save fails, the temporary file becomes the
						// background.
						if (isSaved) {	
							File deleteFile =new File(tempBackgroundTargetPath);
							deleteFile.delete();
						}		
						else {
							backgroundTargetPath = tempBackgroundTargetPath;
						}
					}
					else {
						backgroundTargetPath = tempBackgroundTargetPath;
					}
					// Global mode loads the user's chat settings and updates the background with
					// count 0 and the file path as label.
					if (!singlePick) {
						NumberInfo numberInfo = ChatSettingsDao.loadSettings(AlbumCameraActivity.this, AppSession.getInstance().getCurrentUserId());
						numberInfo.count = 0;
						numberInfo.label = backgroundTargetPath;
						ChatSettingsDao.updateBackground(numberInfo, AlbumCameraActivity.this);
						Tracer.info(logTag, "已经保存全局聊天背景图片");
					}
					else {
						// setResult is called before finish, so the caller started for a result
						// receives RESULT_OK with the path.
						Intent intent = new Intent();
						intent.putExtra("bgPath", backgroundTargetPath);
						setResult(Activity.RESULT_OK, intent);
						Tracer.info(logTag, "已经传递单张聊天背景图片");
					}
					

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				// Runs after the try block and its error handlers, so the screen closes even if
				// writing the file failed.
				finish();
		}}.start();	
	}
	
	/**
	 * Created by the activity's field initializer, so it handles messages on the main thread.
	 * Worker threads use it for every UI step after saving or sending.
	 */
	public Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 comes from sendPhoto. With at least one friend, it starts
			// ChooseFriendActivity for request code 9; with none, it shows a dialog whose button
			// closes the screen.
			case 1:
				if (AppSession.getInstance().getOwnedFriends().size() > 0) {
					Intent intent = new Intent(AlbumCameraActivity.this, ChooseFriendActivity.class);
					intent.putExtra("from", "AlbumCameraActivity");
					startActivityForResult(intent, 9);
				} else {
					MessageDialog dialog = new MessageDialog(AlbumCameraActivity.this);
					dialog.setTitle(ResourceIds3.no_friends_title);
					dialog.showMessage(ResourceIds3.no_friends_message);
					dialog.setExtraButton(ResourceIds3.dialog_ok, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AlbumCameraActivity.this.finish();
						}
					});
					dialog.show();
				}
				break;		
			// Message 2 comes from savePhoto. It hides the save button so the same shot is not
			// added twice and clears busy, which lets retake recycle the bitmap again.
			case 2:
				saveButton.setVisibility(View.GONE);
				busy = false;
				ToastUtil.showToastRes(AlbumCameraActivity.this, ResourceIds3.photo_saved);
				break;	
			default:
				break;
			}
		}		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The preview bitmap is recycled here unless it has already been recycled, because
		// recycling twice is not allowed.
		if (photoBitmap != null && !photoBitmap.isRecycled()) {
			photoBitmap.recycle();
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 9 matches the friend chooser started by handler message 1. With data
		// present the screen always finishes, and it opens the chat only on RESULT_OK.
		if (requestCode == 9) {
			if (data != null) {
				
				if (resultCode == RESULT_OK) {
            		// The chooser's result intent is retargeted at ChatListViewActivity, with
            		// albumType "5" and the one-item selectedList added to it.
            		data.setClass(this, ChatListViewActivity.class);
            		data.putExtra("albumType", "5");
            		data.putParcelableArrayListExtra("datas", selectedList);
            		
            		// groupType, groupId and groupName are read from the result and put back on
            		// the same intent, with groupType defaulting to 0 when it is missing.
            		int groupType = data.getIntExtra("groupType", 0);
        			String groupId = data.getStringExtra("groupId");
        			String groupName = data.getStringExtra("groupName");
        			
					data.putExtra("groupType", groupType);
					data.putExtra("groupId", groupId);
					data.putExtra("groupName", groupName);
        			
            		this.startActivity(data);

				}
				
				finish();
			}
			
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		Tracer.info(logTag,"***AlbumCameraActivity******onStop");
		// The camera is released whenever the screen stops. If the surface is recreated later,
		// surfaceCreated opens it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tracer.info(logTag,"***AlbumCameraActivity******onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Tracer.info(logTag,"***AlbumCameraActivity******onPause");
	}
}
