/*
 * Asks how to save a contact card: hidden, visible, or not at all. Each save button returns
 * RESULT_OK with a "result" extra of "saveHiddenContact" or "saveVisibleContact" and finishes.
 * Cancel finishes without setting a result, so the caller gets RESULT_CANCELED and saves nothing.
 */
package ws.cysano.im.ui.chat.vcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.BaseActivity;

public class VcardSavePopupActivity extends BaseActivity implements OnClickListener {

    public Button hiddenSaveButton;
    public Button visibleSaveButton;
    public Button cancelButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.vcardSavePopup);

        bindButtons();
    }

    /**
     * All three buttons share this activity as their click listener, and onClick tells them apart
     * by view id.
     */
    private void bindButtons() {
        hiddenSaveButton = (Button) findViewById(ResourceIds2.saveHiddenButton);
        hiddenSaveButton.setOnClickListener(this);
        visibleSaveButton = (Button) findViewById(ResourceIds2.saveVisibleButton);
        visibleSaveButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(ResourceIds2.saveCancelButton);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        if (id == ResourceIds2.saveHiddenButton) {
            // The result intent only carries the extra back to the caller; the class it names is
            // never started.
            intent = new Intent(VcardSavePopupActivity.this, VcardContactShowActivity.class);
            intent.putExtra("result", "saveHiddenContact");
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == ResourceIds2.saveVisibleButton) {
            intent = new Intent(VcardSavePopupActivity.this, VcardContactShowActivity.class);
            intent.putExtra("result", "saveVisibleContact");
            setResult(RESULT_OK, intent);
            finish();
        } else if (id == ResourceIds2.saveCancelButton) {
            finish();
        }
    }
}
