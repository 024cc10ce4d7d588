/*
 * Shows the current user's password entries as a list of inflated rows and offers an edit mode for
 * adding, renaming and deleting custom entries; tapping a row opens a child screen, or in move
 * mode picks a new parent. renderItems rebuilds every row from the items list, and itemStates
 * holds per-row edit state keyed by list position. Positions below defaultNames.length are
 * built-in rows whose names and icons come from resource arrays chosen by updateListType. onCreate
 * runs initViews, then initData, then registers the PIN receiver, and the bottom-bar next button
 * flips editMode, which changes how each row is bound. Storage goes through PasswordTableOperation
 * keyed by the current user id.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.core2.AppSession;
import app.db2.PasswordTableOperation;
import app.dialog2.MessageDialog;
import app.zaltator.ZaltaTorHelper;
import ws.cysano.im.R;
import app.util.ClickGuard;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordManagerActivity extends BaseActivity implements OnClickListener {
    // 条目状态
    private static final int REGULAR = 1;
    /**
     * ADDING marks a new row that has not been saved yet; bindItem gives it a cancel-labelled
     * action button and the delete-ready icon.
     */
    private static final int ADDING = 2;
    /**
     * DELETING is set when a row's left icon is tapped; the action button then reads delete and
     * leads to confirmDeletion.
     */
    private static final int DELETING = 3;

    /**
     * Request code for the child screen; onActivityResult reloads the list for any request code
     * other than 255.
     */
    private static final int CHILD_REQUEST_CODE = 3;

    /**
     * Only the next-button branch of onClick flips this; bindItem reads it for every row, so
     * renderItems must run after it changes.
     */
    public boolean editMode; // 编辑/非编辑状态
    /**
     * Stops addItem from appending a second unsaved row; cleared when a save returns a positive id
     * or when edit mode is left.
     */
    public boolean addPending; // 请求添加一级列表条目没有处理完成
    /**
     * Bound to the bottom_tab_back_button view; its text and background switch with edit mode, and
     * initData hides it in move mode.
     */
    public TextView editText;
    public TextView placeholderView; // 中间空白文本Text
    public ScrollView scrollView;
    public LinearLayout itemContainer; // 列表主体容器
    /**
     * Indices into this list double as itemStates keys and as the position argument of bindItem,
     * confirmDeletion and deleteItem.
     */
    public ArrayList<PasswordItem> items;
    public LoadingDialog progressDialog;
    /**
     * While set, type 1 rows are skipped in renderItems and tapping a row reparents childId
     * instead of opening the child screen; onActivityResult clears it.
     */
    public boolean fromMove;//是否是从一级密码移动密码条目进来
    /**
     * -1 when the intent lacks the extra; only used by updateChildPasswordParentId in move mode.
     */
    public int childId; // id of childpassword item
    /**
     * renderItems overwrites this for each row it binds, so afterwards it refers to the last bound
     * row.
     */
    public PasswordItemHolder holder;
    /**
     * Taken from the first item's type; when items is empty it keeps its previous value, 0 at
     * first, which selects the second icon and name set.
     */
    public int listType; // 一级密码列表的类型
    /**
     * Its length is the boundary between built-in and custom rows used by setDefaultNames,
     * deleteItem, hasInvalidName, removeUnusedNewItems and collectNewItems.
     */
    public String[] defaultNames; // 存储默认条目名字
    /**
     * Indexed by row position; positions past its end reuse the last icon.
     */
    public int[] defaultIcons; // logo图标
    /**
     * Icon set for list type 1, seven entries: one extra leading icon followed by the same six
     * icons as typeTwoIcons.
     */
    public int[] typeOneIcons = {R.drawable.icon_kumi, R.drawable.icon_baidu, R.drawable.icon_weixin,
                    R.drawable.icon_google, R.drawable.icon_line, R.drawable.icon_facebook, R.drawable.icon_qita};
    /**
     * Icon set for any list type other than 1; its last entry is the fallback for custom rows.
     */
    public int[] typeTwoIcons = {R.drawable.icon_baidu, R.drawable.icon_weixin, R.drawable.icon_google,
                    R.drawable.icon_line, R.drawable.icon_facebook, R.drawable.icon_qita};
    // records all changeable items. key 是position， values store the item state.
    public HashMap<Integer, Integer> itemStates = new LinkedHashMap<Integer, Integer>();

    /**
     * Binds the bottom bar and list views, builds a non-cancelable loading dialog, runs the
     * ZaltaTor verification unless this is move mode, then starts the background detail refresh.
     * fromMove must already be read from the intent, which onCreate does before calling this.
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.password_manager_sv);
        placeholderView = (TextView) findViewById(R.id.password_manager_tv_layout);
        findViewById(R.id.bottom_tab_next_button).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_tab_next_button).setOnClickListener(this);
        findViewById(R.id.bottom_tab_add_button).setOnClickListener(this);
        editText = (TextView) findViewById(R.id.bottom_tab_back_button);
        editText.setText(R.string.eula_btn);
        itemContainer = (LinearLayout) findViewById(R.id.password_manager_ll);
        progressDialog = new LoadingDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);

        if (!fromMove) {
            ZaltaTorHelper.verifyZaltaTor(this, 255, 16);
        }

        // Must come after progressDialog is created, since refreshInBackground may show it.
        refreshInBackground();
    }

    /**
     * Re-reads the list from storage, so unsaved rows are gone, then rebuilds default names and
     * itemStates before redrawing.
     */
    private void reloadItems() {
        items = PasswordTableOperation.queryPasswordItems(String.valueOf(
                AppSession.getOrCreateInstance(PasswordManagerActivity.this).getCurrentUserId()), PasswordManagerActivity.this);
        updateListType();
        renderItems();
    }

    /**
     * Gives the placeholder the edit-width by layout-height size and centers it; onClick calls
     * this when leaving edit mode.
     */
    private void centerEditView() {
        int paddingtopbottom = this.getResources().getDimensionPixelSize(R.dimen.password_manager_tv_layout_height);
        int padding = this.getResources().getDimensionPixelSize(R.dimen.password_manager_tv_layout_edit_width);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(padding, paddingtopbottom);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        placeholderView.setLayoutParams(params);
    }

    /**
     * Makes the placeholder a centered square of the layout height; onClick calls this when
     * entering edit mode.
     */
    public final void resetCenterView() {
        int paddingtopbottom = this.getResources().getDimensionPixelSize(R.dimen.password_manager_tv_layout_height);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(paddingtopbottom, paddingtopbottom);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        placeholderView.setLayoutParams(params);
    }

    /**
     * Holds one row's views and binds a PasswordItem to them; its listeners capture the item and
     * its list position, so they stay valid only until the next renderItems.
     */
    public class PasswordItemHolder {
        public ImageView typeIcon;
        public LinearLayout summaryLayout, editLayout, rowLayout;
        public TextView titleText, subtitleText;
        public EditText nameEdit;
        public Button actionButton;
        public ImageView actionIcon;

        public PasswordItemHolder(View row) {
            actionIcon = (ImageView) row.findViewById(R.id.cell_left_action_ibtn);
            typeIcon = (ImageView) row.findViewById(R.id.password_manager_item_icon_iv);
            titleText = (TextView) row.findViewById(R.id.password_manager_item_title_tv);
            subtitleText = (TextView) row.findViewById(R.id.password_manager_item_subtitle_tv);
            nameEdit = (EditText) row.findViewById(R.id.cell_name_edit);
            actionButton = (Button) row.findViewById(R.id.cell_action_btn);

            summaryLayout = (LinearLayout) row.findViewById(R.id.password_manager_summary_ll);
            editLayout = (LinearLayout) row.findViewById(R.id.cell_edit_layout);
            rowLayout = (LinearLayout) row.findViewById(R.id.password_manager_item_next_ll);
        }

        /**
         * Sets row visibility from editMode and the row's itemStates entry, picks icon and title
         * by position, and wires the icon, action button and name field. In edit mode the chevron
         * layout is hidden for every row.
         */
        public final void bindItem(Resources res, final PasswordItem item, final int position) {
            if (editMode) {
                actionButton.setText(R.string.cancel_btn);
                rowLayout.setVisibility(View.GONE);
                // Only custom rows have entries, from setDefaultNames and addItem, so built-in
                // rows take the else branch and keep their summary view.
                if (itemStates.containsKey(position)) {
                    editLayout.setVisibility(View.VISIBLE);
                    titleText.setVisibility(View.GONE);
                    summaryLayout.setVisibility(View.GONE);
                    actionIcon.setVisibility(View.VISIBLE);
                    int state = itemStates.get(position);
                    switch (state) {
                        case REGULAR:
                            actionIcon.setBackgroundResource(R.drawable.cell_delete);
                            // A saved custom row shows no action button until its icon is tapped.
                            actionButton.setVisibility(View.GONE);
                            break;
                        case ADDING:
                            // Clicking this cancel-labelled button takes the save path in the
                            // listener below, since only the delete label leads to deletion.
                            actionButton.setText(R.string.cancel_btn);
                            actionButton.setVisibility(View.VISIBLE);
                            actionIcon.setBackgroundResource(R.drawable.cell_delete_ready);
                            break;
                        case DELETING:
                            actionButton.setText(R.string.delete_btn);
                            actionButton.setVisibility(View.VISIBLE);
                            actionIcon.setBackgroundResource(R.drawable.cell_delete);
                            break;
                        default:
                            break;
                    }

                } else {
                    actionIcon.setVisibility(View.INVISIBLE);
                    editLayout.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    summaryLayout.setVisibility(View.VISIBLE);
                }
            } else {
                actionButton.setText(R.string.delete_btn);
                actionButton.setVisibility(View.GONE);
                actionIcon.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                summaryLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                rowLayout.setVisibility(View.VISIBLE);
            }

            // Example with typeTwoIcons (6 entries): position 3 uses index 3, position 8 falls
            // back to index 5.
            if (position < defaultIcons.length) {
                typeIcon.setBackgroundResource(defaultIcons[position]);
            } else {
                typeIcon.setBackgroundResource(defaultIcons[defaultIcons.length - 1]);
            }
            // Rows inside the default range show the resource name, not item.title. Only custom
            // rows show the stored name.
            if (position < defaultNames.length) {
                titleText.setText(defaultNames[position]);
            } else {
                titleText.setText(item.title);
            }

            // item.reserved fills the format argument of the subtitle string.
            subtitleText.setText(res.getString(R.string.password_manager_remind_times_tv, item.reserved));

            // show the delete button
            actionIcon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Acts only while no action button is showing: the row switches to DELETING
                    // and the title is loaded into the editor with the cursor at its end.
                    if (actionButton.getVisibility() == View.GONE) {
                        actionButton.setText(R.string.delete_btn);
                        actionButton.setVisibility(View.VISIBLE);
                        itemStates.put(position, DELETING);
                        nameEdit.setText(item.title);
                        nameEdit.requestFocus();
                        nameEdit.setSelection(nameEdit.length());
                        nameEdit.setCursorVisible(true);
                    }
                }
            });

            // delete/save
            actionButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v2) {
                    // The branch depends on the button's current label, so the labels set in
                    // bindItem and by the icon listener decide between delete and save.
                    if (PasswordManagerActivity.this.getString(R.string.delete_btn).equals(
                            actionButton.getText().toString())) {
                        // delete
                        confirmDeletion(item, position);

                    } else {
                        // save name
                        if (nameEdit.getText().toString().trim().length() == 0) {
                            // A blank or whitespace-only name is only cleared from the field; the
                            // row stays unsaved and addPending stays set.
                            nameEdit.setText(null);
                            return;
                        }

                        item.title = nameEdit.getText().toString().trim();
                        // A positive return is taken as success and becomes the item's id, which
                        // removeUnusedNewItems and collectNewItems later check.
                        int id = PasswordTableOperation.insertPasswordItem(item, String.valueOf(AppSession
                                .getOrCreateInstance(PasswordManagerActivity.this).getCurrentUserId()),
                                PasswordManagerActivity.this);
                        // On a zero or negative id nothing changes, so the row keeps its button
                        // and can be saved again.
                        if (id > 0) {
                            addPending = false;
                            PhoneUtils.hideKeyboard(PasswordManagerActivity.this, v2);
                            item.itemId = id;
                            itemStates.put(position, REGULAR);
                            actionButton.setVisibility(View.GONE);
                            actionIcon.setBackgroundResource(R.drawable.cell_delete);
                        }
                    }
                }
            });
            // The watcher is added after setText, so the initial fill does not fire it. Later
            // edits overwrite item.title with the trimmed text before any save.
            final NameWatcher watcher = new NameWatcher(item);
            nameEdit.setText(item.title);
            nameEdit.addTextChangedListener(watcher);
            // The last row, where addItem appends, gets focus after a 50 ms delay each time edit
            // mode renders, whether or not that row is a new one.
            if (editMode && position == items.size() - 1) {
                nameEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nameEdit.setFocusable(true);
                        nameEdit.requestFocus();
                        nameEdit.setFocusableInTouchMode(true);
                    }
                }, 50);

            }
        }

        /**
         * When item.reserved is 0 the item is deleted at once. Otherwise a dialog asks first:
         * deletion runs only from its confirm listener, and the keep button gets no listener of
         * its own.
         */
        public final void confirmDeletion(final PasswordItem item, final int position) {
            if (item.reserved == 0) {
                deleteItem(item, position);
                return;

            }
            MessageDialog mMessageDialog = new MessageDialog(PasswordManagerActivity.this);
            mMessageDialog.setTitle(R.string.password_manager_delete_dialog_title_tv);
            mMessageDialog.showMessage(R.string.password_manager_delete_dialog_content_tv);
            mMessageDialog.setConfirmButton(R.string.cancel_btn, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(item, position);
                }
            });
            mMessageDialog.setCancelButton(R.string.password_manager_keep_it_btn, null);
            mMessageDialog.show();
        }

        /**
         * Deletes from storage first and changes the in-memory list only on success; on failure
         * nothing changes and a toast is shown.
         */
        public final void deleteItem(PasswordItem item, int position) {
            if (PasswordTableOperation.deletePasswordItem(item, String.valueOf(AppSession
                    .getOrCreateInstance(PasswordManagerActivity.this).getCurrentUserId()), PasswordManagerActivity.this)) {
                items.remove(position);

                // When only built-in rows remain, a full reload resets itemStates; otherwise the
                // state at position is dropped and later keys move down before redrawing. Example:
                // with 6 defaults and 8 items, deleting position 6 leaves 7 items, removes key 6
                // and renumbers key 7 to 6.
                if (items.size() == defaultNames.length) {
                    reloadItems();
                } else {
                    itemStates.remove(position);
                    removeItemAt(position);
                    renderItems();
                }
            } else {
                Toast.makeText(PasswordManagerActivity.this, R.string.password_manager_delete_fail_toast, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    private void handleBack() {
        // In edit mode back does not finish the activity. It is routed to onClick with the next
        // button instead.
        if (editMode) {
            onClick(findViewById(R.id.bottom_tab_next_button));
            return;
        }
        finish();

    }

    /**
     * Keeps the bound item's title equal to the trimmed field text after every edit, so
     * hasInvalidName and collectNewItems see the latest name without reading the views.
     */
    public class NameWatcher implements TextWatcher {
        public PasswordItem item;

        public NameWatcher(PasswordItem anItem) {
            super();
            this.item = anItem;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            item.title = s.toString().trim();

        }

    }

    /**
     * Seeds the default entries for the current user and then loads the list; reloadItems skips
     * the seeding step. In move mode the edit button is also hidden.
     */
    private void initData() {

        PasswordTableOperation.initDefaultPasswordItems(String.valueOf(
                AppSession.getOrCreateInstance(PasswordManagerActivity.this).getCurrentUserId()), PasswordManagerActivity.this);
        items = PasswordTableOperation.queryPasswordItems(String.valueOf(AppSession.getOrCreateInstance(
                PasswordManagerActivity.this).getCurrentUserId()), PasswordManagerActivity.this);

        if (fromMove) {
            // right edit button
            editText.setVisibility(View.INVISIBLE);
        }

        updateListType();
        renderItems();
    }

    // registerReceiver
    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

        // Closes this screen when a PIN broadcast reports a wrong entry; a missing input_correct
        // extra counts as wrong, and other actions are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                boolean isCorrect = intent.getBooleanExtra("input_correct", false);
                if (!isCorrect) {
                    finish();
                }
            }
        }
    };

    /**
     * Registered once in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private void registerPinReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        PhoneUtils.registerNotExportedReceiver(PasswordManagerActivity.this, pinReceiver, intentFilter);
    }

    /**
     * The move extras are read before initViews and initData because both branch on fromMove.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addBackCallback(this::handleBack);
        setContentView(R.layout.password_manager_layout);
        setTitleText(getString(R.string.password_manager_title_tv));
        Intent intent = getIntent();
        fromMove = intent.getBooleanExtra("isFromPasswordMove", false);
        childId = intent.getIntExtra("childId", -1);

        initViews();
        initData();

        registerPinReceiver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(pinReceiver);
    }

    /**
     * Picks icons and names from the first item's type, then rebuilds itemStates through
     * setDefaultNames; items must already be loaded.
     */
    public void updateListType() {
        if (items.size() > 0) {
            listType = items.get(0).type;
        }

        String[] names;
        if (listType == 1) {
            setDefaultIcons(typeOneIcons);
            names = getResources().getStringArray(R.array.password_manager_first_level_items);
        } else {
            setDefaultIcons(typeTwoIcons);
            names = getResources().getStringArray(R.array.third_layer_recommend_array);
        }
        // set default items names and state
        setDefaultNames(names);
    }

    /**
     * Clears all row states and marks each position past the default names as REGULAR. Example: 6
     * names and 8 items give keys 6 and 7; with no more items than names, no keys are set.
     */
    public void setDefaultNames(String[] itemNames) {
        itemStates.clear();
        defaultNames = itemNames;
        for (int i = itemNames.length; i < items.size(); i++) {
            itemStates.put(i, REGULAR);
        }
    }

    public void setDefaultIcons(int[] itemIcons) {
        defaultIcons = itemIcons;
    }

    /**
     * Ignores null items and taps within 400 ms of the previous one. In move mode, tapping a row
     * whose type is not 1 makes it the parent of childId and returns it to the caller, while a
     * type 1 row does nothing. Outside move mode the tap opens the child screen, or in edit mode
     * only focuses the row's visible name field.
     */
    public final void onItemClicked(View row, PasswordItem item) {
        if (item == null || ClickGuard.isFastClickWithin(400L)) {
            return;
        }

        if (fromMove) {
            if (item.type != 1) {
                PasswordTableOperation.updateChildPasswordParentId(childId, PasswordManagerActivity.this, item.itemId);

                Intent intent = new Intent();
                intent.putExtra("isMove", true);
                intent.putExtra("item", item);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }

        } else {
            if (!editMode) {
                // start child activity
                Intent intent = new Intent(this, PasswordChildManagerActivity.class);
                intent.putExtra("item", item);
                startActivityForResult(intent, CHILD_REQUEST_CODE);
                return;
            } else {
                final EditText nameEdit = (EditText) row.findViewById(R.id.cell_name_edit);

                if ((nameEdit.getVisibility() == View.VISIBLE) &&
                                ((View) nameEdit.getParent()).getVisibility() == View.VISIBLE) {
                    nameEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nameEdit.setFocusable(true);
                            nameEdit.requestFocus();
                            nameEdit.setFocusableInTouchMode(true);
                        }
                    }, 50);

                    PhoneUtils.toggleKeyboard(this);
                }
                return;
            }
        }
    }

    /**
     * Clears tags on the old rows and drops them, then inflates one row per item. Each row is
     * bound with its index in items, so holder positions and itemStates keys stay aligned even
     * when type 1 rows are skipped.
     */
    private void renderItems() {
        for (int i = 0, len = itemContainer.getChildCount(); i < len; i++) {
            itemContainer.getChildAt(i).setTag(null);
        }
        itemContainer.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for (int j = 0, size = items.size(); j < size; j++) {
            PasswordItem item = items.get(j);
            // here should not display the kumi item when fromMove is true
            if (fromMove && item.type == 1) {
                continue;
            }

            View row = inflater.inflate(R.layout.password_manager_item_layout, null);
            holder = new PasswordItemHolder(row);
            // The clickable area carries the item as its tag, and onClick passes that tag to
            // onItemClicked.
            row.findViewById(R.id.password_manager_item_ll).setOnClickListener(this);
            row.findViewById(R.id.password_manager_item_ll).setTag(item);
            holder.bindItem(getResources(), item, j);
            itemContainer.addView(row);

        }
    }

    /**
     * An intent carrying FLAG_ACTIVITY_CLEAR_TOP closes this screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            finish();
        }
    }

    /**
     * Any return clears move mode, so later taps open the child screen; the result code and data
     * are not read, and the list reloads unless the request code is 255.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        fromMove = false;

        if (requestCode != 255) {
            reloadItems();
        }
    }

    /**
     * Appends one blank item marked ADDING at the index it will take, then redraws so bindItem
     * focuses the new last row, and scrolls to the bottom in a posted runnable. Example: with 7
     * items the new state key is 7 and the list grows to 8.
     */
    public void addItem(View v) {
        if (addPending) {
            return;
        }
        addPending = true;

        PasswordItem newItem = new PasswordItem();
        newItem.iconName = "icon_qita";// default icon
        itemStates.put(items.size(), ADDING);
        items.add(newItem);
        renderItems();
        scrollView.post(new Runnable() { // 移动到底部
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        PhoneUtils.hideKeyboard(PasswordManagerActivity.this, v);

    }

    // 删除 position 对应的状态，其后的状态下标前移一位
    public final void removeItemAt(int posToRemove) {
        // Example: keys 6, 7 and 9 with posToRemove 7 become 6 and 8, and the key equal to
        // posToRemove is dropped; the rebuilt map keeps the old iteration order.
        LinkedHashMap<Integer, Integer> tmp = new LinkedHashMap<Integer, Integer>();

        Set<Map.Entry<Integer, Integer>> entrySet = itemStates.entrySet();
        for (Map.Entry<Integer, Integer> entry : entrySet) {
            int pos = entry.getKey();
            if (pos < posToRemove) {
                tmp.put(pos, entry.getValue());
            } else if (pos > posToRemove) {
                tmp.put(pos - 1, entry.getValue());
            }
        }

        itemStates.clear();
        itemStates.putAll(tmp);
        tmp.clear();
    }

    /**
     * Handles the bottom bar and row clicks. The add button appends a row in edit mode and closes
     * the screen otherwise. Leaving edit mode checks names, drops unsaved rows and writes the
     * saved custom rows before the mode flips.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_tab_add_button:

                if (editMode) {
                    // it is edit mode
                    addItem(v);
                } else {
                    PhoneUtils.hideKeyboard(this, v);
                    finish();
                }
                break;
            case R.id.bottom_tab_next_button:
                if (editMode) {
                    // leave the edit mode
                    PhoneUtils.hideKeyboard(PasswordManagerActivity.this, v);
                    // A saved custom row with an empty title cancels the exit, so the screen stays
                    // in edit mode.
                    if (hasInvalidName()) {
                        return;
                    }

                    /* removed the invalid new editted item */
                    removeUnusedNewItems();
                    // Runs after removeUnusedNewItems, so the rows without ids have already been
                    // removed.
                    ArrayList<PasswordItem> newItems = collectNewItems();

                    PasswordTableOperation.updatePasswordItems(newItems, String.valueOf(AppSession
                                                    .getOrCreateInstance(PasswordManagerActivity.this)
                                                    .getCurrentUserId()),
                            PasswordManagerActivity.this);

                    centerEditView();
                    placeholderView.setBackgroundResource(R.drawable.bg_password_manager_tv_layout);
                    editText.setText(R.string.eula_btn);
                    editText.setBackgroundDrawable(null);

                    addPending = false;
                } else {
                    resetCenterView();
                    placeholderView.setBackgroundResource(R.drawable.bg_password_manager_tv_layout_1);
                    editText.setBackgroundResource(R.drawable.bg_finish_text);
                    editText.setText(null);
                }
                // Both branches reach this flip and redraw, so every row is rebound in the new
                // mode.
                editMode = !editMode;
                renderItems();
                break;

            case R.id.password_manager_item_ll:
                onItemClicked(v, (PasswordItem) v.getTag());
                break;
        }
    }

    /**
     * Walks custom rows from the end, so removing index i leaves the lower indices still to be
     * visited in place; rows without an id lose their item and state, saved ones are reset to
     * REGULAR.
     */
    public final void removeUnusedNewItems() {
        // delete unsaved new items
        for (int i = items.size() - 1; i >= defaultNames.length; i--) {
            if (items.get(i).itemId == 0) {
                items.remove(i);
                itemStates.remove(i);
            } else {
                itemStates.put(i, REGULAR);
            }
        }
    }

    // collect saved items, starting from the last default one
    public ArrayList<PasswordItem> collectNewItems() {
        ArrayList<PasswordItem> newItems = new ArrayList<PasswordItem>();

        // Only items with a positive itemId are kept, so the default row at defaultNames.length -
        // 1 is included only when it has one.
        for (int i = defaultNames.length - 1, size = items.size(); i < size; i++) {
            PasswordItem newItem = items.get(i);
            if (newItem.itemId > 0) {
                newItems.add(newItem);
            }
        }
        return newItems;
    }

    /**
     * Returns true at the first custom row that has a positive itemId and a title
     * StringHelper.isEmpty accepts as empty; rows without an id are not checked.
     */
    public final boolean hasInvalidName() {
        PasswordItem item;
        for (int position = defaultNames.length; position < items.size(); position++) {
            item = items.get(position);
            if (item.itemId > 0 && StringHelper.isEmpty(item.title)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns at once unless queryHasNotEncryptDetails reports work to do. Otherwise it shows the
     * loading dialog, runs updateAllDetails on a new thread, and dismisses the dialog afterwards
     * unless the activity is finishing.
     */
    public final void refreshInBackground() {
        // if no need to update, just return.
        if (!PasswordTableOperation.queryHasNotEncryptDetails(this)) {
            return;
        }

        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                PasswordTableOperation.updateAllDetails(PasswordManagerActivity.this);
                if (!isFinishing()) {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

}
