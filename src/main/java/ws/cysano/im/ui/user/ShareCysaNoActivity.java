/*
 * Shows a list dialog offering to share the numeric ID passed in the "kexinID" extra, with no
 * layout of its own. The choices are copying the ID to the clipboard, opening the phone picker,
 * opening the contact picker, or cancelling. Both cancelling the dialog and choosing any item
 * finish the activity.
 */
package ws.cysano.im.ui.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Window;

import app.dialog2.ItemListDialog;
import resources.StringIds;

import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.contacts.SelectPhoneActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 本类用于弹出分享窗口以便用于分享自己的可信ID。
 *
 */
public class ShareCysaNoActivity extends BaseActivity {

    public long kexinId;
    public ItemListDialog optionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initKexinId();
        optionDialog = new ItemListDialog(ShareCysaNoActivity.this, new ShareOptionListener());
        optionDialog.showMessage(getResources().getString(StringIds.shareDialogTitle));
        // Cancelling the dialog with back or by touching outside also closes the activity.
        optionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ShareCysaNoActivity.this.finish();
            }
        });
        optionDialog.setItems(new String[]{getResources().getString(StringIds.copyIdItem),
                getResources().getString(StringIds.shareByPhoneItem),
                getResources().getString(StringIds.shareByContactItem),
                getResources().getString(StringIds.cancel)});
        optionDialog.show();

    }

    private void initKexinId() {
        // -1 marks a missing extra, and the activity is then asked to finish.
        kexinId = getIntent().getLongExtra("kexinID", -1);
        if (-1 == kexinId) {
            finish();
        }
    }

    /**
     * Item positions follow the array order in onCreate: 0 copy, 1 phone picker, 2 contact picker.
     * Position 3, cancel, matches no case and only finishes.
     */
    public class ShareOptionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    copyToClipboard(String.valueOf(kexinId), ShareCysaNoActivity.this);
                    break;
                case 1:
                    Intent phoneIntent = new Intent(ShareCysaNoActivity.this, SelectPhoneActivity.class);
                    startActivity(phoneIntent);
                    break;
                case 2:
                    Intent contactIntent = new Intent(ShareCysaNoActivity.this, SelectContactActivity.class);
                    startActivity(contactIntent);
                    break;
            }
            ShareCysaNoActivity.this.finish();
        }

    }

    /**
     * Uses the text-only android.text.ClipboardManager and copies the ID trimmed of surrounding
     * whitespace.
     */
    public static void copyToClipboard(String kexinId, Context context) {
        ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(kexinId.trim()); // 复制
    }

}
