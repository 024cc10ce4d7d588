/*
 * Offers four country choices and returns the tapped one as an int "selectIndex" from 0 to 3 with
 * RESULT_OK. On open, the incoming "selectIndex" decides which check mark shows. Tapping an item
 * moves the check mark, sets the result and finishes; back finishes without setting a result.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import ws.cysano.im.ui.view.BaseActivity;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

public class PrivateSelectCountryActivity extends BaseActivity implements View.OnClickListener {

    public ImageView mainCountryCheck;
    public ImageView secondCountryCheck;
    public ImageView thirdCountryCheck;
    public ImageView fourthCountryCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityPrivateSelectCountry);
        findViewById(ResourceIds.backButton).setOnClickListener(this);
        findViewById(ResourceIds.fourthCountryItem).setOnClickListener(this);
        findViewById(ResourceIds.mainCountryItem).setOnClickListener(this);
        findViewById(ResourceIds.secondCountryItem).setOnClickListener(this);
        findViewById(ResourceIds.thirdCountryItem).setOnClickListener(this);
        setTitleText(getString(StringIds.selectCountryTitle));
        initCheckIcons();
        showSelectedCheck();
    }

    /**
     * A missing extra reads as 0, the main item. Only 0, 1 and 3 have their own cases, so 2 and
     * any other value, such as 5 or -1, show the third check mark.
     */
    private void showSelectedCheck() {
        Intent intent = getIntent();
        if (intent != null) {
            int index = intent.getIntExtra("selectIndex", 0);
            switch (index) {
                case 0:
                    mainCountryCheck.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    secondCountryCheck.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    fourthCountryCheck.setVisibility(View.VISIBLE);
                    break;
                default:
                    thirdCountryCheck.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Must run before showSelectedCheck and before any click, since both use these four views.
     */
    private void initCheckIcons() {
        mainCountryCheck = (ImageView) findViewById(ResourceIds.mainCountryCheck);
        secondCountryCheck = (ImageView) findViewById(ResourceIds.secondCountryCheck);
        thirdCountryCheck = (ImageView) findViewById(ResourceIds.thirdCountryCheck);
        fourthCountryCheck = (ImageView) findViewById(ResourceIds.fourthCountryCheck);
    }

    @Override
    public void onClick(View v) {
        // The result intent is built up front but used only by the four item branches. Back leaves
        // the result unset, so the caller receives RESULT_CANCELED.
        Intent intent = new Intent();
        if (v.getId() == ResourceIds.backButton) {
            finish();
        } else if (v.getId() == ResourceIds.mainCountryItem) {
            // Each branch shows its own check mark, hides the other three and returns its index:
            // main 0, second 1, third 2, fourth 3. This is the same numbering showSelectedCheck
            // reads on open.
            mainCountryCheck.setVisibility(View.VISIBLE);
            secondCountryCheck.setVisibility(View.GONE);
            thirdCountryCheck.setVisibility(View.GONE);
            fourthCountryCheck.setVisibility(View.GONE);

            intent.putExtra("selectIndex", 0);
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == ResourceIds.secondCountryItem) {
            mainCountryCheck.setVisibility(View.GONE);
            secondCountryCheck.setVisibility(View.VISIBLE);
            thirdCountryCheck.setVisibility(View.GONE);
            fourthCountryCheck.setVisibility(View.GONE);

            intent.putExtra("selectIndex", 1);
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == ResourceIds.thirdCountryItem) {
            mainCountryCheck.setVisibility(View.GONE);
            secondCountryCheck.setVisibility(View.GONE);
            thirdCountryCheck.setVisibility(View.VISIBLE);
            fourthCountryCheck.setVisibility(View.GONE);

            intent.putExtra("selectIndex", 2);
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == ResourceIds.fourthCountryItem) {
            mainCountryCheck.setVisibility(View.GONE);
            secondCountryCheck.setVisibility(View.GONE);
            thirdCountryCheck.setVisibility(View.GONE);
            fourthCountryCheck.setVisibility(View.VISIBLE);

            intent.putExtra("selectIndex", 3);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
