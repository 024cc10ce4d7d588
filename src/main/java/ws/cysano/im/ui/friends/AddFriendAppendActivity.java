/*
 * Shows an editable note prefilled with nick_editor_hint2 followed by the nickname passed as
 * mynick, and a submit button labelled key_1276. Submitting shows a toast and returns RESULT_OK;
 * back closes with the default canceled result.
 */
package ws.cysano.im.ui.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ws.cysano.im.R;

import ws.cysano.im.ui.view.BaseActivity;

/**
 * 添加好友请求当太阳花用户输入备注信息
 */
public class AddFriendAppendActivity extends BaseActivity implements OnClickListener{
    public EditText nickEditText;
    public String nickName;
    public long userId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_append_layout);
        setTitleText(getString(R.string.add_friend));
        nickEditText = (EditText) findViewById(R.id.add_friend_append_nick);
        // Defaults to 0 when the caller passes no userId extra.
        userId = getIntent().getLongExtra("userId", 0);
        nickName = getIntent().getStringExtra("mynick");
        InputMethodManager tip = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // A missing mynick extra leaves nickName null, and string concatenation then appends the
        // four letters null to the hint.
        String nick = getResources().getString(R.string.nick_editor_hint2)+nickName;
        nickEditText.setText(nick);
        EditText inputView = nickEditText;
        // Puts the cursor after the prefilled text so typing continues from there.
        inputView.setSelection(inputView.getText().length());

        findViewById(R.id.button_submit).setVisibility(View.VISIBLE);
        TextView submitText = (TextView) findViewById(R.id.text_submit);
        submitText.setText(R.string.key_1276);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_submit:
                Toast.makeText(this, getResources().getString(R.string.register_invite_friend), Toast.LENGTH_LONG).show();
                // An empty intent is enough to mark success for the caller's onActivityResult.
                setResult(RESULT_OK,new Intent());
                finish();
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

}
