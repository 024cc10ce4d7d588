/*
 * Lets the user edit the alias stored for one friend. onCreate builds the views first and then
 * fills the input from the "kexinID" and "name" extras, because loadIntentData writes into
 * nameInput. On save, a changed and trimmed name is written to the friend's reserveName, the
 * sortKey is rebuilt, the record is persisted, and RESULT_OK is set before the screen closes.
 */
package ws.cysano.im.ui.friends;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.core2.AppSession;

import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.TextUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class FriendChangeName extends BaseActivity implements View.OnClickListener {

    public EditText nameInput;
    public String originalName;
    public long friendId;

    /**
     * A missing "kexinID" extra gives -1. A missing "name" extra becomes "", so the equals call in
     * onClick never runs on null.
     */
    private void loadIntentData() {
        friendId = getIntent().getLongExtra("kexinID", -1L);
        originalName = getIntent().getStringExtra("name");
        nameInput.setText(originalName);
        if (!StringHelper.isEmpty(originalName)) {
            nameInput.setSelection(originalName.length());
        } else {
            originalName = "";
        }
    }

    private void initViews() {
        nameInput = (EditText) this.findViewById(ViewIds.nameInputId);
        Button saveBtn = (Button) this.findViewById(ViewIds.saveButtonId);
        saveBtn.setOnClickListener(this);
        this.findViewById(ViewIds.backButtonId).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClick())
            return;

        int id = v.getId();
        if (id == ViewIds.backButtonId) {
            this.finish();
        } else if (id == ViewIds.saveButtonId) {
            String newName = nameInput.getText().toString().trim();
            // Comparison happens after trimming, so original "Bob" and input " Bob " count as
            // unchanged: nothing is written and no result is set.
            if (!originalName.equals(newName)) {
                Friend friend = AppSession.getInstance().getOwnedFriends().getByKid(friendId);
                // If no friend matches the id, the method returns without finishing, so the screen
                // stays open.
                if (friend == null)
                    return;

                friend.reserveName = newName;
                // The sort key is taken from getName() only after the new alias is assigned, so it
                // reflects the updated record.
                friend.sortKey = TextUtil.decodeText(friend.getName());
                friend.updateDb(this);
                setResult(RESULT_OK);
            }
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutIds.friendChangeName);
        setTitleText(getString(StringIds.changeNameTitle));
        initViews();
        loadIntentData();
    }
}
