/*
 * Shows the current user's photo albums ("hidden" mode) or video albums ("visible" mode) from the
 * album database, and lets the user open, create, rename or delete them, or pick photos to send
 * back to a chat. onCreate reads the intent extras, creates storage directories, starts a
 * verification step and may jump straight into a photo picker. onResume then reloads the list
 * through loadHiddenAlbums or loadVisibleAlbums, which call readAlbums to fill albumList and
 * albumNames. The adapter, dialogs and click handlers all index these shared lists by row
 * position. Picker results come back through onActivityResult and are passed on as this activity's
 * own result, a PIN broadcast can close the screen, and a static handler registered under key 140
 * reloads the list on messages 6 and 7.
 */
package ws.cysano.im.ui.albums;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics;
import app.analytics.Analytics2;
import app.bean.RecordInfo;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDao;
import app.db2.AlbumDataTable;
import app.dialog2.MessageDialog;
import app.zaltator.ZaltaTorHelper;
import imageloader.ImageLoader;
import app.premium.FeatureGate;
import app.resources.ArrayIds;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringRes;
import resources.ViewIds;
import app.core2.AppSession;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.HandlerRegistry;
import app.util.PathUtil2;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.passwordmanager.DropBox;
import ws.cysano.im.ui.private_document.SyveViaFolderActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.StretchListView;

/**
 * The activity is its own click, item-click and long-click listener, so onClick, onItemClick and
 * onItemLongClick are where every tap on the buttons and album rows arrives.
 */
public class AlbumsActivity1 extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
                                                             AdapterView.OnItemLongClickListener {
    public StretchListView albumListView;
    public RelativeLayout emptyView;
    public RelativeLayout createButtonLayout;
    public RelativeLayout cancelButtonLayout;
    public Button dropboxButton;
    public TextView titleView;
    /**
     * Read from the "dropbox" extra; the dropbox hint is shown only when this is 1 and the intent
     * also supplied a mode.
     */
    public int dropboxFlag;
    /**
     * "hidden" selects photo albums (database type "1") and "visible" selects video albums (type
     * "4"). onCreate defaults it to "hidden", and the many equals calls on it rely on it being
     * non-null from then on.
     */
    public String currentMode;
    public AlbumAdapter albumAdapter = null;
    public Cursor albumCursor;
    /**
     * Display names of the loaded albums, used for duplicate-name checks on create and rename;
     * create, rename, delete and readAlbums update it together with albumList.
     */
    public ArrayList<String> albumNames = new ArrayList<String>();
    /**
     * Raw list of Maps with keys id, orderId, name, imageUrl, count and defaultFlag, one per list
     * row in the same order. It stays null until an album query returns at least one row or an
     * album is created.
     */
    public ArrayList albumList;
    public int ownerId;
    public String pendingName = "";
    public RelativeLayout dropboxHintLayout;
    public AlertDialog warningDialog;
    /** 长按相册时选择 */
    public AlertDialog optionsDialog;
    public String albumRootPath, defaultAlbumId;
    public int screenHeight, screenWidth;
    /**
     * Row of the last long-pressed album. The rename and delete dialogs read it later, so it must
     * be set before showDialog(1) or showDialog(2) runs.
     */
    public int selectedIndex;
    public AppSession userSettings;
    /**
     * A non-empty chatId turns the screen into a picker for a chat: the create button is hidden,
     * row taps start pickers for a result, and readAlbums drops albums with no items. Long presses
     * are handled only while chatId is null.
     */
    public String chatId, selectType;
    public RelativeLayout lockscreenLayout;
    /**
     * Built with this activity so that queued messages can reach it through the handler's soft
     * reference.
     */
    public Handler activityHandler = new AlbumsActivity1.ActivityHandler(this);

    /**
     * Closes the screen when an ACTION_PIN broadcast reports a wrong PIN.
     */
    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                // A missing "input_correct" extra defaults to false, so a broadcast without it
                // also finishes the activity.
                Boolean input_correct = intent.getBooleanExtra("input_correct", false);
                if (input_correct == false) {
                    finish();
                }
            }
        }
    };

    public DialogInterface.OnClickListener warningDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the item at index 0 acts; every other choice leaves the dialog state unchanged.
            if (which != 0) {
                return;
            }
            String albumName = ( String ) ( ( Map ) albumList.get(selectedIndex) ).get("name");
            warningDialog.dismiss();
            Bundle b = new Bundle();
            // Dialog 2 needs the old name under "name" to prefill and compare against.
            b.putString("name", (( Map ) albumList.get(selectedIndex) ).get("name").toString());
            AlbumsActivity1.this.showDialog(2, b);
        }
    };

    private void registerPinReceiver() {
        // Listens only for the PIN action that pinReceiver checks; onDestroy unregisters the
        // receiver.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        PhoneUtils.registerExportedReceiver(this, pinReceiver, intentFilter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent intent = new Intent();
        switch (requestCode) {
        case 1:
            if (RESULT_OK == resultCode) {
                ArrayList<AlbumData> alDatas = new ArrayList<AlbumData>();
                // Reuses the returned data Intent as this activity's own result and sets its
                // component to the chat list screen.
                data.setClass(AlbumsActivity1.this, ChatListViewActivity.class);
                String entryType = data.getExtras().getString("entryType");
                int groupType = getIntent().getIntExtra("groupType", 0);
                data.putExtra("albumType", entryType);
                // Picker entry type "1" returns a whole list under "albumData"; any other type
                // returns a single AlbumData, which is wrapped in a one-element list so that
                // "datas" always carries a list.
                if (entryType.equals("1")) {
                    alDatas = ( ArrayList<AlbumData> ) data.getExtras().getSerializable("albumData");
                } else {
                    alDatas.add(( AlbumData ) data.getExtras().getSerializable("albumData"));
                }
                // putParcelableArrayListExtra only accepts a list of Parcelable elements, so
                // AlbumData must be Parcelable for this to compile.
                data.putParcelableArrayListExtra("datas", alDatas);
                setResult(RESULT_OK, data);
                finish();
            } else if (RESULT_CANCELED == resultCode) {
                finish();
            }
            break;
        case 2:
            if (RESULT_OK == resultCode) {
                ArrayList<AlbumData> alDatas = new ArrayList<AlbumData>();
                data.setClass(AlbumsActivity1.this, ChatListViewActivity.class);
                String entryType = data.getExtras().getString("entryType");
                int groupType = getIntent().getIntExtra("groupType", 0);
                data.putExtra("albumType", entryType);
                // For this request only entry type "2" copies the returned list; any other type
                // sends an empty "datas" list.
                if (entryType.equals("2")) {
                    alDatas = ( ArrayList<AlbumData> ) data.getExtras().getSerializable("albumData");
                }
                data.putParcelableArrayListExtra("datas", alDatas);
                setResult(RESULT_OK, data);
            }
            // Runs for every result code, so the screen closes whether or not anything was picked.
            finish();
            break;
        case 8:
            // -1 is the value of RESULT_OK.
            if (-1 == resultCode) {
                // Without premium features the folder screen is not opened; the user is asked to
                // upgrade instead.
                if (!FeatureGate.hasPremiumFeatures()) {
                    showPinRequiredDialog();
                    return;
                }
                // dropboxtype 1 marks photo content and 2 marks video content for the folder
                // screen.
                if (currentMode.equals("hidden")) {
                    intent.putExtra("dropboxtype", 1);
                } else {
                    intent.putExtra("dropboxtype", 2);
                }
                intent.setClass(AlbumsActivity1.this, SyveViaFolderActivity.class);
                startActivity(intent);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Row adapter over albumList. It captures the list object at construction, so the loaders
     * build a new adapter every time readAlbums replaces the list.
     */
    public class AlbumAdapter extends ArrayAdapter implements AbsListView.OnScrollListener {
        public Context context = AlbumsActivity1.this;

        public AlbumAdapter() {
            super(AlbumsActivity1.this, LayoutIds.hiddencamera_browser_iconlist, albumList);
        }

        @Override
        public int getCount() {
            // Reads the field each time it is called, so a null list yields zero rows instead of
            // failing.
            if (albumList != null && albumList.size() > 0) {
                return albumList.size();
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when there is no recycled view; a recycled row reuses the
            // ViewHolder stored in its tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                holder = new AlbumsActivity1.AlbumAdapter.ViewHolder();

                convertView = LayoutInflater.from(context).inflate(LayoutIds.hiddencamera_browser_iconlist, null);

                holder.nameView = ( TextView ) convertView.findViewById(ViewIds.album_name);
                holder.countView = ( TextView ) convertView.findViewById(ViewIds.album_count);
                holder.coverView = ( ImageView ) convertView.findViewById(ViewIds.album_cover);
                holder.itemLayout = ( RelativeLayout ) convertView.findViewById(ViewIds.iconlist_background);
                convertView.setTag(holder);
            } else {
                holder = ( ViewHolder ) convertView.getTag();
            }
            holder.nameView.setText(( ( Map ) albumList.get(position) ).get("name").toString());
            // Long names get a fixed width chosen by screen width and are cut with an ellipsis.
            // For example, width 720 gives 350 px and 1080 gives 600 px; a width of 600 matches no
            // branch, so the width stays WRAP_CONTENT.
            if (StringHelper.getDisplayLength(( ( Map ) albumList.get(position) ).get("name").toString()) > 17) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (screenWidth <= 480) {
                    params.width = 256;
                } else if (screenWidth > 480 && screenWidth <= 560) {
                    params.width = 290;
                } else if (screenWidth == 720) {
                    params.width = 350;
                } else if (screenWidth == 800) {
                    params.width = 400;
                } else if (screenWidth > 800) {
                    params.width = 600;
                }
                holder.nameView.setLayoutParams(params);
                holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
                holder.countView.setText("(" + ( ( Map ) albumList.get(position) ).get("count") + ")");
            } else {
                holder.countView.setText("(" + ( ( Map ) albumList.get(position) ).get("count") + ")");
            }

            String filePath = ( String ) ( ( Map ) albumList.get(position) ).get("imageUrl");
            // The path is kept as the cover view's tag next to the image load for that row.
            holder.coverView.setTag(filePath);
            int albumId = ( Integer ) ( ( Map ) albumList.get(position) ).get("id");

            ImageView videoIcon = ( ImageView ) convertView.findViewById(ViewIds.flag_icon);
            if (filePath != null && !"".equals(filePath)) {
                // The stored path has its prefix removed and then added again before loading. The
                // album id is passed to the loader as its last argument.
                filePath = PathUtil2.addPrefix(PathUtil2.removePrefix(filePath));
                ImageLoader.getInstance(context).loadImage(holder.coverView, filePath, "hidden",
                        DrawableIds.mms_loading_pic, Long.valueOf(albumId).intValue());
                holder.coverView.setVisibility(View.VISIBLE);
                holder.itemLayout.setBackgroundResource(0);
            } else {
                holder.coverView.setVisibility(View.GONE);
                if (currentMode.equals("visible")) {
                    holder.itemLayout.setBackgroundResource(DrawableIds.iconlist_background_light);
                } else {
                    holder.itemLayout.setBackgroundResource(DrawableIds.iconlist_background_dark);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public RelativeLayout itemLayout;
            public ImageView coverView;
            public TextView nameView;
            public TextView countView;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.albums_main);
        userSettings = AppSession.getOrCreateInstance(this);

        Display curDisplay = this.getWindowManager().getDefaultDisplay();
        this.ownerId = userSettings.getCurrentUserId();

        // Lets other code post messages 6 and 7 to this screen through the registry key 140;
        // onDestroy removes the same key.
        HandlerRegistry.registerHandler(140, activityHandler);

        // screenWidth later chooses the name width in AlbumAdapter.getView.
        screenWidth = curDisplay.getWidth();
        screenHeight = curDisplay.getHeight();

        // 获取文件目录
        albumRootPath = AppPaths.ROOT_PATH_ALBUM;
        String path = AppPaths.ROOT_PATH_TEMP_DATA;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String dir_path = AppPaths.videoPath;
        path = dir_path;
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String hidden_path = AppPaths.ROOT_PATH_HIDDEN_DATA;
        path = hidden_path;
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        albumListView = ( StretchListView ) findViewById(ViewIds.albums_list);

        // 初始化标题信息
        titleView = ( TextView ) findViewById(ViewIds.albums_title);
        titleView.setText(StringRes.hidden_title);

        dropboxHintLayout = ( RelativeLayout ) findViewById(ViewIds.dropbox_hint_layout);
        emptyView = ( RelativeLayout ) findViewById(ViewIds.album_main_empty_view);

        albumListView.setOnItemClickListener(this);
        albumListView.setOnItemLongClickListener(this);

        lockscreenLayout = ( RelativeLayout ) findViewById(ViewIds.lockscreen_layout);
        lockscreenLayout.setOnClickListener(this);

        dropboxButton = ( Button ) findViewById(ViewIds.dropbox_button);
        dropboxButton.setOnClickListener(this);

        createButtonLayout = ( RelativeLayout ) findViewById(ViewIds.create_albums);
        createButtonLayout.setOnClickListener(this);
        createButtonLayout.setVisibility(View.VISIBLE);

        View backButton = findViewById(ViewIds.albums_title_button_layout_left);
        backButton.setBackgroundResource(DrawableIds.title_button_background);

        cancelButtonLayout = ( RelativeLayout ) findViewById(ViewIds.cancel_select);
        cancelButtonLayout.setOnClickListener(this);
        cancelButtonLayout.setVisibility(View.VISIBLE);

        TextView cancelTextView = ( TextView ) findViewById(ViewIds.album_cancel_text_img);
        cancelTextView.setText(StringRes.cancel);

        Intent intent = getIntent();
        if (intent != null) {
            chatId = intent.getStringExtra("chat");
            // The mode is passed in the "currentId" extra.
            currentMode = intent.getStringExtra("currentId");
            selectType = intent.getStringExtra("selecttype");
            dropboxFlag = intent.getIntExtra("dropbox", 0);
        }
        // Checked before currentMode is defaulted, so the hint only appears when the caller
        // supplied a mode explicitly.
        if (currentMode != null && dropboxFlag == 1) {
            dropboxHintLayout.setVisibility(View.VISIBLE);
        } else {
            dropboxHintLayout.setVisibility(View.GONE);
        }

        if (currentMode == null) {
            currentMode = "hidden";
        }

        // Starts verification with code 1 for photo albums, unless the caller is the system
        // picker, and with code 2 for video albums. Any other value starts no verification.
        if (intent != null) {
            String currentId = intent.getStringExtra("currentId");
            if (!StringHelper.isEmpty(currentId)) {
                if (currentId.equals("hidden")) {
                    if (!"system".equals(selectType)) {
                        ZaltaTorHelper.verifyZaltaTor(this, 255, 1);
                    }
                } else if (currentId.equals("visible")) {
                    ZaltaTorHelper.verifyZaltaTor(this, 255, 2);
                }
            }
        }
        // 注册Pin码广播接收器
        registerPinReceiver();

        // The system and passwordsystem select types skip album choice. They open
        // SelectSendPhotosActivity with an empty album id and entry type "1" for result code 2,
        // but only when a chat id is present.
        if (selectType != null && (selectType.equalsIgnoreCase("system")
                || selectType.equalsIgnoreCase("passwordsystem"))) {
            int groupType = getIntent().getIntExtra("groupType", 0);
            int currentnums = getIntent().getIntExtra("currentnums", 0);
            Bundle extras = new Bundle();
            extras.putString("albumId", "");
            extras.putString("albumName", "");
            extras.putString("selecttype", selectType);
            extras.putString("entryType", "1");
            intent.putExtra("currentnums", currentnums);
            if (chatId != null && !chatId.equals("")) {
                extras.putString("chat", chatId);
                intent.putExtras(extras);
                intent.setClass(AlbumsActivity1.this, SelectSendPhotosActivity.class);
                startActivityForResult(intent, 2);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 700 ms of an earlier one are ignored, so a double tap cannot open two
        // dialogs or screens.
        if (ClickGuard.isRapidClick(700)) {
            return;
        }
        switch (v.getId()) {
        case ViewIds.lockscreen_layout:
            finish();
            break;
        case ViewIds.create_albums:
            // The analytics event is logged under the photo or video name depending on the mode.
            showCreateAlbumDialog();
            if (currentMode.equals("hidden")) {
                Analytics.logEvent("Vault", "vault_album_create_click");
            } else {
                Analytics.logEvent("Vault", "video_album_create_click");
            }
            break;
        case ViewIds.cancel_select:
            finish();
            break;
        case ViewIds.dropbox_button:
            openDropbox();
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id, final Bundle bundle) {
        switch (id) {
        case 1: {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(StringRes.album_delete_warning);
            if (currentMode.equals("hidden")) {
                dialog.showSpannedMessage(Html.fromHtml(getString(StringRes.album_delete_warning_content)));
            } else {
                dialog.showSpannedMessage(Html.fromHtml(getString(StringRes.album_delete_video_warning_content)));
            }
            // The confirm slot carries the cancel label and has no handler. The cancel slot
            // carries the OK label and runs the deletion.
            dialog.setConfirmButton(StringRes.cancel, null);
            dialog.setCancelButton(StringRes.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ClickGuard.isRapidClick(800)) {
                        return;
                    }
                    // Bounds check in case the list changed while the dialog was open.
                    if (selectedIndex < albumList.size()) {
                        int albumId = ( Integer ) ( ( Map ) albumList.get(selectedIndex) ).get("id");
                        String albumName = ( String ) ( ( Map ) albumList.get(selectedIndex) ).get("name");

                        // Item files and their database rows are removed first, then the album
                        // row, and then the in-memory lists. Removing by index keeps albumList
                        // aligned with the list view rows.
                        deleteAlbumFiles(albumId, currentMode);

                        if (currentMode.equals("hidden")) {
                            Analytics2.trackEvent(AlbumsActivity1.this, "delphoto_album_ga", "Vault Photo",
                                    "delete_photo_album", null);
                        }
                        AlbumDao.deleteAlbum(albumId, getApplicationContext());
                        albumNames.remove(albumName);
                        albumList.remove(selectedIndex);

                        albumAdapter.notifyDataSetChanged();
                        if (albumList.size() > 0) {
                            // isSecure is true only when exactly one album is left; for example,
                            // deleting one of three albums leaves two, so it becomes false.
                            if (albumList.size() == 1) {
                                userSettings.isSecure = true;
                            } else {
                                userSettings.isSecure = false;
                            }
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        return;
                    }
                }
            });
            dialog.show();

            return null;

        }
        case 2:
            MessageDialog dialog = new MessageDialog(this);
            final EditText text = dialog.inputView;
            // The old name pre-fills the input, with the cursor placed at its end.
            final String oldName = bundle.getString("name");
            text.setHint(StringRes.new_name);
            text.setText(oldName);
            text.setSelection(oldName.length());
            InputFilter[] filters = new InputFilter[1];
            // Limits input to 42 characters, the same limit used when creating an album.
            filters[0] = new InputFilter.LengthFilter(42);
            text.setFilters(filters);
            text.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // OK is enabled only while the trimmed text is non-empty, so a blank name
                    // cannot be submitted.
                    if (s.toString().trim().length() > 0) {
                        dialog.setConfirmEnabled(true);
                    } else {
                        dialog.setConfirmEnabled(false);
                    }
                }
            });

            dialog.setTitle(StringRes.rename_album);
            dialog.showMessage(StringRes.album_name_prompt);
            dialog.showTextInput();
            dialog.setCancelButton(StringRes.cancel, null);
            dialog.setConfirmButton(StringRes.ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String newName = text.getText().toString().trim();
                    // An unchanged name does nothing. A name already in albumNames shows a failure
                    // dialog and keeps the old name. Otherwise the name list, the row Map, the
                    // adapter and the database row (by album id) are all updated.
                    if (!oldName.equals(newName)) {
                        if (albumNames.contains(newName)) {// 判断名称是否已存在
                            MessageDialog renameDialog = new MessageDialog(AlbumsActivity1.this);
                            renameDialog.setTitle(StringRes.operation_failed);
                            renameDialog.showSpannedMessage(Html.fromHtml(AlbumsActivity1.this.getResources().getString(
                                    StringRes.sort_delete_warming)));
                            renameDialog.setExtraButton(StringRes.ok, null);
                            renameDialog.show();
                            return;
                        }
                        if (!oldName.equals(newName)) {
                            albumNames.remove(oldName);
                            albumNames.add(newName);
                            ( ( Map ) albumList.get(selectedIndex) ).put("name", newName);
                            albumAdapter.notifyDataSetChanged();
                            AlbumDao.updateAlbumName(newName, ( ( Integer ) ( ( Map ) albumList
                                    .get(selectedIndex) ).get("id") ), AlbumsActivity1.this);
                        }
                    }
                }
            });
            dialog.show();
            return null;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops the in-memory lists, releases the shared image loader, and removes the receiver
        // and handler key registered in onCreate, so neither can reach this activity after it is
        // destroyed.
        albumNames.clear();
        albumNames = null;
        if (albumList != null) {
            albumList.clear();
            albumList = null;
        }
        ImageLoader imgLoader = ImageLoader.getInstance(this);
        imgLoader.release();
        System.gc();
        unregisterReceiver(pinReceiver);
        HandlerRegistry.unregisterHandler(140);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Uses an 800 ms guard against repeated taps.
        if (ClickGuard.isRapidClick(800)) {
            return;
        }

        if (parent.getId() == ViewIds.albums_list) {
            // Positions outside albumList, such as extra rows added by the list view, are ignored.
            if (position < albumList.size()) {
                String albumId = String.valueOf(( ( Map ) albumList.get(position) ).get("id"));
                String albumName = ( String ) ( ( Map ) albumList.get(position) ).get("name");
                int groupType = getIntent().getIntExtra("groupType", 0);
                int currentnums = getIntent().getIntExtra("currentnums", 0);
                Bundle extras = new Bundle();
                extras.putString("albumId", albumId);
                extras.putString("albumName", albumName);
                extras.putString("selecttype", selectType);
                intent.putExtra("currentnums", currentnums);
                // Entry type "4" opens video albums and "1" opens photo albums.
                if (currentMode.endsWith("visible")) {
                    extras.putString("entryType", "4");
                } else {
                    extras.putString("entryType", "1");
                }
                // In chat mode, video albums open AlbumDataListActivity and photo albums open the
                // photo picker. Both use request code 1, so the picked items come back through
                // onActivityResult.
                if (chatId != null && !chatId.equals("")) {
                    extras.putString("chat", chatId);
                    intent.putExtras(extras);
                    if (currentMode.endsWith("visible")) {
                        intent.setClass(AlbumsActivity1.this, AlbumDataListActivity.class);
                        if (currentMode.equals("hidden")) {
                            intent.putExtra("dropboxtype", 1);
                        } else {
                            intent.putExtra("dropboxtype", 2);
                        }
                    } else {
                        intent.setClass(AlbumsActivity1.this, SelectSendPhotosActivity.class);
                        if (currentMode.equals("hidden")) {
                            intent.putExtra("dropboxtype", 1);
                        } else {
                            intent.putExtra("dropboxtype", 2);
                        }
                    }
                    startActivityForResult(intent, 1);
                    return;
                }
                // Without a chat the album is only browsed, so no result is expected.
                intent.putExtras(extras);
                intent.setClass(AlbumsActivity1.this, AlbumDataListActivity.class);
                if (currentMode.equals("hidden")) {
                    intent.putExtra("dropboxtype", 1);
                } else {
                    intent.putExtra("dropboxtype", 2);
                }
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView< ? > parent, View arg1, int position, long arg3) {
        // Long presses edit albums only outside chat mode. The method returns true in every case
        // so that a long press never also fires as a tap.
        if (chatId == null) {
            selectedIndex = position;
            int defaultFlag = ( Integer ) ( ( Map ) albumList.get(selectedIndex) ).get("defaultFlag");
            String title = ( String ) ( ( Map ) albumList.get(selectedIndex) ).get("name");
            // Default albums (defaultFlag 1) get no options menu and cannot be renamed or deleted
            // here.
            if (defaultFlag == 1) {
                return true;
            } else {
                // The options array is used by index: item 0 renames and item 1 deletes.
                String[] items = getResources().getStringArray(ArrayIds.album_edit_optoins);
                DialogInterface.OnClickListener itemsClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0:// 重命名相册
                            String albumName = ( String ) ( ( Map ) albumList.get(selectedIndex) ).get("name");
                            optionsDialog.dismiss();
                            Bundle b = new Bundle();
                            b.putString("name", (( Map ) albumList.get(selectedIndex) ).get("name").toString());
                            AlbumsActivity1.this.showDialog(2, b);
                            break;
                        case 1:// 删除相册
                            optionsDialog.dismiss();
                            // Checks defaultFlag again against the current row before opening the
                            // delete confirmation.
                            if (( Integer ) ( ( Map ) albumList.get(selectedIndex) ).get("defaultFlag") != 1) {
                                AlbumsActivity1.this.showDialog(1, null);
                            }
                            break;
                        }
                    }
                };
                optionsDialog = new AlertDialog.Builder(this).setTitle(title).setItems(items, itemsClickListener)
                        .setNegativeButton(StringRes.cancel, null).show();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if ("hidden".equals(currentMode)) {
            titleView.setText(StringRes.hidden_title);
            loadHiddenAlbums();
        } else if ("visible".equals(currentMode)) {
            titleView.setText(StringRes.video_list_view);
            if (chatId != null && !chatId.equals("")) {
                titleView.setText(StringRes.video_list_view);
            }
            loadVisibleAlbums();
        }
        // The lockscrhidden select type overrides whatever title the mode set.
        if (selectType != null && selectType.equals("lockscrhidden")) {
            titleView.setText(StringRes.camera);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 删除相册中的图片
     */
    public void deleteAlbumFiles(int albumId, String mode) {
        if (mode.equals("hidden")) {
            ArrayList<AlbumData> dataList = AlbumDataTable.listAlbumData(this, String.valueOf(albumId), "1");
            for (AlbumData albumData : dataList) {
                String filePath = albumData.filePath;
                String thumbnailPath = filePath.replace("hidden", "hidden/thumbnails");
                String thumbnailPath2 = thumbnailPath.replace(".dat", "_2.dat");
                File thumbnailFile = new File(thumbnailPath);
                File thumbnailFile2 = new File(thumbnailPath2);
                File albumFile = new File(filePath);
                FileUtils.deleteFile(thumbnailFile);
                FileUtils.deleteFile(albumFile);
                FileUtils.deleteFile(thumbnailFile2);
                // The item row is removed after its files are deleted.
                AlbumDataTable.deleteById(String.valueOf(albumData.id), this);
            }
        } else {
            // Video items use videoUrl. For "/x/hidden/v.mp4" it deletes that file,
            // "/x/hidden/thumbnails/v.mp4" and "/x/temp/v.mp4"; replaceFirst changes only the
            // first "hidden" when building the temp path.
            ArrayList<AlbumData> dataList = AlbumDataTable.listAlbumData(this, String.valueOf(albumId), "4");
            for (AlbumData albumData : dataList) {
                String filePath = albumData.videoUrl;
                File originalFile = new File(filePath);
                String thumbnailPath = filePath.replace("hidden", "hidden/thumbnails");
                File thumbnailFile = new File(thumbnailPath);
                String tempPath = filePath.replaceFirst("hidden", "temp");
                File tempFile = new File(tempPath);
                FileUtils.deleteFile(originalFile);
                FileUtils.deleteFile(thumbnailFile);
                FileUtils.deleteFile(tempFile);
                AlbumDataTable.deleteById(String.valueOf(albumData.id), this);
            }
        }
    }

    /**
     * 加载相册数据
     */
    public void loadHiddenAlbums() {
        Cursor tempCursor;

        if (chatId != null && !chatId.equals("")) {
            createButtonLayout.setVisibility(View.GONE);
            cancelButtonLayout.setVisibility(View.VISIBLE);
            lockscreenLayout.setVisibility(View.GONE);
        } else {
            createButtonLayout.setVisibility(View.VISIBLE);
            cancelButtonLayout.setVisibility(View.GONE);
        }
        if (selectType != null && selectType.equals("lockscrhidden")) {
            lockscreenLayout.setVisibility(View.VISIBLE);
            cancelButtonLayout.setVisibility(View.GONE);
        }
        // The user id is read again on each load, so a change of user since onCreate is picked up
        // here.
        ownerId = userSettings.getCurrentUserId();
        albumCursor = AlbumDao.getImageAlbumCursor("1", String.valueOf(ownerId), this);
        tempCursor = albumCursor;
        // readAlbums needs a cursor that is already on its first row. When the query returns no
        // rows, albumList keeps its previous value.
        if (tempCursor != null && tempCursor.moveToFirst()) {
            albumList = readAlbums(albumCursor);
        }
        albumCursor.close();

        albumAdapter = null;
        // A new adapter is needed because readAlbums may have replaced the list object the old
        // adapter was built on.
        albumAdapter = new AlbumAdapter();
        albumListView.setAdapter(albumAdapter);
        if (albumList != null && albumList.size() > 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载相册数据
     */
    public void loadVisibleAlbums() {
        Cursor tempCursor;
        currentMode = "visible";
        if (chatId != null && !chatId.equals("")) {
            createButtonLayout.setVisibility(View.GONE);
            cancelButtonLayout.setVisibility(View.VISIBLE);
            lockscreenLayout.setVisibility(View.GONE);
        } else {
            createButtonLayout.setVisibility(View.VISIBLE);
            cancelButtonLayout.setVisibility(View.GONE);
        }
        tempCursor = AlbumDao.getVideoAlbumCursor("4", String.valueOf(ownerId), this);
        // As with photo albums, an empty result leaves albumList unchanged.
        if (tempCursor != null && tempCursor.moveToFirst()) {
            albumList = readAlbums(tempCursor);
        }
        tempCursor.close();

        albumAdapter = new AlbumAdapter();
        albumListView.setAdapter(albumAdapter);
        if (albumList != null && albumList.size() > 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * 打开 Dropbox
     */
    public void openDropbox() {
        Intent intent = new Intent(this, DropBox.class);
        startActivityForResult(intent, 8);
    }

    /**
     * 显示创建相册的对话框
     */
    public void showCreateAlbumDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        final EditText text = dialog.inputView;
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(42);
        text.setFilters(filters);
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    dialog.setConfirmEnabled(true);
                } else {
                    dialog.setConfirmEnabled(false);
                }
            }
        });

        if (currentMode.equals("hidden")) {
            dialog.setTitle(StringRes.create_album);
            dialog.showMessage(StringRes.album_name_prompt);
            dialog.setHint(StringRes.new_name);
        } else {
            dialog.setTitle(StringRes.create_album);
            dialog.showMessage(StringRes.album_name_prompt);
            dialog.setHint(StringRes.new_name);
        }

        // OK starts disabled and is enabled by the watcher once non-blank text is typed.
        dialog.setConfirmEnabled(false);
        dialog.showTextInput();
        dialog.setCancelButton(StringRes.cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setConfirmButton(StringRes.ok, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = text.getText().toString().trim();
                // On a duplicate name the create dialog closes and a failure dialog opens; its OK
                // button reopens an empty create dialog.
                if (albumNames.contains(name)) {// 判断名称是否已存在
                    final MessageDialog renameDialog = new MessageDialog(AlbumsActivity1.this);
                    renameDialog.setTitle(StringRes.operation_failed);
                    renameDialog.showSpannedMessage(Html.fromHtml(AlbumsActivity1.this.getResources().getString(
                            StringRes.sort_delete_warming)));
                    renameDialog.setExtraButton(StringRes.ok, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            renameDialog.dismiss();
                            showCreateAlbumDialog();
                        }
                    });
                    renameDialog.show();
                    dialog.dismiss();
                    return;
                }

                RecordInfo file = new RecordInfo();
                file.label = name;
                // width carries the album type (1 for photo, 4 for video) and count carries the
                // owner id when the album is inserted.
                if (currentMode.equals("hidden")) {
                    file.width = 1;

                    Analytics2.trackEvent(AlbumsActivity1.this, "photo_ga", "Vault Photo", "create_photo_album", null);
                } else {
                    file.width = 4;
                }
                file.status = 0;
                file.count = ownerId;
                // 插入相册表
                AlbumDao.insertAlbum(file, getApplicationContext());
                // 相册显示列表中添加项目
                Map dataItem = new HashMap();
                // The new row's id and orderId are read from file.code and file.height after
                // insertAlbum returns.
                dataItem.put("id", file.code);
                dataItem.put("orderId", file.height);
                name = file.label;
                dataItem.put("name", name);
                dataItem.put("imageUrl", null);
                dataItem.put("videoUrl", null);
                // A new album starts with count 0, no cover and defaultFlag 0, so it can be
                // renamed and deleted at once.
                dataItem.put("count", 0);
                dataItem.put("defaultFlag", 0);
                albumNames.add(name);
                // albumList is still null when no album had been loaded before this one.
                if (albumList == null) {
                    albumList = new ArrayList();
                }
                albumList.add(dataItem);
                albumAdapter.notifyDataSetChanged();
                if (albumList.size() > 0) {
                    // Creating an album sets isSecure to false, whatever the count was before.
                    userSettings.isSecure = false;
                    emptyView.setVisibility(View.VISIBLE);
                }
                dialog.dismiss();

                if (currentMode.equals("hidden")) {
                    Analytics.logEvent("Vault", "vault_album_create_su");
                } else {
                    Analytics.logEvent("Vault", "video_album_create_su");
                }
            }
        });
        dialog.show();
    }

    /**
     * 获取每个相册的名称、相册Id、封面
     * 
     * @param albumCursor
     */
    public final ArrayList readAlbums(Cursor albumCursor) {
        Map<String, Object> dataItem;
        String name;
        ArrayList list = new ArrayList();
        // 保存相册名(名称)
        if (albumNames == null) {
            albumNames = new ArrayList();
        } else {
            albumNames.clear();
        }

        LocalCrypto localCrypto = new LocalCrypto();

        do {
            dataItem = new HashMap();
            int count = albumCursor.getInt(4);
            // In chat mode empty albums are skipped. The continue in a do-while jumps to
            // moveToNext, so rows with counts 5, 0 and 2 give two entries.
            if (chatId != null) {
                if (count == 0) {
                    continue;
                }
                dataItem.put("count", count);
            } else {
                dataItem.put("count", count);
            }
            dataItem.put("id", albumCursor.getInt(0));
            dataItem.put("orderId", albumCursor.getInt(1));

            int albumId = AppSession.getInstance().getCurrentUserId();
            // The current user id is passed as the index argument when decrypting the stored name.
            name = localCrypto.decryptTextWithIndex(albumCursor.getString(2), albumId);// name
            // Default albums stored under the English names "Default Album" or "Default Video
            // Album" are shown with the localized string instead. defaultAlbumId keeps the id of
            // the last default row read.
            if (albumCursor.getInt(5) == 1) {
                if (name.equals("Default Album")) {
                    name = getResources().getString(StringRes.default_album);
                } else if (name.equals("Default Video Album")) {
                    name = getResources().getString(StringRes.default_video_album);
                }
                defaultAlbumId = String.valueOf(albumCursor.getInt(0));
            }
            dataItem.put("name", name);
            // The cover path gets the loader prefix here; getView removes and re-adds it before
            // loading.
            dataItem.put("imageUrl", PathUtil2.addPrefix(albumCursor.getString(3))); // imgURL

            albumNames.add(name);

            dataItem.put("defaultFlag", albumCursor.getInt(5));
            list.add(dataItem);

        } while (albumCursor.moveToNext());
        // isSecure is true only when exactly one album was read; for example, a user with only the
        // default album gets true.
        if (list.size() == 1) {
            userSettings.isSecure = true;
        } else {
            userSettings.isSecure = false;
        }
        return list;
    }

    /**
     * Shown when the Dropbox return is blocked by the premium check. It cannot be dismissed by
     * back or an outside tap, only by its buttons.
     */
    private void showPinRequiredDialog() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(StringRes.premium_required_title);
        dialog.showMessage(StringRes.premium_required_message);
        dialog.setCancelable(false);
        dialog.setConfirmButton(StringRes.upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow.getInstance().openPremiumScreen(AlbumsActivity1.this);
            }
        });
        dialog.setCancelButton(StringRes.cancel, null);
        dialog.show();
    }

    /**
     * Static, with a soft reference, so that queued messages do not keep the activity strongly
     * referenced. Messages that arrive after the activity is gone or finishing are dropped.
     */
    public static class ActivityHandler extends Handler {
        public SoftReference<AlbumsActivity1> activityRef;

        public ActivityHandler(AlbumsActivity1 activity) {
            activityRef = new SoftReference<AlbumsActivity1>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AlbumsActivity1 activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
            // Message 6 reloads the video list only when video albums are showing.
            case 6: {
                if (activity.currentMode.equals("visible")) {
                    activity.loadVisibleAlbums();
                }
            }
                break;

            // Message 7 reloads the photo list only when photo albums are showing.
            case 7: {
                if (activity.currentMode.equals("hidden")) {
                    activity.currentMode = "hidden";
                    activity.loadHiddenAlbums();
                }
            }
                break;
            default:
                break;
            }
        }
    }
}
