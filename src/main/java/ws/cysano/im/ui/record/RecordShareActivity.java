/*
 * Shows a share-target picker for a recorded item passed in through the launching intent, then
 * sends the user either to a friend chooser or to a contact selector. Picking a friend comes back
 * through onActivityResult with request code 9. There the returned intent is redirected to the
 * chat screen and filled with the record's path plus either a duration or a derived manifest path,
 * depending on isMsgRecord. The contact route uses request code 8 and simply closes this screen
 * when it returns. Cancelling the dialog, choosing its cancel item or pressing no on the
 * no-friends prompt all finish the activity.
 */
package ws.cysano.im.ui.record;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.dialog2.ListPickerDialog;
import app.dialog2.MessageDialog;

import app.util.PackageUtil;

import app.core2.AppSession;
import resources.StringRes;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.contacts.SelectContactActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordShareActivity extends BaseActivity {
    /**
     * Read from the "data" extra and used only by the later click and result handlers, so it has
     * to be set before the user can act on the dialog.
     */
    public RecordData recordData;
    /**
     * Selects which extras go to the chat: true sends a duration, false sends a manifest path
     * derived from the file path.
     */
    public boolean isMsgRecord;
    public ListPickerDialog shareDialog;
    public final String logTag = "RecordShareActivity";

    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        recordData = (RecordData) bundle.getSerializable("data");
        isMsgRecord = bundle.getBoolean("isMsgRecord");
    }

    private void showShareDialog() {
        String optionCMFriends = getString(StringRes.shareToFriends);
        String optionSelectContacts = getString(StringRes.shareToContacts);
        String cancel = getString(StringRes.cancel);

        shareDialog = new ListPickerDialog(this, new ShareChoiceListener());
        // Dismissing the picker by back or by touching outside closes the whole screen, since the
        // screen has no other content.
        shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Vault mode drops the friends option, so the item positions shift: [contacts, cancel]
        // here versus [friends, contacts, cancel] below, and ShareChoiceListener mirrors this
        // mapping.
        if (PackageUtil.isVaultApp(RecordShareActivity.this)) {
            shareDialog.setItems(new String[]{optionSelectContacts, cancel});
        } else {
            shareDialog.setItems(new String[]{optionCMFriends, optionSelectContacts, cancel});
        }
        shareDialog.show();
    }

    private void chooseFriend() {
        // With no friends the chooser is not opened; the prompt's no button finishes this
        // activity.
        if (AppSession.getInstance().getOwnedFriends().size() > 0) {
            Intent intent = new Intent(this, MsgChooseFriendActivity.class);
            intent.putExtra("from", "SyveViaShareActivity");
            // Request code 9 is matched in onActivityResult, which builds the chat intent from the
            // chosen group.
            this.startActivityForResult(intent, 9);
        } else {
            MessageDialog alertDialog = new MessageDialog(this);
            alertDialog.setTitle(StringRes.noFriendsTitle);
            alertDialog.showMessage(StringRes.noFriendsMessage);
            alertDialog.setExtraButton(StringRes.no,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            alertDialog.show();
        }
    }

    private void selectContact() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The record object itself is passed on under "data", and request code 8 is handled in
        // onActivityResult.
        bundle.putSerializable("data", recordData);
        bundle.putString("enterType", "7");
        intent.putExtras(bundle);
        intent.setClass(this, SelectContactActivity.class);
        this.startActivityForResult(intent, 8);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        showShareDialog();
        // The dialog is shown before readExtras runs; this holds up because recordData is read
        // only later, from the dialog's click handlers and from onActivityResult.
        readExtras();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataa) {
        switch (requestCode) {
            case 9: {
                // A null result, or a result code other than RESULT_OK, finishes without opening
                // the chat.
                if (dataa != null) {
                    if (resultCode == RESULT_OK) {
                        // Reuses the returned intent and its extras, retargeting it at the chat
                        // screen.
                        dataa.setClass(this, ChatListViewActivity.class);
                        // Writing the group extras back keeps them unchanged, except that a
                        // missing groupType is now stored explicitly as 0.
                        int typeENU = dataa.getIntExtra("groupType", 0);
                        String groupId = dataa.getStringExtra("groupId");
                        String groupName = dataa.getStringExtra("groupName");

                        dataa.putExtra("groupType", typeENU);
                        dataa.putExtra("groupId", groupId);
                        dataa.putExtra("groupName", groupName);

                        Bundle bundle = new Bundle();

                        if (isMsgRecord) {
                            bundle.putString("path", recordData.filePath);
                            bundle.putLong("fileTimeDuration", recordData.fileTimeDuration);
                            bundle.putString("message_params_talk_share_type", "message_params_talk_share_type");
                        } else {
                            bundle.putString("path", recordData.filePath);
                            // Replaces the last four characters with ".manifest": "/rec/note.wav"
                            // (length 13) keeps its first 9 characters "/rec/note" and becomes
                            // "/rec/note.manifest". A path shorter than four characters throws
                            // StringIndexOutOfBoundsException.
                            bundle.putString("manifestPath", recordData.filePath.substring(0, recordData.filePath.length() - 4) + ".manifest");
                            bundle.putString("message_params_document_share_type", "message_params_document_share_type");
                        }

                        dataa.putExtras(bundle);
                        pendingFlag = true;
                        startActivity(dataa);
                        // Reports RESULT_OK to whoever started this screen before it finishes
                        // below.
                        setResult(RESULT_OK);
                    }
                    finish();
                } else {
                    finish();
                }
            }
            break;
            case 8: {
                // intent selcet contacts result.
                finish();
            }
            break;
            default:
                break;
        }
    }

    // Listen on click in share alert dialog.
    public class ShareChoiceListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the position in the items array set in showShareDialog, so the meaning of 0
            // and 1 depends on vault mode.
            switch (which) {
                case 0: {
                    // contacts in vault mode, CM friends otherwise
                    if (PackageUtil.isVaultApp(RecordShareActivity.this)) {
                        selectContact();
                    } else {
                        chooseFriend();
                    }
                }
                break;
                case 1: {
                    // contacts outside vault mode; cancel in vault mode
                    if (!PackageUtil.isVaultApp(RecordShareActivity.this)) {
                        selectContact();
                    }
                    // In both modes this item ends with finish(), which also covers the cancel
                    // item in vault mode.
                    finish();
                }
                break;
                case 2: {
                    // cancel
                    finish();
                }
                break;
                default:
                    break;
            }
        }
    }
}
