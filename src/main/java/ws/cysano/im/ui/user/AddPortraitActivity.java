/*
 * Shows a picker of photo actions and returns the chosen action to the calling screen as an
 * activity result. onCreate reads the "from", "selectedPhoto" and "getDrawable" extras to decide
 * whether a delete item is offered. It then builds the result Intent aimed at the caller and shows
 * a dialog wired to one of two listeners. Each listener puts a "result" string into the shared
 * resultIntent, sets RESULT_OK and finishes, so resultIntent must exist before the dialog is
 * shown.
 */
package ws.cysano.im.ui.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.dialog2.ListPickerDialog;

import app.resources.ResourceIds3;

import app.util.FileUtils;

import ws.cysano.im.ui.contacts.AddContactsActivity;
import ws.cysano.im.ui.contacts.ContactsDetailsEditActivity1;
import ws.cysano.im.ui.view.BaseActivity;

public class AddPortraitActivity extends BaseActivity {
    public String callerName;
    public String drawableExtra;
    public Intent resultIntent;
    /**
     * Set true either by the "selectedPhoto" extra or by a "getDrawable" extra equal to
     * "getDrawable"; it picks the four-item list with the delete option.
     */
    public boolean hasExistingPhoto = false;
    public ListPickerDialog optionsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean photoSelected = false;
        String caller = getIntent().getStringExtra("from");
        if ("AddContactsActivity".equals(caller)) {
            // "selectedPhoto" is only honoured when the caller is AddContactsActivity; for other
            // callers it is ignored.
            photoSelected = getIntent().getExtras().getBoolean("selectedPhoto", false);
        }
        readDrawableExtra();
        if (photoSelected) {
            hasExistingPhoto = true;
        }
        getResultIntent();
        if (hasExistingPhoto) {
            PhotoOptionsWithDeleteListener optionsWithDeleteListener = new PhotoOptionsWithDeleteListener();
            optionsDialog = new ListPickerDialog(this, optionsWithDeleteListener);
            // The item order here must match the case indices in PhotoOptionsWithDeleteListener: 0
            // take photo, 1 album, 2 delete, 3 cancel.
            String[] s = {getResources().getString(ResourceIds3.add_portrait_take_photo),
                    getResources().getString(ResourceIds3.add_portrait_from_album),
                    getResources().getString(ResourceIds3.add_pictrue_delete_photo),
                    getResources().getString(ResourceIds3.cancel), };
            optionsDialog.setItems(s);
            optionsDialog.show();
        } else {
            PhotoOptionsListener optionsListener = new PhotoOptionsListener();
            optionsDialog = new ListPickerDialog(this, optionsListener);
            // Without a delete item, cancel sits at index 2 and is handled by the default branch
            // of PhotoOptionsListener.
            String[] s = {getResources().getString(ResourceIds3.add_portrait_take_photo),
                    getResources().getString(ResourceIds3.add_portrait_from_album),
                    getResources().getString(ResourceIds3.cancel), };
            optionsDialog.setItems(s);
            optionsDialog.show();
        }
        // Cancelling the dialog finishes the activity without setting a result, so the caller
        // receives Android's default RESULT_CANCELED.
        optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Maps the "from" extra to the screen class used as the result Intent's component; a missing
     * or unknown value falls back to MyProfileEditActivity.
     */
    private void getResultIntent() {
        callerName = getIntent().getStringExtra("from");
        if ("MyProfileEditActivity".equals(callerName)) {
            resultIntent = new Intent(this, MyProfileEditActivity.class);
        } else if ("AddContactsActivity".equals(callerName)) {
            resultIntent = new Intent(this, AddContactsActivity.class);
        } else if ("ContactsDetailsEditActivity".equals(callerName)) {
            resultIntent = new Intent(this, ContactsDetailsEditActivity1.class);
        } else {
            resultIntent = new Intent(this, MyProfileEditActivity.class);
        }
    }

    private void readDrawableExtra() {
        drawableExtra = getIntent().getStringExtra("getDrawable");
        if ("getDrawable".equals(drawableExtra)) {
            hasExistingPhoto = true;
        }
    }

    public class PhotoOptionsWithDeleteListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // When canTakePhoto returns false no result is set, but the activity still
                    // finishes, so the caller sees a cancelled result.
                    boolean isDeviceSupported = FileUtils.canTakePhoto(AddPortraitActivity.this, true);
                    if (isDeviceSupported) {
                        resultIntent.putExtra("result", "takePhoto");
                        setResult(RESULT_OK, resultIntent);
                    }
                    finish();
                    break;
                case 1:
                    resultIntent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                // Reached only in the four-item list, which is shown only when hasExistingPhoto is
                // true.
                case 2:
                    resultIntent.putExtra("result", "deletePhoto");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                // Covers the cancel item at index 3 and any other index; it finishes without a
                // result.
                default:
                    finish();
                    break;
            }

        }

    }

    public class PhotoOptionsListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    boolean isDeviceSupported = FileUtils.canTakePhoto(AddPortraitActivity.this, true);
                    if (isDeviceSupported) {
                        resultIntent.putExtra("result", "takePhoto");
                        setResult(RESULT_OK, resultIntent);
                    }
                    finish();
                    break;
                case 1:
                    resultIntent.putExtra("result", "choosePhoto");
                    setResult(RESULT_OK, resultIntent);
                    finish();
                    break;
                // Covers the cancel item at index 2 in the three-item list and finishes without a
                // result.
                default:
                    finish();
                    break;
            }
        }

    }
}
