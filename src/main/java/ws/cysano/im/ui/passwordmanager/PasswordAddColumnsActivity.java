/*
 * Turns the buttons inside columns_layout into a picker for a new password field. Each button's
 * label and tag come from the password_columns array. A click reads the tag's type letter and
 * position, builds a PasswordItem with matching 0/1 flags, and returns it with RESULT_OK. The
 * caller's own extras are returned alongside it.
 */
package ws.cysano.im.ui.passwordmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.resources.ArrayIds;
import resources.LayoutIds;
import resources.StringRes;
import resources.ViewIds;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;
import ws.cysano.im.ui.view.BaseActivity;

public class PasswordAddColumnsActivity extends BaseActivity implements View.OnClickListener {
    public LinearLayout columnsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.password_add_columns);
        findViewById(ViewIds.title_back).setOnClickListener(this);
        setTitleText(getString(StringRes.add_column_title));
        findViews();
        setupColumnButtons();
    }

    @Override
    public void finish() {
        super.finish();
        // No transition animation on close
        overridePendingTransition(0, 0);
    }

    /**
     * Labels each column button from the array entry "text_type"; the tag is "type:index".
     */
    private void setupColumnButtons() {
        // j counts buttons only, so array entries map to buttons in order and non-Button children
        // are skipped. The array needs at least one entry per button.
        final String[] columnTxts = getResources().getStringArray(ArrayIds.password_columns);
        int childCount = columnsLayout.getChildCount();
        int j = 0;
        String[] splited = null;
        Button btn = null;
        for (int i = 0; i < childCount; i++) {
            View childView = columnsLayout.getChildAt(i);
            if (childView instanceof Button) {
                btn = (Button) childView;
                // For example, an entry "Birthday_d" on the third button gives the text "Birthday"
                // and the tag "d:2". Only the first two underscore-separated parts are used.
                splited = columnTxts[j].split("_");
                btn.setText(splited[0]);
                if (splited.length > 1) {
                    btn.setTag(splited[1] + ':' + j);
                } else {
                    // With no type suffix the tag becomes "0:j". "0" matches none of the letters
                    // tested in onClick, so every flag stays 0.
                    btn.setTag("0:" + j);
                }
                j++;
            }
        }
    }

    /**
     * Find related views
     */
    private void findViews() {
        columnsLayout = (LinearLayout) findViewById(ViewIds.columns_layout);
    }

    public final void finishWithItem(String title, int isDate, int isPassword, int isId, int isWebsite, int index) {
        PasswordItem item = new PasswordItem();
        item.title = title;
        item.isDate = isDate;
        item.isPassword = isPassword;
        item.isId = isId;
        item.isWebsite = isWebsite;
        item.sortIndex = index;
        Intent intent = new Intent();
        // Copies the extras of the launching intent, so the caller gets back whatever it sent
        // along with the new item.
        intent.putExtras(getIntent());
        intent.putExtra("item", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.title_back) {
            finish();
        } else {
            Object tag = v.getTag();
            Button btn = (Button) v;
            String title = btn.getText().toString();
            // Each flag is set to 1 only when the tag's type letter matches, ignoring case. d sets
            // isDate, p sets isPassword, h sets isId and w sets isWebsite. A tag has one letter,
            // so at most one flag is 1.
            int d = 0, p = 0, h = 0, w = 0;
            if (tag != null && "d".equalsIgnoreCase(tag.toString().split(":")[0])) {
                d = 1;
            }
            if (tag != null && "p".equalsIgnoreCase(tag.toString().split(":")[0])) {
                p = 1;
            }
            if (tag != null && "h".equalsIgnoreCase(tag.toString().split(":")[0])) {
                h = 1;
            }
            if (tag != null && "w".equalsIgnoreCase(tag.toString().split(":")[0])) {
                w = 1;
            }
            // The sort index is the number after the colon, which is the button's position among
            // the buttons.
            finishWithItem(title, d, p, h, w, Integer.parseInt(tag.toString().split(":")[1]));
        }
    }
}
