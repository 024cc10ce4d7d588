/*
 * Shows and edits one password entry whose fields live in groupMap, a TreeMap from group id to
 * item lists. onCreate binds the views, then loads the entry from the intent and the database;
 * renderGroups inflates rows whose text watchers write edits straight back into the PasswordItem
 * objects. The done button prunes blank fields, saves groups and photo paths through
 * PasswordTableOperation and flips editMode, and refreshViews must follow every flip so rows,
 * buttons and the gallery match the mode. Photos, new columns, generated passwords, sharing and
 * moving all run as sub-screens started with startActivityForResult, and onActivityResult merges
 * what they return into photoPaths or groupMap.
 */
package ws.cysano.im.ui.passwordmanager;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.alerts.CloudAlertManager;
import app.analytics.Analytics;
import app.chat.support.PhotoUtil;
import app.core2.AppSession;
import app.core3.ScreenLockManager;
import app.crypto2.LocalCrypto;
import app.db2.AlbumDataTable;
import app.db2.PasswordTableOperation;
import app.dialog2.DatePickerDialog2;
import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;
import app.passwordmanager.util.PasswordItemUtils;
import app.permission.PermissionManager;
import ws.cysano.im.R;
import app.storage.MediaPathBuilder;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PackageUtil;
import app.util.PhoneUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.PicPathSysBean;
import ws.cysano.im.ui.albums.AlbumsActivity1;
import ws.cysano.im.ui.albums.SelectSendSinglePhotoActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CustomEditText;

/**
 * Registers itself as the click listener on its buttons, field-add rows and password toggle icons,
 * and onClick dispatches on the clicked view's id.
 */
public class PasswordDetalisActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PasswordDetalisActivity";

    /**
     * Reference screen width for thumbnail sizing: PhotoAdapter makes each cell screenMinSide /
     * designWidth * 200 pixels wide.
     */
    public int designWidth = 720;
    public int designHeight = 1180;
    /**
     * Request codes for startActivityForResult. The literal codes 1, 2, 3 and 6 are also used, for
     * password creation, column adding, friend choosing and camera capture, so any new code must
     * avoid all of these values.
     */
    private final static int RESULT_GET_PHOTO = 5;
    private final static int RESULT_VIEW_PHOTO = 9;
    private final static int RESULT_MOVE_ITEM = 10;

    private final static int RESULT_FORWARD_PASSWORD = 4;
    private final static int RESULT_GET_SYS_PHOTO = 7;
    private final static int RESULT_GET_HIDDEN_PHOTO = 8;

    /**
     * Holds the file paths of the photo being imported. It is set before the camera starts and
     * read again when result code 6 arrives, and each system or hidden-album import replaces it
     * with a fresh builder.
     */
    public static MediaPathBuilder mediaPaths;
    /**
     * Filled from the display size in initFromIntent. The shorter side sizes the gallery and
     * thumbnails, and both sides are passed to saveAlternatePhoto.
     */
    public static int screenMinSide;
    public static int screenMaxSide;
    /**
     * A copy built in initFromIntent from the intent's item. A nonzero createdTime marks an entry
     * that already exists, which changes how refreshViews fills groupMap and what cancel does.
     */
    public PasswordItem detailsItem;

    public ListPickerDialog listDialog;
    public TextView headerView;
    public LayoutInflater inflater;
    public RelativeLayout contentLayout;

    public LinearLayout firstGroupLayout;
    public LinearLayout secondGroupLayout;

    public EditText firstLabelEdit;
    public EditText firstValueEdit;

    public EditText secondLabelEdit;
    public EditText secondValueEdit;

    public TextView hintView;
    /**
     * Index of the last template field (columnKeys.length - 1). renderGroups compares its running
     * row index against it to choose between columnKeys and the password_keys resource for titles.
     */
    public int lastGroupIndex;
    /**
     * Element 0 is the numeric order value. The remaining elements are field keys that may carry a
     * "_" type suffix, parsed by buildItemsFromColumns.
     */
    public String[] columnKeys;
    /**
     * Key 0 holds the primary item and higher keys hold field groups. TreeMap iteration runs in
     * key order, which renderGroups, removeEmptyGroups and buildShareText depend on, because each
     * treats the first item reached as the primary one.
     */
    public TreeMap<Integer, ArrayList<PasswordItem>> groupMap;

    public ScrollView scrollContainer;
    public LinearLayout groupsContainer;
    public EditText primaryLabelEdit;
    public EditText primaryValueEdit;
    public TextView editToggleView;
    public Button shareButton;
    public Button selectPhotoButton;
    public Button addGroupButton;
    public Button addPhotoButton;

    /**
     * Set after a save or a returned sub-screen result. While true, refreshViews renders groupMap
     * as it is instead of rebuilding it from columnKeys.
     */
    public boolean dataChanged;
    /**
     * Set after a successful delete, so that finish does not write an update time for the removed
     * entry.
     */
    public boolean skipTimeUpdate;
    /**
     * When true, finish reports RESULT_OK to the caller.
     */
    public boolean shouldReturnResult;

    /**
     * Flipped only by toggleEditMode. Most view setup reads it, so views built before a flip keep
     * the old mode until refreshViews runs.
     */
    public boolean editMode;

    /**
     * The incoming item's alias. buildItemsFromColumns places it in the first generated field.
     */
    public String password;
    /**
     * Starts at -1 in initFromIntent. A touch on a date field sets all three picker values to
     * today's date.
     */
    public int pickerYear;
    public int pickerMonth;
    public int pickerDay;

    public ImageView photoLeftIcon;
    public ImageView photoRightIcon;

    /**
     * Built with Arrays.asList in initFromIntent. isValidDate looks up String.valueOf(month), so
     * these lists hold strings, not integers.
     */
    public List longMonths;
    public String[] longMonthValues = new String[]{"1", "3", "5", "7", "8", "10", "12"};
    public List shortMonths;
    public String[] shortMonthValues = new String[]{"4", "6", "9", "11"};

    public Button moveButton;
    public photogallery photoGallery;
    public PhotoAdapter photoAdapter;
    /**
     * Raw list of String paths to stored photos, and the count PhotoAdapter reports. addPhoto
     * refuses to go past 10 entries. Changes are written to the database only by saveDetails.
     */
    public ArrayList photoPaths;

    public ImageView quickIconOne;
    public ImageView quickIconTwo;
    public ImageView quickIconThree;
    public ImageView quickIconFour;
    /**
     * The primary value field's own filters, captured before setupEditText can replace them.
     * renderGroups restores them each time it runs.
     */
    public InputFilter[] defaultFilters;

    /**
     * Set when a move succeeds. finish then skips the update-time write and keeps the result
     * already set from the move.
     */
    public boolean finishedByMove;

    public PasswordDetalisActivity() {
    }

    /**
     * Compares the UTF-8 byte length of the text with its char count.
     *
     * @param textToCheck the text to check
     * @return {@code true} if the text contains non-ASCII characters; otherwise {@code false}
     */
    public final boolean containsNonAscii(String textToCheck) {
        // Every ASCII char encodes to one UTF-8 byte and every other char to two or more, so the
        // byte and char counts differ exactly when a non-ASCII char is present: "ab" gives 2 bytes
        // for 2 chars, "é" gives 2 bytes for 1 char.
        try {
            byte[] utf8ByteRepresentation = textToCheck.getBytes("UTF-8");
            int charCount = textToCheck.length();
            return utf8ByteRepresentation.length != charCount;
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * null, "" and whitespace-only strings all count as blank. This is the test used for dropping
     * empty fields and for choosing toggle icons.
     */
    public final boolean isBlank(String stringToCheck) {
        return stringToCheck == null || stringToCheck.trim().length() == 0;
    }

    /**
     * Checks only the upper bound of the day. A month in longMonths accepts any day, a month in
     * shortMonths allows up to 30, and every other month follows February's rule.
     */
    public final boolean isValidDate(int year, int month, int day) {
        if (longMonths.contains(String.valueOf(month))) {
            return true;
        }
        if (shortMonths.contains(String.valueOf(month))) {
            if (day <= 30) {
                return true;
            }
            return false;
        }
        // Gregorian leap year rule: 2024 allows a 29th, 1900 (divisible by 100) allows only 28,
        // and 2000 (divisible by 400) allows 29.
        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
            if (day <= 29) {
                return true;
            }
            return false;
        }
        if (day <= 28) {
            return true;
        }

        return false;
    }

    /**
     * Non-cancelable with a single OK button that has a null listener, so the dialog simply closes
     * when OK is pressed.
     */
    public void showErrorDialog(String message) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setTitle(R.string.vault_error);
        messageDialog.showMessageText(message);
        messageDialog.setExtraButton(R.string.dialog_button_ok, null);
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    /**
     * Needs bindViews to have run, because it writes into the bound edits and the gallery. It
     * copies the intent's item, loads groups and photos, sets the starting mode and ends with
     * refreshViews.
     */
    private void initFromIntent() {
        pickerYear = -1;

        Intent intent = getIntent();
        PasswordItem itemFlag = intent.getParcelableExtra("item");

        // Without an "item" extra there is nothing to show. finish runs while detailsItem is still
        // null, so the overridden finish skips its database update.
        if (itemFlag == null) {
            finish();
            return;
        }

        // get screen dimension
        android.view.Display display = getWindowManager().getDefaultDisplay();
        // Sorting the two sides makes the result independent of orientation: 1080x1920 and
        // 1920x1080 both give min 1080 and max 1920.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        if (screenHeight < screenWidth) {
            screenMinSide = screenHeight;
            screenMaxSide = screenWidth;
        } else {
            screenMinSide = screenWidth;
            screenMaxSide = screenHeight;
        }
        photoGallery.setScreenWidth(screenMinSide);

        longMonths = Arrays.asList(longMonthValues);
        shortMonths = Arrays.asList(shortMonthValues);

        editMode = getIntent().getBooleanExtra("isEdit", false);
        detailsItem = new PasswordItem();
        // The incoming title becomes detailsItem.alias, which the primary value field shows when
        // groupMap is rebuilt for a new entry. The incoming alias is kept in password for the
        // first generated field.
        detailsItem.iconName = itemFlag.iconName;
        detailsItem.alias = itemFlag.title;
        detailsItem.categoryId = itemFlag.categoryId;

        detailsItem.title = getString(R.string.password_title);
        detailsItem.itemId = itemFlag.itemId;
        detailsItem.createdTime = itemFlag.createdTime;
        detailsItem.updatedTime = itemFlag.updatedTime;
        detailsItem.iconResId = itemFlag.iconResId;
        detailsItem.sortIndex = 0;
        password = itemFlag.alias;

        // The primary label and both date rows are read-only in every mode.
        primaryLabelEdit.setEnabled(false);
        firstLabelEdit.setEnabled(false);
        secondLabelEdit.setEnabled(false);

        firstValueEdit.setEnabled(false);
        secondValueEdit.setEnabled(false);

        View rule = secondGroupLayout.findViewById(R.id.rule);
        rule.setVisibility(View.GONE);
        // A weight of 1 lets the scroll area take the height left over by the fixed header and
        // buttons.
        scrollContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Saved field groups for this id. For a new entry (createdTime 0 and no save yet),
        // refreshViews clears and rebuilds this map.
        groupMap = PasswordTableOperation.queryPasswordDetails(itemFlag.itemId, this);

        //get photo list for item
        photoPaths = PasswordTableOperation.queryPasswordPhotos(detailsItem.itemId, this);
        // An empty list stands in for a null query result, so size checks and the adapter work
        // with no photos.
        if (photoPaths == null)
            photoPaths = new ArrayList();
        photoAdapter.notifyDataSetChanged();
        photoGallery.requestLayout();

        // toggleEditMode flips editMode after styling the header, so the flag is first set to the
        // opposite of the wanted mode. For example, isEdit true becomes false, and the toggle then
        // applies the edit-mode header and sets the flag back to true.
        if (editMode) {
            editMode = false;
            toggleEditMode(headerView);
        } else {
            editMode = true;
            toggleEditMode(headerView);
        }

        columnKeys = detailsItem.getIconArray(this);
        lastGroupIndex = columnKeys.length - 1;
        // Element 0 must parse as an int. A non-numeric value throws NumberFormatException here.
        detailsItem.order = Integer.parseInt(columnKeys[0]);
        // Must be captured before refreshViews, whose setupEditText call can install a replacement
        // filter on this field in view mode.
        defaultFilters = primaryValueEdit.getFilters();
        refreshViews();
    }

    /**
     * Looks up every view and attaches listeners. It runs before initFromIntent, so the adapter is
     * created while photoPaths is still null; getCount handles that case.
     */
    private void bindViews() {
        inflater = LayoutInflater.from(this);

        headerView = (TextView) findViewById(R.id.header_textview);
        headerView.setText(R.string.password_fragment_title);
        findViewById(R.id.edit_done_layout).setVisibility(View.VISIBLE);

        scrollContainer = (ScrollView) findViewById(R.id.scroll_container);
        hintView = (TextView) findViewById(R.id.hint_text);
        hintView.setText(R.string.password_details_header);

        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        groupsContainer = (LinearLayout) findViewById(R.id.groups_container);

        firstGroupLayout = (LinearLayout) findViewById(R.id.first_group_layout);
        secondGroupLayout = (LinearLayout) findViewById(R.id.second_group_layout);

        // All three row layouts reuse the ids label_text and value_text, so each lookup is scoped
        // to its own parent layout.
        firstLabelEdit = (EditText) firstGroupLayout.findViewById(R.id.label_text);
        firstValueEdit = (EditText) firstGroupLayout.findViewById(R.id.value_text);

        secondLabelEdit = (EditText) secondGroupLayout.findViewById(R.id.label_text);
        secondValueEdit = (EditText) secondGroupLayout.findViewById(R.id.value_text);

        View primary = findViewById(R.id.password_primary_layout);
        primaryLabelEdit = (EditText) primary.findViewById(R.id.label_text);
        primaryValueEdit = (EditText) primary.findViewById(R.id.value_text);
        editToggleView = (TextView) findViewById(R.id.attach_btn);
        shareButton = (Button) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);
        selectPhotoButton = (Button) findViewById(R.id.select_photo_btn);
        selectPhotoButton.setOnClickListener(this);
        addGroupButton = (Button) findViewById(R.id.password_add_group_button);
        addGroupButton.setOnClickListener(this);
        addPhotoButton = (Button) findViewById(R.id.password_add_photo_button);
        addPhotoButton.setOnClickListener(this);
        quickIconOne = (ImageView) findViewById(R.id.password_quick_icon_one);
        quickIconTwo = (ImageView) findViewById(R.id.password_quick_icon_two);
        quickIconThree = (ImageView) findViewById(R.id.password_quick_icon_three);
        quickIconFour = (ImageView) findViewById(R.id.password_quick_icon_four);

        photoGallery = (photogallery) findViewById(R.id.gallery_photo);
        photoLeftIcon = (ImageView) findViewById(R.id.photo_left_icon);
        photoRightIcon = (ImageView) findViewById(R.id.photo_right_icon);
        moveButton = (Button) findViewById(R.id.move_btn);
        moveButton.setOnClickListener(this);

        photoAdapter = new PhotoAdapter(this);
        photoGallery.setAdapter(photoAdapter);
        // A tap opens the photo or, on the slot past the last photo, starts adding one. The delete
        // icon removes the photo only in edit mode; in view mode it acts like a tap.
        photoGallery.setOnItemClickListener(new photogallery.IOnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                viewPhoto(position);
            }

            @Override
            public void onItemDelete(int position) {
                if (editMode) {
                    removePhoto(position);
                } else {
                    viewPhoto(position);
                }
            }
        });
    }

    /**
     * A position at or past the list size counts as the add slot and starts addPhoto. Otherwise
     * the viewer receives the path, the position and the whole list, and can return a "pos" extra
     * that onActivityResult removes.
     */
    public void viewPhoto(int position) {
        if (position >= photoPaths.size()) {
            addPhoto(detailsItem.itemId);
        } else {
            String path = (String) photoPaths.get(position);

            Intent intent = new Intent(PasswordDetalisActivity.this, SelectSendSinglePhotoActivity.class);
            intent.putExtra("pos", position);
            intent.putExtra("imgurl", path);
            intent.putExtra("phototype", 3);

            Bundle bundle = new Bundle();
            bundle.putSerializable("albumData", photoPaths);
            intent.putExtras(bundle);
            startActivityForResult(intent, RESULT_VIEW_PHOTO);

        }
    }

    /**
     * On Android 13 and later only camera permission is requested; earlier versions also need
     * storage read and write. When requestPermissions returns false the method stops here, and a
     * later grant re-enters addPhoto from onGranted.
     */
    public void addPhoto(int itemId) {
        String[] phonePermission;
        if (PermissionManager.isAndroid13OrLater()) {
            phonePermission = new String[]{Manifest.permission.CAMERA};
        } else {
            phonePermission = new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        if (!requestPermissions("PasswordDetailsActivityAddPhoto", "camera", true, phonePermission, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                addPhoto(itemId);
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean hasPermanentDenied) {
            }
        })) {
            return;
        }

        // Drops a call that follows the previous one too closely, as judged by ClickGuard with a
        // limit of 700.
        if (ClickGuard.isRapidClick(700)) {
            return;
        }

        // Caps the gallery at ten photos: with ten paths already present, the reminder dialog
        // appears instead of the chooser.
        if (photoPaths.size() >= 10) {
            showErrorDialog(getResources().getString(R.string.password_photo_reminder));
            return;
        }

        // The chooser returns a "result" string, and the RESULT_GET_PHOTO branch of
        // onActivityResult turns it into a camera, system-picker or hidden-album request.
        Intent intent = new Intent(PasswordDetalisActivity.this, PasswordAddPhotoActivity.class);
        startActivityForResult(intent, RESULT_GET_PHOTO);
    }

    /**
     * An index past the end is the add slot, so it starts addPhoto instead of removing anything. A
     * real removal changes only the in-memory list; the database follows on the next saveDetails.
     */
    public void removePhoto(int index) {
        if (index >= photoPaths.size()) {
            addPhoto(detailsItem.itemId);
            return;
        }

        photoPaths.remove(index);
        photoAdapter.notifyDataSetChanged();
        photoGallery.requestLayout();
    }

    /**
     * Each branch applies the look of the mode being entered: leaving edit mode shows the arrow
     * icon and the title, while entering it shows the done text and the selected header
     * background. Only the header controls and the add-photo button change here; refreshViews
     * handles the rest.
     */
    public final void toggleEditMode(View v) {
        if (editMode) {
            resizeEditToggle();
            editToggleView.setBackgroundResource(R.drawable.arrow_up);
            editToggleView.setText(null);
            headerView.setText(R.string.password_fragment_title);
            headerView.setBackgroundDrawable(null);

            addPhotoButton.setVisibility(View.GONE);
        } else {
            editToggleView.setBackgroundDrawable(null);
            editToggleView.setText(R.string.done_button);
            headerView.setBackgroundResource(R.drawable.details_selected_bg);
            headerView.setText(null);

            addPhotoButton.setVisibility(View.VISIBLE);
        }
        editMode = !editMode;
    }

    /**
     * An existing entry, or one whose data has changed, renders groupMap as stored. A new entry
     * gets groupMap rebuilt, with group 0 holding detailsItem and group 1 holding one item per
     * columnKeys field. After that, buttons, the gallery and the date rows are shown or hidden
     * according to editMode.
     */
    public final void refreshViews() {
        primaryLabelEdit.setText(R.string.password_title);
        if (dataChanged || detailsItem.createdTime != 0) {
            renderGroups();
        } else {
            groupMap.clear();
            ArrayList<PasswordItem> buildGroup = buildItemsFromColumns();
            ArrayList<PasswordItem> primaryGroup = new ArrayList<PasswordItem>();
            primaryGroup.add(detailsItem);
            groupMap.put(0, primaryGroup);
            groupMap.put(1, buildGroup);
            renderGroups();
        }

        // The toggle's existing LayoutParams object is changed in place, and only edit mode
        // changes its width.
        ViewGroup.LayoutParams containerParams = editToggleView.getLayoutParams();

        if (editMode) {
            shareButton.setVisibility(View.GONE);
            selectPhotoButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
            addGroupButton.setVisibility(View.VISIBLE);

            // In edit mode, a negative itemId hides the gallery completely.
            if (detailsItem.itemId < 0) {
                photoGallery.setVisibility(View.GONE);
            } else {
                photoGallery.setVisibility(View.VISIBLE);
            }
            photoAdapter.notifyDataSetChanged();
            photoGallery.requestLayout();

            photoLeftIcon.setVisibility(View.VISIBLE);
            photoRightIcon.setVisibility(View.VISIBLE);
            quickIconFour.setVisibility(View.GONE);

            firstGroupLayout.setVisibility(View.GONE);
            secondGroupLayout.setVisibility(View.GONE);

            contentLayout.setPadding(
                (int) getResources().getDimension(R.dimen.password_content_margin_edit),
                contentLayout.getPaddingTop(),
                (int) getResources().getDimension(R.dimen.password_content_margin_edit),
                contentLayout.getPaddingBottom());
            containerParams.width = (int) getResources().getDimension(R.dimen.password_header_view_width_edit);
        } else {
            contentLayout.setPadding(
                (int) getResources().getDimension(R.dimen.password_content_margin),
                contentLayout.getPaddingTop(),
                (int) getResources().getDimension(R.dimen.password_content_margin_edit),
                contentLayout.getPaddingBottom());

            if (PackageUtil.isVaultApp(this)) { // if is vault app, password can't share
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
            }
            moveButton.setVisibility(View.VISIBLE);
            selectPhotoButton.setVisibility(View.VISIBLE);
            addGroupButton.setVisibility(View.GONE);

            // In view mode the gallery appears only when at least one photo exists.
            if (photoPaths != null && photoPaths.size() > 0) {
                photoGallery.setVisibility(View.VISIBLE);
            } else {
                photoGallery.setVisibility(View.GONE);
            }
            photoAdapter.notifyDataSetChanged();
            photoGallery.requestLayout();

            photoLeftIcon.setVisibility(View.GONE);
            photoRightIcon.setVisibility(View.GONE);
            // The created-date row and the fourth quick icon appear only for a saved entry
            // (createdTime nonzero). The updated-date row appears only when updatedTime is
            // nonzero.
            quickIconFour.setVisibility(detailsItem.createdTime != 0 ? View.VISIBLE : View.GONE);

            firstGroupLayout.setVisibility(detailsItem.createdTime != 0 ? View.VISIBLE : View.GONE);
            secondGroupLayout.setVisibility(detailsItem.updatedTime != 0 ? View.VISIBLE : View.GONE);
        }
        firstValueEdit.setText(detailsItem.getCreatedText());
        secondValueEdit.setText(detailsItem.getUpdatedText());
        // date_labels must have at least two entries: index 0 labels the created date and index 1
        // the updated date.
        String[] labelStrings = getResources().getStringArray(R.array.date_labels);
        firstLabelEdit.setText(labelStrings[0]);
        secondLabelEdit.setText(labelStrings[1]);
        if (detailsItem.createdTime != 0) {
            hintView.setText(R.string.edit_hint_text);
        }
    }

    /**
     * seq counts items across all groups in key order. The first columnKeys.length items (the
     * primary item plus the template fields) are always kept. A later item is removed when its
     * title or alias is blank. For example, with four keys, group 0 holding one item and group 1
     * holding four, only the last item of group 1 is tested.
     */
    public final void removeEmptyGroups() {
        int keysLength = columnKeys.length;
        List<PasswordItem> inactiveMembers;
        ArrayList<PasswordItem> tempGroup;
        Set<Integer> emptyGroupIds = new HashSet<Integer>();
        int seq = 0;
        for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : groupMap.entrySet()) {
            inactiveMembers = new ArrayList<PasswordItem>();
            tempGroup = entry.getValue();
            int groupSize = tempGroup.size();
            for (int i = 0; i < groupSize; i++) {
                if (seq < keysLength) {
                    seq++;
                    continue;
                }
                seq++;
                PasswordItem item = (PasswordItem) tempGroup.get(i);
                if (isBlank(item.title) || isBlank(item.alias)) {
                    inactiveMembers.add(item);
                }
            }
            // Removals are collected first and applied after the inner loop. Map keys are likewise
            // removed after the outer loop, because changing a TreeMap while iterating its
            // entrySet throws ConcurrentModificationException.
            tempGroup.removeAll(inactiveMembers);
            inactiveMembers.clear();
            if (tempGroup.isEmpty()) {
                emptyGroupIds.add(entry.getKey());
            }
        }
        for (int entry : emptyGroupIds) {
            groupMap.remove(entry);
        }
    }

    /**
     * Builds one field per columnKeys element from index 1, since index 0 is the order value. A
     * suffix after "_" marks the field type, case-insensitively: "d" date, "p" password, "h"
     * hidden number, "w" website. "Name_p" gives title "Name" with isPassword 1. A key with more
     * than one "_" leaves the title null.
     */
    public final ArrayList<PasswordItem> buildItemsFromColumns() {
        ArrayList<PasswordItem> items =
                new ArrayList<PasswordItem>();
        if (columnKeys != null) {
            PasswordItem item;
            for (int i = 1; i < columnKeys.length; i++) {
                item = new PasswordItem();
                // split("_") gives one segment for a plain key and two for a typed key. For
                // example, "Birthday_D" yields title "Birthday" and isDate 1, because the suffix
                // test ignores case.
                String[] segments = columnKeys[i].split("_");
                if (segments.length == 1) {
                    item.title = columnKeys[i];
                } else if (segments.length == 2) {
                    item.title = segments[0];
                    if ("d".equalsIgnoreCase(segments[1])) {
                        item.isDate = 1;
                    } else if ("p".equalsIgnoreCase(segments[1])) {
                        item.isPassword = 1;
                    } else if ("h".equalsIgnoreCase(segments[1])) {
                        item.isId = 1;
                    } else if ("w".equalsIgnoreCase(segments[1])) {
                        item.isWebsite = 1;
                    }
                }

                // Only the first generated field starts with a value: the alias of the incoming
                // item.
                if (i == 1) {
                    item.alias = password;
                }
                // sortIndex and extraFlags both start as the column index. renderGroups takes the
                // title from columnKeys[sortIndex], and the label watcher compares edited titles
                // against keys[extraFlags] to decide whether to keep that link or set sortIndex to
                // -1.
                item.sortIndex = i;
                item.extraFlags = i;
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Clears the container, then sends the first map entry to the primary field and inflates a
     * header layout for each later group, holding one row per item and a trailing add row. index
     * counts rows across groups starting at 1. For keys {"3","Name","Pass_p"}, rows 1 and 2 take
     * titles from columnKeys and row 3 takes its title from password_keys.
     */
    public final void renderGroups() {
        String[] keyArray = getResources().getStringArray(R.array.password_keys);
        PasswordItem tempItem;
        boolean isImportant;
        groupsContainer.removeAllViews();
        int index = 0;
        for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : groupMap.entrySet()) {
            int groupId;
            ViewGroup entryParent;
            ArrayList<PasswordItem> group = entry.getValue();

            if (index == 0) {
                index++;
                // setupEditText may have given this field a filter that only returns the stored
                // alias. Restoring the captured filters first lets setText and later edits go
                // through.
                primaryValueEdit.setFilters(defaultFilters);
                // When the primary alias is a key in buildCardTypeMap, the mapped string resource
                // is shown instead of the raw alias.
                if (PasswordItemUtils.buildCardTypeMap().get((group.get(0)).alias) != null) {
                    primaryValueEdit.setText(getString((Integer) PasswordItemUtils.buildCardTypeMap().get((group.get(0)).alias)));
                } else
                    primaryValueEdit.setText(group.get(0).alias);
                // The primary field's watcher writes edits into the alias of group 0's first item.
                addChangeWatcher(group.get(0), primaryValueEdit, false, false, true);
                setupEditText(group.get(0), primaryValueEdit);
                updateClearButton();
                continue;
            } else {
                groupId = entry.getKey();
                entryParent = (ViewGroup) inflater.inflate(R.layout.password_edit_header_row, null);
            }
            int groupSize = group.size();
            for (int i = 0; i < groupSize; i++) {
                tempItem = (PasswordItem) group.get(i);
                View entryRow = inflater.inflate(R.layout.password_header_row, null);

                // Only the first row of each group keeps its divider.
                if (i != 0) {
                    entryRow.findViewById(R.id.rule).setVisibility(View.GONE);
                }
                EditText editTitle = (EditText) entryRow.findViewById(R.id.label_text);
                CustomEditText editAlias = (CustomEditText) entryRow.findViewById(R.id.value_text);

                // View-mode rows are disabled, and TYPE_NULL keeps the soft keyboard from opening
                // on the value field.
                if (!editMode) {
                    editTitle.setEnabled(false);
                    editAlias.setInputType(InputType.TYPE_NULL);
                    editAlias.setEnabled(false);
                } else {
                    editAlias.setEnabled(true);
                }
                if (index > lastGroupIndex) {
                    isImportant = false;
                    if (tempItem.sortIndex > -1) {
                        // split("_")[0] drops a type suffix from the displayed title, so "Pass_p"
                        // shows as "Pass". A sortIndex of -1 marks a custom title, which is shown
                        // as typed.
                        editTitle.setText(keyArray[tempItem.sortIndex].split("_")[0]);
                    } else {
                        editTitle.setText(tempItem.title);
                    }
                } else {
                    isImportant = index <= lastGroupIndex;
                    if (tempItem.sortIndex > -1) {
                        editTitle.setText(columnKeys[tempItem.sortIndex].split("_")[0]);
                    } else {
                        editTitle.setText(tempItem.title);
                    }
                }

                // The text is set before the watchers are attached, so filling the row does not
                // trigger them.
                editAlias.setText(tempItem.alias);
                addChangeWatcher(tempItem, editTitle, true, false, isImportant);
                addChangeWatcher(tempItem, editAlias, false, tempItem.isPassword == 1, false);
                if (tempItem.isDate == 1) {
                    editAlias.setHint("YY-MM-DD");
                    bindDatePicker(editAlias);
                } else if (tempItem.isPassword == 1) {
                    View toggleIcon = entryRow.findViewById(R.id.pass_visible_icon);
                    toggleIcon.setOnClickListener(this);
                    // The tag "groupId_index" lets togglePasswordVisibility find the item in
                    // groupMap. For example, "1_2" is the third item of group 1.
                    toggleIcon.setTag(groupId + "_" + i);
                    if (editMode) {
                        // In edit mode the icon appears only for an empty password, where it opens
                        // the password creator. In view mode it appears only when there is a value
                        // to reveal.
                        if (isBlank(tempItem.alias)) {
                            toggleIcon.setVisibility(View.VISIBLE);
                        }
                        editAlias.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        if (!isBlank(tempItem.alias)) {
                            toggleIcon.setVisibility(View.VISIBLE);
                        }
                        editAlias.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }

                    if (isBlank(tempItem.alias)) {
                        toggleIcon.setBackgroundResource(R.drawable.menu_add_pic);
                    } else if (editAlias.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                        toggleIcon.setBackgroundResource(R.drawable.password_invisible);
                    } else {
                        if (editMode) {
                            editAlias.setSingleLine(false);
                        }
                        toggleIcon.setBackgroundResource(R.drawable.password_visible);
                    }

                    if (!editMode) {
                        editAlias.setEnabled(false);
                    }
                } else if (tempItem.isId == 1) {
                    // Hidden-number fields are single-line and masked while editing, and show as
                    // numeric input when viewed.
                    editAlias.setSingleLine();
                    if (editMode) {
                        editAlias.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        editAlias.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                } else if (tempItem.isWebsite == 1) {//website
                    // Web URLs become links. A non-blank alias is parsed as HTML by Html.fromHtml
                    // before display.
                    editAlias.setAutoLinkMask(Linkify.WEB_URLS);
                    if (!isBlank(tempItem.alias)) {
                        editAlias.setText(Html.fromHtml(tempItem.alias));
                    }
                }

                // Runs after the watchers are attached and, in view mode only, locks or restricts
                // the value field.
                setupEditText(tempItem, editAlias);
                entryParent.addView(entryRow);
                index++;
            }

            // The add button carries its group id as a tag, which onClick parses to add a field to
            // that group. The row is hidden outside edit mode.
            View addRow = inflater.inflate(R.layout.password_group_row, null);
            addRow.findViewById(R.id.add_button).setOnClickListener(this);
            addRow.findViewById(R.id.add_button).setTag(groupId);
            addRow.setVisibility(editMode ? View.VISIBLE : View.GONE);

            entryParent.addView(addRow);

            groupsContainer.addView(entryParent);
        }
    }

    /**
     * Outside edit mode the item is never written from this field. In edit mode, a label edit
     * updates title and sortIndex, and a value edit updates alias; date, password and
     * hidden-number values are limited to ASCII. showToggle makes the watcher also update the
     * row's password icon.
     */
    public final void addChangeWatcher(final PasswordItem item, final EditText editor,
                                  final boolean isLabel, final boolean showToggle, final boolean isImportant) {
        if (!editMode) {
            if (!isLabel) {
                editor.addTextChangedListener(new TextWatcher() {
                    public String previousText;

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        previousText = text.toString();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.toString().equals(previousText)) {
                            return;
                        }
                    }
                });
            }
            return;
        }
        editor.addTextChangedListener(new TextWatcher() {
            public String previousText;

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                previousText = text.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isLabel) {
                    item.title = s.toString();
                    try {
                        String[] keys = isImportant ? columnKeys : getResources()
                                .getStringArray(R.array.password_keys);
                        // The trimmed title is compared with the whole key at extraFlags. With
                        // keys[2] equal to "Email", typing " Email " keeps sortIndex 2; any other
                        // text, or an index outside the array, sets it to -1.
                        if (item.title.trim().equals(keys[item.extraFlags])) {
                            item.sortIndex = item.extraFlags;
                        } else {
                            item.sortIndex = -1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        item.sortIndex = -1;
                    }

                } else {
                    // For date, password and hidden-number fields, an edit that introduces a
                    // non-ASCII character is replaced with the text from before the edit. For
                    // example, typing "é" after "ab" restores "ab".
                    if (item.isDate == 1 || showToggle || item.isId == 1) {
                        if (s.toString().equals(previousText)) {
                            return;
                        }

                        boolean result = containsNonAscii(s.toString());
                        if (result) { //has non ascii
                            s.replace(0, s.length(), previousText);
                        }
                    }
                    item.alias = s.toString();

                }
                // The password icon sits beside the field in the same parent. While the value is
                // empty the icon is shown as the add-password button; once text exists it is
                // hidden.
                View toggleIcon = ((ViewGroup) editor.getParent()).findViewById(R.id.pass_visible_icon);
                if (showToggle) {
                    if (isBlank(s.toString())) {
                        toggleIcon.setVisibility(View.VISIBLE);
                        toggleIcon.setBackgroundResource(R.drawable.menu_add_pic);
                    } else {
                        toggleIcon.setVisibility(View.GONE);
                        if (editor.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            toggleIcon.setBackgroundResource(R.drawable.password_invisible);
                        } else {
                            toggleIcon.setBackgroundResource(R.drawable.password_visible);
                        }
                    }
                }
            }
        });
    }

    /**
     * A touch-up hides the keyboard and opens a date dialog seeded with today. Returning true
     * consumes every touch, so the field never starts normal text entry. A picked date is written
     * unpadded as year-month-day, for example 2024-3-7; an invalid day leaves the text unchanged.
     */
    public final void bindDatePicker(EditText editor) {
        final EditText field = editor;
        editor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    field.setTag("1");
                    PhoneUtils.hideKeyboard(PasswordDetalisActivity.this, v);
                    Calendar date = Calendar.getInstance();
                    pickerYear = date.get(Calendar.YEAR);
                    pickerMonth = date.get(Calendar.MONTH);
                    pickerDay = date.get(Calendar.DAY_OF_MONTH);

                    new DatePickerDialog2(PasswordDetalisActivity.this, pickerYear, pickerMonth, pickerDay,
                            new DatePickerDialog2.DateSetListener() {

                                @Override
                                public void onDateSet(int year, int month, int day) {
                                    if (isValidDate(year, month, day)) {
                                        field.setText(year + "-" + month + "-" + day);
                                    }
                                }
                            }).show();
                }
                return true;
            }
        });

        // Focus keeps the cursor and keyboard hidden. Losing focus clears the tag set on touch.
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    field.setCursorVisible(false);
                    PhoneUtils.hideKeyboard(PasswordDetalisActivity.this, v);
                } else {
                    field.setTag(null);
                }
            }
        });
    }

    /**
     * Acts only in view mode. Date and password fields are disabled. Other non-website fields stay
     * enabled but hide the keyboard on touch, focus and click. Except for the primary field, they
     * get numeric input and a filter that answers any insertion with the stored alias. Website
     * fields are left alone so their links still respond.
     */
    public final void setupEditText(final PasswordItem item, final EditText editor) {
        if (!editMode) {
            if (item.isDate == 1) {
                editor.setEnabled(false);
                return;
            }
            if (item.isWebsite != 1) {
                if (item.isPassword == 1) {
                    editor.setEnabled(false);
                } else {
                    if (editor != primaryValueEdit) {
                        editor.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    editor.setSingleLine(false);
                    // keeps the stored value while not in edit mode
                    editor.setFilters(new InputFilter[]{new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end,
                                                   Spanned dest, int dstart, int dend) {
                            // An empty source means a deletion; returning the replaced span
                            // unchanged keeps the text from shrinking.
                            if (source.length() < 1) {
                                return dest.subSequence(dstart, dend);
                            }
                            return item.alias;
                        }
                    }
                    });

                }

                editor.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        PhoneUtils.hideKeyboard(PasswordDetalisActivity.this, v);
                        editor.setCursorVisible(false);
                        return false;
                    }
                });
                editor.setOnFocusChangeListener(new HideKeyboardOnFocusListener(this, editor));
                editor.setOnClickListener(new HideKeyboardOnClickListener(this, editor));
            }
        }
    }

    /**
     * The picker's answer arrives under RESULT_GET_SYS_PHOTO, which accepts either several
     * ClipData items or a single data Uri.
     */
    private void chooseSystemPhoto() {
        PhotoUtil.pickImages(this, RESULT_GET_SYS_PHOTO);
    }

    /**
     * Opens the hidden album only when the current user has images there, passing the current
     * photo count as currentnums. Otherwise a dialog reports that no photo is available.
     */
    private void chooseHiddenAlbumPhoto() {
        boolean hasPhotos = AlbumDataTable.hasAlbumImages(this, String.valueOf(AppSession.getInstance().getCurrentUserId()));
        if (hasPhotos) {
            Intent intent = new Intent();
            intent.putExtra("chat", "chat");
            intent.putExtra("currentId", "hidden");
            intent.putExtra("currentnums", photoPaths.size());
            intent.putExtra("selecttype", "passwordhidden");
            intent.setClass(PasswordDetalisActivity.this, AlbumsActivity1.class);
            startActivityForResult(intent, RESULT_GET_HIDDEN_PHOTO);
        } else {
            CMTracer.info(TAG, "Photos in system album is empty");
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.picture_title);
            dialog.showMessage(R.string.error_not_available_photo);
            dialog.setExtraButton(R.string.message_list_no, null);
            dialog.show();
        }
    }

    /**
     * A due alert from CloudAlertManager takes priority and ends the call. A dialog that already
     * exists has its visibility toggled instead of being rebuilt. The listener is DeleteListener,
     * so choosing position 0 deletes the entry and other positions do nothing.
     */
    public final void showPhotoSourceDialog() {
        boolean found = CloudAlertManager.getInstance().showCmnAlertIfDue(this);
        if (found) {
            return;
        }
        if (listDialog != null) {
            listDialog.toggleVisibility();
            return;
        }

        PasswordDetalisActivity.DeleteListener listener = new PasswordDetalisActivity.DeleteListener();
        listDialog = new ListPickerDialog(PasswordDetalisActivity.this, listener);
        listDialog.setItems(getResources().getStringArray(R.array.choose_photo_source));
        listDialog.show();
    }

    /**
     * Stops when buildShareText yields nothing. Otherwise the friend chooser opens with request
     * code 3, and its result forwards the text and photos to chat.
     */
    public final void shareWithFriend() {
        String shareText = buildShareText();
        if (isBlank(shareText)) {
            return;
        }

        Intent intent = new Intent(this, MsgChooseFriendActivity.class);
        intent.putExtra("from", TAG);
        startActivityForResult(intent, 3);
    }

    /**
     * In edit mode the primary field takes focus with the cursor at the end, the view-mode
     * listeners from setupEditText are removed, and the clear button empties the field. In view
     * mode the field loses focus and the button is hidden.
     */
    private void updateClearButton() {
        ViewGroup layout = (ViewGroup) primaryValueEdit.getParent();
        View button = layout.findViewById(R.id.delete_iv6);
        if (editMode) {
            primaryValueEdit.requestFocus();
            primaryValueEdit.setCursorVisible(true);
            primaryValueEdit.setSelection(primaryValueEdit.length());
            primaryValueEdit.setOnFocusChangeListener(null);
            primaryValueEdit.setOnTouchListener(null);
            primaryValueEdit.setOnClickListener(null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    primaryValueEdit.setText(null);
                }
            });
            button.setVisibility(View.VISIBLE);
        } else {
            primaryValueEdit.clearFocus();
            button.setVisibility(View.GONE);
        }
    }

    /**
     * The local names are swapped twice over, so the net result is width from
     * password_toggle_width and height from password_toggle_height.
     */
    public final void resizeEditToggle() {
        int width = getResources().getDimensionPixelSize(R.dimen.password_toggle_height);
        int height = getResources().getDimensionPixelSize(R.dimen.password_toggle_width);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, width);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        editToggleView.setLayoutParams(params);
    }

    /**
     * Request code 2: the returned item becomes a new group under groupId when isNewGroup is set,
     * or is appended to that existing group otherwise.
     */
    public final void openAddGroup(int groupId, boolean isNewGroup) {
        Intent intent = new Intent(PasswordDetalisActivity.this, PasswordAddColumnsActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("isNewGroup", isNewGroup);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 2);
    }

    /**
     * The move result arrives under RESULT_MOVE_ITEM; on success this screen passes the data on
     * and closes.
     */
    public final void startMoveActivity() {
        Intent intent = new Intent(PasswordDetalisActivity.this, PasswordManagerActivity.class);
        intent.putExtra("isFromPasswordMove", true);
        intent.putExtra("childId", detailsItem.itemId);
        startActivityForResult(intent, RESULT_MOVE_ITEM);
    }

    /**
     * dataChanged keeps refreshViews from rebuilding the template, and shouldReturnResult makes
     * finish report RESULT_OK. Field groups are written first, then the photo path list for the
     * same itemId.
     */
    public final void saveDetails() {
        dataChanged = true;
        shouldReturnResult = true;
        CMTracer.info(TAG, " save == detailsItem.id:" + detailsItem.itemId + " detailsItem.detailsItem : "
                + detailsItem.categoryId);
        PasswordTableOperation.insertPasswordDetails(groupMap, detailsItem, this);
        //save photo to db
        PasswordTableOperation.savePasswordPhotos(detailsItem.itemId, photoPaths, this);
        Analytics.logEvent("Vault", "pwdmanager_create_su");
    }

    /**
     * The first item reached in map order is taken from the primary field's current text rather
     * than from the item itself. Every later item with a non-blank alias adds a "title : alias"
     * line, and a blank title leaves just " : alias". For example, the result could be "<primary
     * label> : Bank\nPIN : 1234".
     */
    public final String buildShareText() {
        StringBuilder textBuffer = new StringBuilder();
        ArrayList tempGroup;
        PasswordItem tempItem;
        int i;
        boolean startedGroups = false;
        for (Map.Entry<Integer, ArrayList<PasswordItem>> entry : groupMap.entrySet()) {
            tempGroup = entry.getValue();
            int ssize = tempGroup.size();
            for (i = 0; i < ssize; i++) {
                if (!startedGroups) {
                    if (!isBlank(primaryValueEdit.getText().toString())) {
                        textBuffer.append(primaryLabelEdit.getText().toString());
                        textBuffer.append(" : ");
                        textBuffer.append(primaryValueEdit.getText().toString());
                        textBuffer.append("\n");
                    }
                    startedGroups = true;
                } else {
                    tempItem = (PasswordItem) tempGroup.get(i);
                    if (isBlank(tempItem.alias)) {
                        continue;
                    }
                    textBuffer.append(isBlank(tempItem.title) ? "" : tempItem.title);
                    textBuffer.append(" : ");
                    textBuffer.append(tempItem.alias);
                    textBuffer.append("\n");
                }
            }
        }
        // Returns null when nothing was appended; shareWithFriend's isBlank check treats that as
        // nothing to share. Otherwise the trailing newline is removed.
        if (textBuffer.length() == 0) {
            return null;
        }
        CMTracer.info(TAG, " buildShareCode == builder length:" + textBuffer.length());
        textBuffer.delete(textBuffer.length() - 1, textBuffer.length());
        return textBuffer.toString();
    }

    /**
     * Wraps each path in an AlbumData so the share intent can carry the photos as a parcelable
     * list.
     */
    public final ArrayList buildAlbumDataList() {
        ArrayList listData = new ArrayList();

        for (int i = 0; i < photoPaths.size(); i++) {
            AlbumData albumData = new AlbumData();
            albumData.imageUrl = (String) photoPaths.get(i);
            listData.add(albumData);
        }
        return listData;
    }

    /**
     * The tag names the group and index of the item. In edit mode an empty password opens the
     * creator, whose result (request code 1) puts the item back at that spot. Otherwise the value
     * field, which must be child 0 of the icon's parent, switches between visible and masked with
     * the cursor moved to the end.
     */
    public final void togglePasswordVisibility(View toggle) {
        ViewGroup rowParent = (ViewGroup) toggle.getParent();
        String togTag = toggle.getTag().toString();
        String[] tagStrings = togTag.split("_");
        ArrayList<PasswordItem> group = (ArrayList<PasswordItem>) groupMap.get(Integer
                .parseInt(tagStrings[0]));
        PasswordItem item = group.get(Integer.parseInt(tagStrings[1]));
        if (editMode) {
            if (isBlank(item.alias)) {
                Intent intent = new Intent(PasswordDetalisActivity.this, PasswordCreateActivity.class);
                intent.putExtra("item", item);
                intent.putExtra("groupId", Integer.parseInt(tagStrings[0]));
                intent.putExtra("index", Integer.parseInt(tagStrings[1]));
                startActivityForResult(intent, 1);
                return;
            }
            EditText valueEdit = (EditText) rowParent.getChildAt(0);
            // The check is exact equality with the visible-password value set on reveal. The
            // masked state uses CLASS_TEXT | PASSWORD, so the next tap reveals again.
            if (valueEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                valueEdit.setSelection(valueEdit.length());
                toggle.setBackgroundResource(R.drawable.password_visible);
            } else {
                valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                valueEdit.setSelection(valueEdit.length());
                toggle.setBackgroundResource(R.drawable.password_invisible);
                valueEdit.setSingleLine(false);
            }

        } else {
            if (!isBlank(item.alias)) {
                EditText valueEdit = (EditText) rowParent.getChildAt(0);
                if (valueEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    valueEdit.setSelection(valueEdit.length());
                    toggle.setBackgroundResource(R.drawable.password_visible);

                    // In view mode the field is enabled only while the password is revealed, and
                    // disabled again when it is masked.
                    valueEdit.setEnabled(false);
                } else {
                    valueEdit.setEnabled(true);
                    valueEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    valueEdit.setSelection(valueEdit.length());
                    toggle.setBackgroundResource(R.drawable.password_invisible);
                    valueEdit.setSingleLine(false);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Blank added fields are pruned before the save, so they are never stored. Saving happens
        // only when leaving edit mode, and refreshViews rebuilds the rows for the new mode.
        if (view.getId() == R.id.edit_done_layout) {
            PhoneUtils.hideKeyboard(this, view);
            removeEmptyGroups();
            if (editMode) {
                saveDetails();
            }
            toggleEditMode(view);
            refreshViews();
        } else if (view.getId() == R.id.pass_visible_icon) {
            togglePasswordVisibility(view);
        } else if (view.getId() == R.id.cancel_btn) {
            if (editMode) {
                PhoneUtils.hideKeyboard(this, view);
                if (detailsItem.createdTime == 0) { // if this is a new password, cancel will exit
                    finish();
                } else {
                    // Cancelling an existing entry drops blank fields without saving. Values
                    // already written into groupMap items by the watchers stay in memory for the
                    // redrawn rows.
                    removeEmptyGroups();
                    toggleEditMode(findViewById(R.id.header_textview));
                    refreshViews();
                }
            } else {
                finish();
            }
        } else if (view.getId() == R.id.select_photo_btn) {
            showPhotoSourceDialog();
        } else if (view.getId() == R.id.share_btn) {
            shareWithFriend();
        } else if (view.getId() == R.id.password_add_group_button) {
            // A new group gets the id one past the largest key currently in groupMap.
            openAddGroup(groupMap.lastKey().intValue() + 1, true);
        } else if (view.getId() == R.id.password_add_photo_button) {
            addPhoto(detailsItem.itemId);
        } else if (view.getId() == R.id.add_button) {
            openAddGroup(Integer.parseInt(view.getTag().toString()), false);
        } else if (view.getId() == R.id.move_btn) {
            startMoveActivity();
        }
    }

    /**
     * Acts only on position 0. skipTimeUpdate keeps finish from writing an update time for the
     * deleted row, and the screen closes only after the delete succeeds.
     */
    public class DeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                CMTracer.info(TAG, " DeleteListener == detailsItem.id:" + detailsItem.itemId
                        + " : detailsItem.parentId" + detailsItem.categoryId);
                if (PasswordTableOperation.deletePasswordDetails(detailsItem.itemId, PasswordDetalisActivity.this)) {
                    skipTimeUpdate = true;
                    shouldReturnResult = true;
                    finish();
                }
            }
        }
    }

    /**
     * The order matters: the content view must exist before the lookups, and bindViews must run
     * before initFromIntent uses the bound views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_item_adapter);
        findViewById(R.id.edit_done_layout).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        bindViews();
        initFromIntent();
    }

    /**
     * After a move, the result set earlier is kept unchanged. Otherwise, unless the entry was
     * deleted or opened with isEdit, the entry's update time is written and RESULT_OK is reported.
     * The null check covers the case where initFromIntent finishes before detailsItem exists.
     */
    @Override
    public void finish() {
        if (finishedByMove) {
            super.finish();
            return;
        }

        if (!skipTimeUpdate && !getIntent().getBooleanExtra("isEdit", false) &&  detailsItem != null) {
            CMTracer.info(TAG, " updatePasswordChildTime == detailsItem.id:" + detailsItem.itemId + " : detailsItem.parentId"
                    + detailsItem.categoryId);
            PasswordTableOperation.updatePasswordChildTime(detailsItem.itemId, this);
            shouldReturnResult = true;
        }
        if (shouldReturnResult) {
            setResult(RESULT_OK, new Intent());
        }
        super.finish();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays -1 unless the viewer returns a parseable "pos", so a missing or bad value removes
        // no photo.
        int pos = -1;
        switch (requestCode) {
            // When the chat screen returns, whatever the result code, the password manager is
            // brought back with FLAG_ACTIVITY_CLEAR_TOP and this screen closes.
            case RESULT_FORWARD_PASSWORD:
                Intent intent = new Intent(this, PasswordManagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            case RESULT_GET_HIDDEN_PHOTO:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // Each returned album image is imported by saveAlbumPhoto. On success, the
                    // path read from mediaPaths.voicePath is what photoPaths stores; each failed
                    // image shows its own toast.
                    ArrayList<AlbumData> returnlistdata = bundle.getParcelableArrayList("datas");
                    for (AlbumData albumData : returnlistdata) {
                        if (albumData == null)
                            continue;

                        boolean isValid = saveAlbumPhoto(albumData);

                        CMTracer.info(TAG, "choose sysphoto, then save photo isValid = " + isValid);
                        if (isValid) {

                            String picPath = mediaPaths.voicePath;

                            photoPaths.add(picPath);
                            if (photoPaths.size() > 0) {
                                photoGallery.setVisibility(View.VISIBLE);
                                quickIconThree.setVisibility(View.GONE);
                                quickIconFour.setVisibility(View.GONE);
                            }
                        } else {
                            CMTracer.info(TAG, "choose photo failed resultCode = " + resultCode);
                            Toast.makeText(PasswordDetalisActivity.this, R.string.views_choose_other_photo, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // refresh
                    photoAdapter.notifyDataSetChanged();
                    photoGallery.requestLayout();
                }

                break;
            case RESULT_GET_PHOTO:
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if ("takePhoto".equals(result)) {
                        // lockInBackground is cleared before the camera launches and set back to
                        // true when result code 6 arrives.
                        ScreenLockManager.lockInBackground = false;
                        // The camera runs under request code 6, and the returned path builder
                        // stays in mediaPaths until that result is handled.
                        mediaPaths = PhotoUtil.startCameraCaptureB(PasswordDetalisActivity.this, 6);

                    } else if ("choosePhoto".equals(result)) {
                        chooseSystemPhoto();
                    } else if ("chooseHiddenPhoto".equals(result)) {
                        chooseHiddenAlbumPhoto();
                    }
                }
                break;
            case 6:
                // The flag is restored even when the capture was cancelled. Only a successful save
                // adds the path.
                ScreenLockManager.lockInBackground = true;
                if (resultCode == RESULT_OK && mediaPaths != null) {
                    boolean isValid = PhotoUtil.saveAlternatePhoto(screenMaxSide, screenMinSide,
                            AppSession.getInstance().getCurrentUserId(), mediaPaths, true, false, null);
                    CMTracer.info(TAG, "Taking photo,then save photo isValid = " + isValid);
                    if (isValid) {
                        String picPath = mediaPaths.voicePath;
                        photoPaths.add(picPath);
                        if (photoPaths.size() > 0) {
                            photoGallery.setVisibility(View.VISIBLE);
                        }
                        // refresh
                        photoAdapter.notifyDataSetChanged();
                        photoGallery.requestLayout();
                    } else {
                        CMTracer.info(TAG, "Taking photo failed resultCode = " + resultCode);
                        Toast.makeText(PasswordDetalisActivity.this, R.string.views_choose_other_photo, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case RESULT_GET_SYS_PHOTO:
                if (resultCode != RESULT_OK) {
                    return;
                }

                List<PicPathSysBean> listdata = new ArrayList<>();
                // A multi-select result arrives as ClipData and a single pick as getData; paths
                // that cannot be resolved come back null and are skipped below.
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        listdata.add(PhotoUtil.resolvePicPath(this, uri));
                    }
                } else if (data.getData() != null) {
                    PicPathSysBean picPathSysBean = PhotoUtil.resolvePicPath(this, data.getData());
                    listdata.add(picPathSysBean);
                }

                for (PicPathSysBean picPathSysBean : listdata) {
                    if (picPathSysBean == null) {
                        continue;
                    }
                    String path = picPathSysBean.path;
                    // Each picked image gets a fresh path builder with its source path set as
                    // imagePath before saving.
                    mediaPaths = new MediaPathBuilder();
                    mediaPaths.initAudioPaths();
                    mediaPaths.imagePath = path;

                    boolean isValid = PhotoUtil.saveAlternatePhoto(screenMaxSide, screenMinSide,
                            AppSession.getInstance().getCurrentUserId(), mediaPaths, false, true, picPathSysBean.uri);
                    CMTracer.info(TAG, "choose sysphoto, then save photo isValid = " + isValid);
                    if (isValid) {
                        String picPath = mediaPaths.voicePath;
                        photoPaths.add(picPath);
                        if (photoPaths.size() > 0) {
                            photoGallery.setVisibility(View.VISIBLE);
                            quickIconThree.setVisibility(View.GONE);
                            quickIconFour.setVisibility(View.GONE);
                        }
                        // mediaPaths is replaced for the next picked image, so the thread keeps
                        // its own reference. The thread then encrypts from imagePath to videoPath.
                        final MediaPathBuilder pickedPaths = mediaPaths;
                        new Thread() {

                            @Override
                            public void run() {
                                LocalCrypto encryption = new LocalCrypto();
                                encryption.encryptFileWithIndex(pickedPaths.imagePath, pickedPaths.videoPath,
                                        AppSession.getInstance().getCurrentUserId());
                            }
                        }.start();
                    } else {
                        CMTracer.info(TAG, "choose photo failed resultCode = " + resultCode);
                        Toast.makeText(PasswordDetalisActivity.this, R.string.views_choose_other_photo, Toast.LENGTH_SHORT).show();
                    }
                }

                // refresh
                photoAdapter.notifyDataSetChanged();
                photoGallery.requestLayout();

                break;
            case RESULT_VIEW_PHOTO:
                if (resultCode == RESULT_OK) {
                    String positon = data.getStringExtra("pos");
                    try {
                        // For example, a returned "2" removes the third path; a parse failure
                        // leaves pos at -1 and nothing is removed.
                        pos = Integer.valueOf(positon);
                    } catch (Exception e) {
                    }
                    if (photoPaths.size() > 0 && pos >= 0) {
                        photoPaths.remove(pos);
                    }
                    if (photoPaths.size() > 0) {
                        photoGallery.setVisibility(View.VISIBLE);
                        quickIconThree.setVisibility(View.GONE);
                        quickIconFour.setVisibility(View.GONE);
                    }

                    // refresh
                    photoAdapter.notifyDataSetChanged();
                    photoGallery.requestLayout();
                }
                break;
            case RESULT_MOVE_ITEM:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    // Makes finish skip its own update-time write and result, so the move's data
                    // reaches the caller.
                    finishedByMove = true;
                    finish();
                }
                // no break: continues with the default handling
            default:
                // Handles request codes 1, 2 and 3, and any other code that reaches here; results
                // that are not OK or carry no data are ignored.
                CMTracer.info(TAG, " onActivityResult == data== null : " + (data == null));
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }
                dataChanged = true;
                PasswordItem item = data.getParcelableExtra("item");
                if (item != null) {
                    // The returned item's extraFlags is aligned with its sortIndex, so the label
                    // watcher compares against the key that item was created from.
                    item.extraFlags = item.sortIndex;
                }
                switch (requestCode) {
                    case 1:
                        // The returned password becomes the alias, and the item replaces the one
                        // at the group and index named in the extras, which default to 1 and 0.
                        item.alias = data.getStringExtra("password");
                        groupMap.get(data.getIntExtra("groupId", 1)).set(
                                data.getIntExtra("index", 0), item);
                        break;
                    case 2:
                        if (data.getBooleanExtra("isNewGroup", false)) {
                            ArrayList<PasswordItem> tempGroup =
                                    new ArrayList<PasswordItem>();
                            tempGroup.add(item);
                            groupMap.put(data.getIntExtra("groupId", 1), tempGroup);
                        } else {
                            groupMap.get(data.getIntExtra("groupId", 1)).add(item);
                        }
                        break;
                    case 3:
                        // The friend chooser's result intent is reused and redirected to the chat
                        // screen with the chosen group's details, the share text and the photos.
                        // It runs under RESULT_FORWARD_PASSWORD, which returns to the manager
                        // afterwards.
                        intent = data;
                        intent.setClass(this, ChatListViewActivity.class);
                        intent.putExtra("message_params_password_manager_share_type", "message_params_password_manager_share_type");

                        int groupType = data.getIntExtra("groupType", 0);
                        String groupId = data.getStringExtra("groupId");
                        String groupName = data.getStringExtra("groupName");
                        intent.putExtra("groupType", groupType);
                        intent.putExtra("groupId", groupId);
                        intent.putExtra("groupName", groupName);
                        intent.putExtra("shareContent", buildShareText());

                        intent.putParcelableArrayListExtra("datas", buildAlbumDataList());

                        startActivityForResult(intent, RESULT_FORWARD_PASSWORD);
                        return;
                    default:
                        break;
                }
                // Redraws the rows so added or replaced items appear.
                refreshViews();
                break;
        }
    }

    /**
     * Replaces mediaPaths with a fresh builder and fills it by sendHidden from the album image
     * path, then saves through saveAlternatePhoto. The caller adds mediaPaths.voicePath only when
     * this returns true.
     */
    public final boolean saveAlbumPhoto(AlbumData data) {
        String path = data.imageUrl;

        mediaPaths = new MediaPathBuilder();
        mediaPaths.initAudioPaths();

        PhotoUtil.sendHidden(path, AppSession.getInstance().getCurrentUserId(), mediaPaths);

        boolean isValid = PhotoUtil.saveAlternatePhoto(screenMaxSide, screenMinSide,
                AppSession.getInstance().getCurrentUserId(), mediaPaths, false, false, null);

        return isValid;
    }

    /**
     * Provides one square cell per photo path. On every getView call the stored file is decrypted
     * with LocalCrypto into a bitmap, which is then cropped to the cell size. Edit mode, or a
     * negative itemId, shows the delete icon on each cell.
     */
    public class PhotoAdapter extends BaseAdapter {
        public Context context; // initialized in constructor

        public class ViewHolder {
            public ImageView photoView;
            public ImageView deleteView;
        }

        public PhotoAdapter(Context ctx) {
            super();
            context = ctx;
        }

        @Override
        public int getCount() {
            // A null list, which exists until initFromIntent has run, counts as no photos.
            if (photoPaths == null)
                return 0;
            return photoPaths.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the path; callers index photoPaths directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;
            // The inflated row keeps its ViewHolder as its tag, so a recycled row skips the view
            // lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.picture_item, null);
                holder.photoView = (ImageView) row.findViewById(R.id.photo);
                holder.deleteView = (ImageView) row.findViewById(R.id.imageView1);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // The division is done in float before multiplying: a screenMinSide of 1080 gives 1080
            // / 720 * 200 = 300 pixels, and 720 gives 200.
            int width = (int) ((float) screenMinSide / designWidth * 200);
            android.view.ViewGroup.LayoutParams psLP = new android.widget.Gallery.LayoutParams(width, width);
            row.setLayoutParams(psLP);

            // A position past the last path returns the bare cell in edit mode or for a negative
            // itemId. In view mode, the cell is returned with its photo and delete views hidden.
            if (position >= photoPaths.size()
                    && (editMode || detailsItem.itemId < 0)) {
                return row;
            }

            if (position < photoPaths.size()) {
                String path = (String) photoPaths.get(position);
                LocalCrypto cry = new LocalCrypto();
                // The decrypted bitmap is requested with the arguments 300 and 200 and then
                // cropped to the cell width.
                Bitmap preview = cry.decryptBitmapWithIndex(path, 300, 200, AppSession.getInstance().getCurrentUserId());

                preview = cropToSquare(preview, width);

                holder.photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.photoView.setImageBitmap(preview);

                if (editMode || detailsItem.itemId < 0) {
                    holder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteView.setVisibility(View.GONE);
                }

            } else {
                holder.photoView.setVisibility(View.GONE);
                holder.deleteView.setVisibility(View.GONE);
            }

            return row;
        }

    }

    /**
     * Takes a centred square from the shorter side and scales it up when that side is under sSize;
     * larger images are never scaled down. For example, 400x300 with sSize 300 becomes a 300x300
     * crop from x 50, and 200x150 becomes a 150x150 crop from x 25 doubled to 300x300. A null
     * bitmap returns null.
     */
    public Bitmap cropToSquare(Bitmap bitmap, int sSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int retX = 0;
        int retY = 0;

        if (height > width) {
            retY = (height - width) / 2;
            height = width;

            if (retY < 0) {
                retY = 0;
            }
        }

        if (width > height) {
            retX = (width - height) / 2;
            width = height;
            if (retX < 0) {
                retX = 0;
            }
        }

        Matrix matrix = new Matrix();
        if (width >= sSize) {
            matrix.postScale(1.0f, 1.0f);
        } else {
            float scale = (float) sSize / width;
            matrix.postScale(scale, scale);
        }

        // The filter flag smooths the upscale, and the crop offsets keep the square centred.
        return Bitmap.createBitmap(bitmap, retX, retY, width, height, matrix, true);
    }

}
