/*
 * Checks the saved-record quota, then shows a text-input dialog that proposes a name for a chat
 * attachment. On confirm, it saves the message's content to a .dat file in the manifest directory.
 * The quota check runs first and returns early, so no dialog is built when the gate applies.
 */
package app.chat4;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.premium.FeatureGate;
import app.record.RecordScanner;
import app.record2.RecordFileSaver;
import app.record2.RecordManifestScanner;
import app.resources.ResourceIds3;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatFileRenameDialog {

    public static void showRenameDialog(final ChatGroupMessage msg, final String recordName, final Activity activity) {
        ArrayList allRecords = new ArrayList<>();
        allRecords.addAll(new RecordScanner().listRecords());
        // Counts the existing records, plus one if a manifest directory is present. For example,
        // four records with a manifest directory give 5, which reaches the limit below.
        int pathCount = allRecords.size();
        boolean hasManifestDirectory = new RecordManifestScanner().hasManifests();
        if (hasManifestDirectory) {
            pathCount++;
        }
        // Five or more without premium features opens the premium guide instead of the dialog.
        if (pathCount >= 5
                && !FeatureGate.hasPremiumFeatures()) {
            GuideManager.startPremiumGuide("B5", activity);
            return;
        }

        final MessageDialog dialog = new MessageDialog(activity);
        final EditText input = dialog.showTextInput();
        dialog.setTitle(ResourceIds3.saveRecordTitle);
        dialog.showMessage(ResourceIds3.saveRecordMessage);
        // The prefix depends on whether this user sent the message (isSelf == 1) or received it.
        // The default name is the prefix, a colon and a space, then recordName.
        if (1 == msg.isSelf) {
            input.setText(activity.getString(ResourceIds3.myRecordPrefix) + ": " + recordName);
        } else {
            input.setText(activity.getString(ResourceIds3.friendRecordPrefix) + ": " + recordName);
        }
        // Places the cursor after the prefilled name so typing appends to it.
        input.setSelection(input.getText().toString().length());
        dialog.setConfirmButton(ResourceIds3.okButton,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String dName = input.getText().toString();
                        RecordManifestScanner manifestScanner = new RecordManifestScanner();
                        manifestScanner.ensureDirs();
                        String dPath = manifestScanner.getDirectory();
                        // The path is the directory string joined directly to the typed name plus
                        // ".dat", so the directory value must end with a separator. ensureDirs
                        // runs first so the directory exists before saving.
                        String recordPath = dPath + dName + ".dat";
                        RecordFileSaver fileSaver = new RecordFileSaver(activity, recordPath);
                        boolean isSaved = fileSaver.saveRecord(activity, msg.message, dName, msg.fileTimeDuration, msg.id);
                        // Only a successful save shows the toast; a failed save gives no feedback.
                        if (isSaved) {
                            Toast.makeText(activity, ResourceIds3.savedToast, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        dialog.setCancelButton(ResourceIds3.cancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
