/*
 * Shows a grid of bundled pictures in one of two modes chosen by the "isChatBg" intent extra. In
 * chat background mode, one picture is picked, and most entries must first be downloaded as a
 * portrait and landscape pair. In lock screen mode, any number of pictures can be checked.
 * PhotoGridAdapter builds PhotoItem rows from parallel arrays and restores the stored selection.
 * onItemClick starts DownloadTask threads or changes the selection, and finish() returns or saves
 * the result. Selection and download state (selectedItems, downloadTasks, adapter.selectedIndex,
 * PhotoItem.state) is shared by the click handler, the download threads' UI callbacks and render.
 */
package ws.cysano.im.ui.others;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.ChatSettingsDao;
import app.db2.LockScreenTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.chat.support.PromptHelper;
import app.config.AppPaths;
import app.core2.AppSession;
import app.data.NumberInfo;
import ws.cysano.im.R;
import app.util.BitmapUtils;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.Logger;
import app.util.NetworkMonitor;

import ws.cysano.im.model.albums.LockScreenData;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Recommand Photo
 */
public class RecommandPhotoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
    public static final String TAG = "RecommandPhotoActivity";
    public GridView gridView;
    public PhotoGridAdapter adapter;
    /**
     * Set from the "bgPath" intent extra. When present, a chat background choice is stored here
     * instead of in ChatSettingsDao, and finish() returns it to the caller.
     */
    public String bgPath;
    /**
     * Maps grid position to its running DownloadTask. An entry is added in the DownloadTask
     * constructor and removed on the UI thread when the thread ends; while it exists, onItemClick
     * will not start a second download for that position.
     */
    public HashMap downloadTasks = new HashMap();
    /**
     * Directory from BitmapUtils.getImageDir. Downloaded files are named bgDir + item name +
     * ".png" and bgDir + item name + "_land.png", joined by plain string concatenation.
     */
    public String bgDir;
    public int screenWidth;
    public int screenHeight;
    
    public boolean isChatBg = false;//control the function of current activity, chat background or camouflage.
    
    /**
     * Used in lock screen mode only. Maps grid position to the drawable id of each checked item;
     * it is preloaded by the adapter from LockScreenTable, toggled by clicks and persisted in
     * finish().
     */
    public HashMap selectedItems = new HashMap();
    /**
     * Lock screen thumbnails, index-aligned with lockoutNames.
     */
    public int[] lockoutResIds = new int[] {
    	R.drawable.lockoutIv1,R.drawable.lockoutIv2,R.drawable.lockoutIv3, 
        R.drawable.lockoutIv4, R.drawable.lockoutIv5, R.drawable.lockoutIv6
    };
    
    /**
     * Seven chat background thumbnails, index-aligned with chatBgUrls, chatBgLandUrls and
     * chatBgNames. The adapter marks indices 0 and 6 as saved from the start, so they are never
     * downloaded.
     */
    public int[] chatBgResIds = new int[] {
            R.drawable.chatbgIv1,R.drawable.chatbgIv2,R.drawable.chatbgIv3, 
            R.drawable.chatbgIv4, R.drawable.chatbgIv5, R.drawable.chatbgIv6, R.drawable.chatbgIv7
        };
    
    /**
     * Portrait image URLs. The last entry repeats the first, but index 6 starts saved and is never
     * fetched.
     */
    public String[] chatBgUrls = new String[] {
            "http://downloads.example/android/bg_photo/chat_background_01.jpg",
            "http://downloads.example/android/bg_photo/chat_background_02.jpg",
            "http://downloads.example/android/bg_photo/chat_background_03.jpg",
            "http://downloads.example/android/bg_photo/chat_background_04.jpg",
            "http://downloads.example/android/bg_photo/chat_background_05.jpg",
            "http://downloads.example/android/bg_photo/chat_background_06.jpg",
            "http://downloads.example/android/bg_photo/chat_background_01.jpg"
        };
    
    public String[] chatBgLandUrls = new String[] {
            "http://downloads.example/android/bg_photo/chat_background_01_land.jpg",
            "http://downloads.example/android/bg_photo/chat_background_02_land.jpg",
            "http://downloads.example/android/bg_photo/chat_background_03_land.jpg",
            "http://downloads.example/android/bg_photo/chat_background_04_land.jpg",
            "http://downloads.example/android/bg_photo/chat_background_05_land.jpg",
            "http://downloads.example/android/bg_photo/chat_background_06_land.jpg",
            "http://downloads.example/android/bg_photo/chat_background_01_land.jpg"
        };
    
    /**
     * In lock screen mode these serve as both the URL and name arrays for the adapter. They are
     * also the path values written to and matched against LockScreenTable.
     */
    public String[] lockoutNames = new String[] {
            "R.drawable.lockout_1",
            "R.drawable.lockout_2",
            "R.drawable.lockout_3",
            "R.drawable.lockout_4",
            "R.drawable.lockout_5",
            "R.drawable.lockout_6"
        };
    
    /**
     * Stored as the settings label on selection, used as the base file name for downloads, and
     * matched case-insensitively when restoring the current choice.
     */
    public String[] chatBgNames = new String[] {
            "R.drawable.chat_background_01",
            "R.drawable.chat_background_02",
            "R.drawable.chat_background_03",
            "R.drawable.chat_background_04",
            "R.drawable.chat_background_05",
            "R.drawable.chat_background_06",
            "R.drawable.chat_background_07"
        };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView; Android rejects window features requested after content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_recommand_photos);
        findViewById(R.id.centerImv).setOnClickListener(this);
        this.setTitleText(getString(R.string.settings_photos));
        
        // initView must run first, because initData attaches the adapter to gridView.
        initView();
        initData();
    }
    
    private void initView() {
        gridView = (GridView) this.findViewById(R.id.photos_grid);
    }

    /**
     * Mode, bgPath and bgDir must be set before the adapter is built, because its constructor
     * reads all three to compute item states and the restored selection.
     */
    private void initData() {
    	bgDir = BitmapUtils.getImageDir(this);
    	
        Intent intent = getIntent();
        if (intent != null) {
            isChatBg = intent.getBooleanExtra("isChatBg", false);
            bgPath = intent.getStringExtra("bgPath");        
        }
        
        // Screen size is kept for ThumbViewHolder, which sizes each thumbnail to roughly a third
        // of the screen.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        if (isChatBg) {
        	adapter = new PhotoGridAdapter(this, chatBgResIds, chatBgUrls, 
        			chatBgLandUrls, chatBgNames);
        } else {
        	// Lock mode passes null landscape URLs, so only index 0 gets STATE_SAVED and the rest
        	// keep the default 0 (STATE_INIT). Item state is ignored when rendering in this mode.
        	adapter = new PhotoGridAdapter(this, lockoutResIds, lockoutNames, null,
        			lockoutNames);
        }
        
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
    	// A result is set only when the caller supplied bgPath; otherwise the choice was already
    	// written to ChatSettingsDao when it was clicked.
    	if (bgPath != null) {
    		Intent intent = new Intent();
    		intent.putExtra("bgPath", bgPath);
    		setResult(RESULT_OK, intent);
    	}
    	
    	// Runs only when at least one item is checked; with nothing checked, the previously stored
    	// lock screen choices are left untouched.
    	if (!isChatBg && selectedItems.size() > 0) {
    		saveLockScreenChoices();
    	}
    	
    	// Called last so the result and saved choices are in place before the activity closes.
    	super.finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.centerImv) {
            finish();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // ClickGuard filters rapid repeated taps so a burst cannot start duplicate work.
        if(!ClickGuard.isFastClick()){
            PhotoItem item = adapter.getItem(position);
            if (this.isChatBg) {
            	// Tapping the already selected background is a no-op. A tap on an item in
            	// STATE_DOWNLOADING falls to the default case and is ignored.
            	if (adapter.selectedIndex == position) {
            		return;
            	}
	            switch (item.state) {
	            case PhotoItem.STATE_INIT:
	            	if (!downloadTasks.containsKey(position)) {
	            		ensureBgDir();
	                    if (checkNetwork()) {
			            	// render tags the status view with the item's position, so this index
			            	// normally equals position. It is parsed back from the tag's string
			            	// form.
			            	Object statusViewTag = view.findViewById(R.id.camouflage_status_iv).getTag();
			            	int index = Integer.parseInt(statusViewTag.toString());
			            	// The constructor runs here on the UI thread, registering the task and
			            	// setting STATE_DOWNLOADING before the thread starts. The redraw below
			            	// therefore shows the progress bar.
			            	new DownloadTask(index, item).start();
	                    }
	            	}
	            	break;
	            case PhotoItem.STATE_SAVED:
	            	adapter.selectedIndex = position;
	            	// Without a caller-supplied bgPath, the selection is persisted at once for the
	            	// current user: count takes the drawable id and label takes the name, e.g.
	            	// "R.drawable.chat_background_01".
	            	if (bgPath == null) {
	            		NumberInfo info = ChatSettingsDao.loadSettings(this, AppSession.getInstance().getCurrentUserId());
		            	info.count = item.resId;
		            	info.label = item.name;
		            	ChatSettingsDao.updateBackground(info, this);
	            	} else {
	            		bgPath = item.name;
	            	}
	            	
		            break;
		        default :
		            break; 
	            }
            } else {
            	// Toggles the check. A checked position stores its drawable id, which
            	// saveLockScreenChoices later maps to a path.
            	if (selectedItems.containsKey(position)) {
					selectedItems.remove(position);
				} else {
					selectedItems.put(position, item.resId);
				}
            }
            // Redraws in every branch so check marks, status text and progress bars match the new
            // state.
            this.adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * mkdirs also creates missing parent directories; its result is not checked.
     */
    public final void ensureBgDir() {
        File file = new File(bgDir);
        if (!file.exists()) {
            file.mkdirs();//params not exists, then create all
        }
    }
    
    /**
     * A new NetworkMonitor is created per call. When the network is unreachable, the user is
     * prompted and false is returned, so the item stays in STATE_INIT and can be tapped again.
     */
    public final boolean checkNetwork() {
        NetworkMonitor networkMonitor = new NetworkMonitor();
        boolean isReachable = networkMonitor.isReachable();
        if (!isReachable) {
            PromptHelper.checkAndPrompt(this);
            return false;
        }
        return true;
    }

    /**
     * Background thread that fetches one item's portrait and landscape images. On success the item
     * becomes STATE_SAVED; on any failure both files are deleted and the item reverts to
     * STATE_INIT. cancelled is set only inside downloadFile's catch block; once it is true, later
     * downloadFile calls return false at once.
     */
    public class DownloadTask extends Thread {
        public int position;
        public PhotoItem item;
        public boolean cancelled;
        
        public DownloadTask(int position, PhotoItem item) {
            this.position = position;
            this.item = item;
            downloadTasks.put(position, this);
            this.item.state = PhotoItem.STATE_DOWNLOADING;
        }
        
        /**
         * Streams the GET response body into filePathName in 4096-byte chunks. Returns true only
         * when no exception occurred and the task was not cancelled.
         */
        public final boolean downloadFile(String urlString, String filePathName) {
        	if (cancelled) return false;
        	
            boolean retVal = true;
            
			File file = new File(filePathName);
			URL url = null;
			HttpURLConnection httpConn = null;
			InputStream inStream = null;
			FileOutputStream outStream = null;
			try {
				url = new URL(urlString);
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setRequestMethod("GET");
				// 5 * 60 * 1000 = 300000 ms, i.e. a five minute connect timeout.
				httpConn.setConnectTimeout(5 * 60 * 1000);
				httpConn.connect();
				// The file is created before getInputStream. An HTTP error status that throws
				// there leaves an empty file behind, which run() deletes.
				outStream = new FileOutputStream(file);
				inStream = httpConn.getInputStream();

				byte byteBuff[] = new byte[4096];
				int count = 0;

				// read returns -1 at end of stream, which ends the loop.
				while ((count = inStream.read(byteBuff)) > 0) {
					outStream.write(byteBuff,0, count);
					if (cancelled) {
						retVal = false;
						break;
					}
				}

			} catch (Exception e) {
				retVal = false;
				// Only the first failure in a task shows the toast, because cancelled is set right
				// away. Toast must be shown on the UI thread.
				if (!cancelled) {
					cancelled = true;
					RecommandPhotoActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(RecommandPhotoActivity.this, 
									R.string.bg_download_failed, Toast.LENGTH_LONG).show();
						}
					});
				}
			} finally {
			    // Each stream is closed in its own try block, so a failure closing one still lets
			    // the other be closed.
			    if (inStream != null) {
			        try {
			            inStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
			    }
				
				if (outStream != null) {
				    try {
	                    outStream.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
				}
				
			}
			
			return retVal;
        }
        
        @Override
        public void run() {
            // For the item named "R.drawable.chat_background_02", the files are bgDir +
            // "R.drawable.chat_background_02.png" and the "_land.png" variant. The && skips the
            // landscape download once the portrait one fails.
            boolean result = downloadFile(item.url, bgDir + item.name +".png");
    		result = result && downloadFile(item.landUrl, bgDir + item.name +"_land.png");
            final boolean saved = result;
            // Both files are deleted so a half-finished pair is never treated as saved; the
            // adapter requires both files to exist.
            if (!saved) {
            	File file = new File(bgDir + item.name +".png");
    			if (file.exists()) {
    				file.delete();
    			}
    			
    			file = new File(bgDir + item.name +"_land.png");
    			if (file.exists()) {
    				file.delete();
    			}
            }
            
            RecommandPhotoActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // state is read by render during getView, so it is changed here on the UI
                    // thread.
                    item.state = saved ? PhotoItem.STATE_SAVED : PhotoItem.STATE_INIT;
                    // The state change and task removal happen on the UI thread, so the position
                    // stays blocked from new downloads until this point.
                    downloadTasks.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
    
    /**
     * Row model for the grid. state holds one of the constants below; no state uses the value 2.
     */
    public static class PhotoItem {
    	public static final int STATE_INIT = 0;
    	public static final int STATE_DOWNLOADING = 1;
    	public static final int STATE_SAVED = 3;
    	
        public String name;
        public String url;
        public String landUrl;
        public int resId;
        public int state;
    }

    /**
     * Builds one PhotoItem per entry of urls, so resIds and nameList (and landUrls when non-null)
     * must be at least as long. In chat mode, selectedIndex holds the single chosen position, or
     * -1 when none matches.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        public ArrayList items;
        public LayoutInflater inflater;
        public Context context;
        public int selectedIndex = -1;
        
        public PhotoGridAdapter(Context context, int[] resIds,
        		String[] urls, String[] landUrls, String[] nameList) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            
            items = new ArrayList();
            for (int i = 0; i < urls.length; i++) {
            	PhotoItem item = new PhotoItem();
                item.resId = resIds[i];
                item.url = urls[i];
                item.name = nameList[i];
                
                if (landUrls != null) {
                	item.landUrl = landUrls[i];
                } 
                
                // Indices 0 and 6 are bundled and always usable. Other chat items count as saved
                // only when both downloaded files already exist in bgDir.
                if (i == 0 || i == 6) {
                	item.state = PhotoItem.STATE_SAVED;
                } else {
                	if (landUrls != null) {
                		boolean isSaved = new File(bgDir + item.name +".png").exists();
                		isSaved = isSaved && new File(bgDir + item.name +"_land.png").exists();
                		item.state = isSaved ? PhotoItem.STATE_SAVED : PhotoItem.STATE_INIT;
                	}
                }
                
            	items.add(item);
            }
            
            // Must run after items is filled, since restored selections read items.get(i). Only
            // stored entries of type 1 are considered.
            if (!isChatBg) {
            	// Stored entries of type 1 are mapped back to grid positions by matching path
            	// against lockoutNames.
            	ArrayList lockerList = LockScreenTable.getLockScreenList(context);
            	 for (Object object : lockerList) {
            		 LockScreenData data = (LockScreenData)object;
            		 if (data.type == 1) {
            			 for (int i = 0; i < lockoutNames.length; i++) {
            				 if (lockoutNames[i].equals(data.path)) {
            					 selectedItems.put(i, ((PhotoItem)items.get(i)).resId);
            				 }
            			 }
            		 }
            	 }
            } else {
            	// The current name comes from bgPath if given, else from the stored settings
            	// label, falling back to chatBgNames[0] when the settings or the label are null.
            	String bgName = bgPath;
            	
            	if (bgName == null) {
            		NumberInfo info = ChatSettingsDao.loadSettings(context, AppSession.getInstance().getCurrentUserId());
		        	if (info != null) {
		        		bgName = info.label;
		        		if (bgName == null) {
		        			bgName = chatBgNames[0];
		        		}
		        	} else {
		        		bgName = chatBgNames[0];
		        	}
            	}
	           
                for (int i = 0; i < chatBgNames.length; i++) {
                	if (bgName.equalsIgnoreCase(chatBgNames[i])) {
                		if (i == 0 || i == 6) {
        	            	selectedIndex = i;
        	            	// Choosing index 6 rewrites the stored settings with its id and name,
        	            	// even when the name came from bgPath.
        	            	if (i == 6) {
        	            		NumberInfo info = ChatSettingsDao.loadSettings(RecommandPhotoActivity.this, AppSession.getInstance().getCurrentUserId());
			                    info.count = chatBgResIds[i];
			                    info.label = chatBgNames[i];
			                    ChatSettingsDao.updateBackground(info, RecommandPhotoActivity.this);
        	            	}
                		} else {
                			// If a downloaded background has lost either file, the stored choice
                			// is reset to index 0, and a log line names each missing file.
                			boolean isSaved = new File(bgDir + bgName +".png").exists();
                			isSaved = isSaved && new File(bgDir + bgName +"_land.png").exists();
                			if (!isSaved) {
                				selectedIndex = 0;
                				NumberInfo info = ChatSettingsDao.loadSettings(RecommandPhotoActivity.this, AppSession.getInstance().getCurrentUserId());
		                    	info.count = chatBgResIds[0];
		                    	info.label = chatBgNames[0];
		                    	ChatSettingsDao.updateBackground(info, RecommandPhotoActivity.this);
		                    	
		                    	StringBuilder logBuilder = new StringBuilder();
		                    	if (!new File(bgDir + bgName +".png").exists()) {
		                    		logBuilder.append("File");
		                    		logBuilder.append(bgDir + bgName + ".png");
		                    		logBuilder.append(" has been deleted.");
		                    	}
		                    	
		                    	if (!new File(bgDir + bgName +"_land.png").exists()) {
		                    		logBuilder.append("File");
		                    		logBuilder.append(bgDir + bgName +"_land.png");
		                    		logBuilder.append(" has been deleted.");
		                    	}
		                    	Logger.info(TAG, logBuilder.toString());
                			} else {
                				selectedIndex = i;
                			}
                		}
	                    // Stops at the first case-insensitive match. If no name matches,
	                    // selectedIndex stays -1 and no check mark is shown.
	                    break;
                	}
                }
            }

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PhotoItem getItem(int position) {
            return (PhotoItem) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_recommand_photos_item, null);
                holder = new ThumbViewHolder(convertView);
            } else {
                holder = (ThumbViewHolder) convertView.getTag();
            }
            holder.render(getItem(position), position);

            return convertView;
        }
        
        public class ThumbViewHolder {
            public ImageView bgImage;
            public ImageView checkMark;
            public TextView statusText;
            public ProgressBar progressBar;
            
            public ThumbViewHolder(View view) {
            	bgImage = (ImageView) view.findViewById(R.id.camouflage_thumb_iv);
            	checkMark = (ImageView) view.findViewById(R.id.camouflage_check_iv);
            	statusText = (TextView) view.findViewById(R.id.camouflage_status_iv);
            	progressBar = (ProgressBar) view.findViewById(R.id.camouflage_progress_pb);

                ViewGroup.LayoutParams lParams = bgImage.getLayoutParams();
                if (lParams != null) {
                    // Integer arithmetic, evaluated left to right. For a 1080×1920 screen: height
                    // (640 - 40) / 5 * 4 = 480 and width 360 - 20 = 340. Sizes are applied only if
                    // the layout already has params.
                    lParams.height = (screenHeight / 3 - 40) / 5*4;
                    lParams.width = screenWidth / 3 - 20;
                }
                
                // Padding values are in pixels.
                bgImage.setPadding(6, 0, 6, 0);
                view.setTag(this);
            }
            
            /**
             * Binds one item. The thumbnail is decoded from its resource on every bind, and
             * visibility of each overlay is set explicitly because recycled views keep whatever a
             * previous position left.
             */
            public final void render(PhotoItem item, int position) {
                Bitmap bitmap = BitmapUtils.decodeRawResource(context, item.resId);
                BitmapDrawable displayBitmap = new BitmapDrawable(bitmap);
                bgImage.setBackgroundDrawable(displayBitmap);
                
                // Hidden first so a recycled view does not keep another position's check mark.
                checkMark.setVisibility(View.GONE);
                if (isChatBg) {
                	if (selectedIndex == position) {
                		checkMark.setVisibility(View.VISIBLE);
                	}
                	
                	// onItemClick reads this tag back to find the index to download.
                	statusText.setTag(position); // position used when starting the download
            		switch (item.state) {
    				case PhotoItem.STATE_INIT:
	                	statusText.setVisibility(View.VISIBLE);
	                	progressBar.setVisibility(View.GONE);
						break;
						
        	    	case PhotoItem.STATE_DOWNLOADING:
        	    		statusText.setVisibility(View.GONE);
        	    		progressBar.setVisibility(View.VISIBLE);
        	    		break;
        	    		
    	    		case PhotoItem.STATE_SAVED:
    	    			statusText.setVisibility(View.GONE);
    	    			progressBar.setVisibility(View.GONE);
                        break;
    				}
                } else {
                	if (selectedItems.containsKey(position)) {
            			checkMark.setVisibility(View.VISIBLE);
            		}
                	statusText.setVisibility(View.GONE);
                	progressBar.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Replaces all stored lock screen choices with the current selectedItems, one type 1 row per
     * checked item. selectedItems is a HashMap, so rows are written in no fixed order.
     */
    public final void saveLockScreenChoices() {
    	// The directory and table are cleared first so the stored set ends up matching
    	// selectedItems exactly, unchecked items included.
    	FileUtils.clearDirectory(AppPaths.LOCK_SCREEN_DIR);
    	LockScreenTable.clearLockScreen(this);
        Iterator iter = selectedItems.entrySet().iterator();
         while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next(); 
            Integer val = (Integer)entry.getValue();
            LockScreenData lockScreenData = new LockScreenData();
            lockScreenData.type = 1;
            
            // The stored path must match an entry of lockoutNames; the adapter restores selections
            // by comparing against that array.
            if(val.intValue() == R.drawable.lockoutIv1){
                lockScreenData.path = "R.drawable.lockout_1";
            }else if(val.intValue() == R.drawable.lockoutIv2){
                lockScreenData.path = "R.drawable.lockout_2";
            }else if(val.intValue() == R.drawable.lockoutIv3){
                lockScreenData.path = "R.drawable.lockout_3";
            }else if(val.intValue() == R.drawable.lockoutIv4){
                lockScreenData.path = "R.drawable.lockout_4";
            }else if(val.intValue() == R.drawable.lockoutIv5){
                lockScreenData.path = "R.drawable.lockout_5";
            }else if(val.intValue() == R.drawable.lockoutIv6){
                lockScreenData.path = "R.drawable.lockout_6";
            }
            
            LockScreenTable.saveLockScreen(lockScreenData, this);
         }
    }
    
}
