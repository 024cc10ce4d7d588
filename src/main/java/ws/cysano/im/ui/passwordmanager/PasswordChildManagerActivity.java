/*
 * Lists the stored passwords under one category, given by the PasswordItem passed as "item". The
 * list is loaded by querying with the current user id, that item's categoryId and its itemId.
 * Tapping an entry opens its detail screen. A long press on a website entry offers to open or copy
 * its alias as a link. The add controls open an editor unless a free account already holds 10
 * passwords. Every child result of RESULT_OK reloads the list, and closing this screen always
 * reports RESULT_OK.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.passwordlist.PasswordListAdapter;
import app.db2.PasswordTableOperation;
import app.guide2.GuideManager;
import app.dialog2.ListPickerDialog;
import app.premium.FeatureGate;
import app.resources.ArrayIds;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringRes;
import resources.ViewIds;
import app.core2.AppSession;
import app.util.ClickGuard;
import util.Tracer;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordChildManagerActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "PasswordChildManagerActivity";
    public PasswordItem currentItem;
    public TextView titleText;
    public LinearLayout contentLayout;
    public LinearLayout emptyLayout;
    public PasswordListAdapter adapter;
    public ListView listView;

    public ListPickerDialog optionDialog;

    /**
     * Number of preset category names. A categoryId from 1 to presetCount is preset, and its name
     * is at index categoryId-1. A larger id is a custom category.
     */
    public int presetCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.password_child_manager);
        findViewById(ViewIds.title_back).setOnClickListener(this);
        findViewById(ViewIds.title_add).setOnClickListener(this);
        findViewById(ViewIds.empty_add).setOnClickListener(this);
        findViewById(ViewIds.add_password).setOnClickListener(this);
        setTitleText(getString(StringRes.password_list_title));
        initViews();
        initData();
        bindListeners();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a tap within 400 ms of the last one, so a double tap does not open two screens.
        if (ClickGuard.isFastClickWithin(400L)) {
            return;
        }
        Intent intent = new Intent(this, PasswordDetalisActivity.class);
        PasswordItem item = adapter.getItem(position);
        Tracer.info(TAG, " onItemClick == item.id:" + item.itemId + " : item.parentId"
                + item.categoryId);

        intent.putExtra("item", item);
        // Shares request code 3 with openEditor. onActivityResult does not check the code.
        startActivityForResult(intent, 3);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PasswordItem item = adapter.getItem(position);

        // Long-press acts only on items whose isWebsite is 1; returning true still consumes the
        // event.
        if (item.isWebsite != 1) {
            return true;
        }

        // Items holding a link offer to open or copy it
        if (item.sortIndex > -1 && item.alias != null) {
            // The dialog is built on the first long press and kept. Later presses call
            // toggleVisibility on it, and the title is reset on every press so the listener reads
            // the current alias.
            if (optionDialog == null) {
                optionDialog = new ListPickerDialog(this, new LinkActionListener());
                optionDialog.setItems(getResources().getStringArray(ArrayIds.link_options));
                optionDialog.show();
            } else {
                optionDialog.toggleVisibility();
            }
            optionDialog.setDialogTitle(item.alias);
        }
        return true;
    }

    private void bindListeners() {
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A custom category shows the item's own title. A preset one shows its array name; for
        // example, categoryId 2 shows entry 1.
        if (currentItem.categoryId > presetCount) {
            adapter.setKeyword(currentItem.title);
        } else {
            adapter.setKeyword(getResources().getStringArray(ArrayIds.password_categories)[currentItem.categoryId - 1]);
        }
        titleText.setText(adapter.getKeyword());
        // Category 1 with no entries closes itself on every resume.
        if ((currentItem.categoryId == 1)
                && adapter.getCount() == 0) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Every close, including the title back button, reports RESULT_OK so the caller can
        // reload.
        setResult(RESULT_OK, new Intent());
        super.finish();
    }

    private void initViews() {
        titleText = (TextView) this.findViewById(ViewIds.title_text);
        listView = (ListView) this.findViewById(ViewIds.password_list);
        emptyLayout = (LinearLayout) this.findViewById(ViewIds.empty_layout);
        contentLayout = (LinearLayout) this.findViewById(ViewIds.list_layout);
        findViewById(ViewIds.title_add).setVisibility(View.VISIBLE);
        findViewById(ViewIds.title_add_icon).setBackgroundResource(ResourceIds.title_add_background);

    }

    private void initData() {
        currentItem = getIntent().getParcelableExtra("item");
        adapter = new PasswordListAdapter(this);
        refreshList();

        listView.setAdapter(adapter);
        // Set after refreshList, which does not use it, but before onResume and openEditor read
        // it.
        presetCount = getResources().getStringArray(ArrayIds.password_categories).length;

        if (currentItem.categoryId == 1) {
            // Only the title add button is hidden for category 1. empty_add and add_password stay
            // active.
            findViewById(ViewIds.title_add).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // After a move, the returned item replaces currentItem so the reload queries its new
            // location.
            if (data != null && data.getBooleanExtra("isMove", false)) {
                currentItem = data.getParcelableExtra("item");
            }
            refreshList();
        }
    }

    public final void refreshList() {
        adapter.setItems(PasswordTableOperation.queryChildPasswords(String.valueOf(AppSession
                .getOrCreateInstance(this).getCurrentUserId()), currentItem.categoryId,
                currentItem.itemId, this));
        // Switches between the list and the empty placeholder; exactly one of the two is visible.
        if (adapter.isEmpty()) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClickWithin(400L)) {
            return;
        }
        int id = v.getId();
        if (id == ViewIds.title_add || id == ViewIds.empty_add || id == ViewIds.add_password) {
            openEditor();
        } else if (id == ViewIds.title_back) {
            finish();
        }
    }

    public final void openEditor() {
        Intent intent = null;
        // Free accounts are capped by the user's total password count, which is queried by user id
        // only. At 10 or more, the premium guide opens instead of an editor.
        if (!FeatureGate.hasPremiumFeatures()) {
            int perferCount = PasswordTableOperation.queryPasswordCount(
                    String.valueOf(AppSession.getOrCreateInstance(this).getCurrentUserId()), this);
            if (perferCount >= 10) {
                GuideManager.startPremiumGuide("B5", this);
                return;
            }
        }
        // A custom category opens the detail screen in edit mode with a blank item. It has itemId
        // -1 and categoryId set to the current itemId. A preset category opens the select screen
        // with both ids instead.
        if (currentItem.categoryId > presetCount) {
            intent = new Intent(this, PasswordDetalisActivity.class);
            PasswordItem item = new PasswordItem();
            item.iconName = "password_icon_qitacustom";
            item.itemId = -1;
            item.iconResId = ArrayIds.custom_item_fields;
            item.categoryId = currentItem.itemId;
            item.title = currentItem.title;
            intent.putExtra("item", item);
            intent.putExtra("isEdit", true);
        } else {
            intent = new Intent(this, PasswordSelectActivity.class);
            intent.putExtra("id", currentItem.itemId);
            intent.putExtra("parentId", currentItem.categoryId);
        }
        startActivityForResult(intent, 3);
    }

    public class LinkActionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                Intent intent = new Intent();
                // Entry 0 opens the alias as a URI with ACTION_VIEW. If no activity can handle it,
                // a toast is shown; other failures are only logged.
                intent.setData(Uri.parse(optionDialog.getDialogTitle()));
                intent.setAction(Intent.ACTION_VIEW);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Tracer.error(TAG, "No Broswer:" + anfe.getMessage());
                    Toast.makeText(PasswordChildManagerActivity.this, StringRes.no_browser_found,
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Tracer.error(TAG, "No Broswer:" + e.getMessage());
                }
            } else if (which == 1) {// copy
                // Entry 1 copies the alias. Any other index does nothing.
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(optionDialog.getDialogTitle());
            }
        }
    }

}
