/*
 * Shows the temp_main layout with 38 buttons and reports results of picker screens as toasts.
 * onCreate sets the layout, records itself in AppRuntime, reads the current user id and registers
 * itself as the click listener for every button. onActivityResult decodes the returned extras by
 * request code. messageHandler updates progressDialog and collects the ids carried by messages.
 */
package ws.cysano.im.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.config.AppRuntime;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.core2.AppSession;
import app.util.LoadingDialog;
import app.util.StringHelper;

import ws.cysano.im.ui.view.BaseActivity;

public class TempMainUI extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate; it is separate from progressDialog, which the message handler uses.
     */
    public LoadingDialog loadingDialog;

    public Button mainButton01;
    public Button mainButton02;
    public Button mainButton03;
    public Button mainButton04;
    public Button mainButton05;
    public Button mainButton06;
    public Button mainButton07;
    public Button mainButton08;
    public Button mainButton09;
    public Button mainButton10;
    public Button mainButton11;
    public Button mainButton12;
    public Button mainButton13;
    public Button mainButton14;

    public Button mainButton15;
    public Button mainButton16;
    public Button mainButton17;
    public Button mainButton18;
    public Button mainButton19;
    public Button mainButton20;
    public Button mainButton21;
    public Button mainButton22;
    public Button mainButton23;
    public Button mainButton24;
    public Button mainButton25;
    public Button mainButton26;
    public Button mainButton27;
    public Button mainButton28;
    public Button mainButton29;
    public Button mainButton30;
    public Button mainButton31;
    public Button mainButton32;
    public Button mainButton33;
    public Button mainButton34;
    public Button mainButton35;
    public Button mainButton36;
    public Button mainButton37;
    public Button mainButton38;

    public String textSample = "have a look at this pen, all right,+";
    /**
     * Holds the current user id returned by AppSession, not a status value.
     */
    public int userStatus;
    public final int timeoutMs = 500;
    /**
     * The handler calls methods on this dialog for messages 1 and 2, so it must be set before such
     * a message arrives.
     */
    public LoadingDialog progressDialog;

    /**
     * Raw list of Long ids, created on the first message with what set to 2. Ids are appended in
     * arrival order and duplicates are kept.
     */
    public List selectedIds;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, so
     * handleMessage runs on the main thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // What 1 closes the progress dialog, but only if it is showing.
                case 1:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                // What 2 expects a String in obj and a long "id" in the data Bundle; a missing id
                // reads as 0. For example, obj "Sending" with id 42 sets that text and adds 42L to
                // selectedIds. Any other what value is ignored.
                case 2:
                    String progressMessage = (String) message.obj;
                    progressDialog.setMessage(progressMessage);
                    Bundle b = message.getData();
                    long id = b.getLong("id");
                    if (selectedIds == null) {
                        selectedIds = new ArrayList();
                    }
                    selectedIds.add(Long.valueOf(id));
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 share one handler that switches on the "type" extra; a null or
        // empty type returns with no toast.
        if (requestCode == 2 || requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String type = data.getStringExtra("type");
                if (StringHelper.isEmpty(type)) {
                    return;
                }
                // "singleCircle" reads a long circleId and "singleFriend" an int kexinId, each
                // defaulting to 0. "many" shows the ids and names strings as they arrive. An
                // unknown type shows nothing.
                if (type.equals("singleCircle")) {
                    long circleId = data.getLongExtra("circleId", 0);
                    Toast.makeText(TempMainUI.this, "circleId" + circleId, Toast.LENGTH_SHORT)
                            .show();
                } else if (type.equals("singleFriend")) {
                    int kexinId = data.getIntExtra("kexinId", 0);
                    Toast.makeText(TempMainUI.this, "kexinId" + kexinId, Toast.LENGTH_SHORT).show();
                } else if (type.equals("many")) {
                    String ids = data.getStringExtra("ids");
                    String names = data.getStringExtra("names");
                    Toast.makeText(TempMainUI.this, "kexinids:" + ids + "\n names:" + names,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                long contactId = data.getLongExtra("contacts_id", 0);
                boolean isHidden = data.getBooleanExtra("contacts_from", false);
                Toast.makeText(TempMainUI.this,
                        "contactId=" + contactId + "----isHidden=" + isHidden, Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                Toast.makeText(TempMainUI.this, "result=" + result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so these two calls
        // can't swap places.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(ResourceIdsGroupG.temp_main);

        // Publishes this activity through static AppRuntime fields, where other code reading them
        // will see this screen.
        AppRuntime.currentActivity = this;
        AppRuntime.appContext = this;

        loadingDialog = new LoadingDialog(this);

        // Reads the id of the current user from the shared AppSession, creating the session if it
        // does not exist yet.
        userStatus = AppSession.getOrCreateInstance(this).getCurrentUserId();

        // Each lookup casts to Button and then sets the listener at once, so an id that isn't in
        // temp_main makes findViewById return null and the next call throw. The lookup order
        // doesn't follow the button numbers, and no lookup depends on another.
        mainButton01 = (Button) findViewById(ResourceIds2.main_button_01);
        mainButton01.setOnClickListener(this);
        mainButton02 = (Button) findViewById(ResourceIds2.main_button_02);
        mainButton02.setOnClickListener(this);
        mainButton03 = (Button) findViewById(ResourceIds2.main_button_03);
        mainButton03.setOnClickListener(this);
        mainButton04 = (Button) findViewById(ResourceIds2.main_button_04);
        mainButton04.setOnClickListener(this);
        mainButton07 = (Button) findViewById(ResourceIds2.main_button_07);
        mainButton07.setOnClickListener(this);
        mainButton19 = (Button) findViewById(ResourceIds2.main_button_19);
        mainButton19.setOnClickListener(this);
        mainButton05 = (Button) findViewById(ResourceIds2.main_button_05);
        mainButton05.setOnClickListener(this);
        mainButton06 = (Button) findViewById(ResourceIds2.main_button_06);
        mainButton06.setOnClickListener(this);
        mainButton08 = (Button) findViewById(ResourceIds2.main_button_08);
        mainButton08.setOnClickListener(this);
        mainButton09 = (Button) findViewById(ResourceIds2.main_button_09);
        mainButton09.setOnClickListener(this);
        mainButton10 = (Button) findViewById(ResourceIds2.main_button_10);
        mainButton10.setOnClickListener(this);
        mainButton11 = (Button) findViewById(ResourceIds2.main_button_11);
        mainButton11.setOnClickListener(this);

        mainButton13 = (Button) findViewById(ResourceIds2.main_button_13);
        mainButton13.setOnClickListener(this);

        mainButton12 = (Button) findViewById(ResourceIds2.main_button_12);
        mainButton12.setOnClickListener(this);
        mainButton18 = (Button) findViewById(ResourceIds2.main_button_18);
        mainButton18.setOnClickListener(this);

        mainButton25 = (Button) findViewById(ResourceIds2.main_button_25);
        mainButton25.setOnClickListener(this);

        mainButton14 = (Button) findViewById(ResourceIds2.main_button_14);
        mainButton14.setOnClickListener(this);

        mainButton15 = (Button) findViewById(ResourceIds2.main_button_15);
        mainButton15.setOnClickListener(this);

        mainButton16 = (Button) findViewById(ResourceIds2.main_button_16);
        mainButton16.setOnClickListener(this);
        mainButton17 = (Button) findViewById(ResourceIds2.main_button_17);
        mainButton17.setOnClickListener(this);

        mainButton20 = (Button) findViewById(ResourceIds2.main_button_20);
        mainButton20.setOnClickListener(this);

        mainButton21 = (Button) findViewById(ResourceIds2.main_button_21);
        mainButton21.setOnClickListener(this);

        mainButton22 = (Button) findViewById(ResourceIds2.main_button_22);
        mainButton22.setOnClickListener(this);

        mainButton23 = (Button) findViewById(ResourceIds2.main_button_23);
        mainButton23.setOnClickListener(this);

        mainButton24 = (Button) findViewById(ResourceIds2.main_button_24);
        mainButton24.setOnClickListener(this);

        mainButton26 = (Button) findViewById(ResourceIds2.main_button_26);
        mainButton26.setOnClickListener(this);

        mainButton27 = (Button) findViewById(ResourceIds2.main_button_27);
        mainButton27.setOnClickListener(this);

        mainButton34 = (Button) findViewById(ResourceIds2.main_button_34);
        mainButton34.setOnClickListener(this);
        mainButton32 = (Button) findViewById(ResourceIds2.main_button_32);
        mainButton32.setOnClickListener(this);
        mainButton29 = (Button) findViewById(ResourceIds2.main_button_29);
        mainButton29.setOnClickListener(this);
        mainButton30 = (Button) findViewById(ResourceIds2.main_button_30);
        mainButton30.setOnClickListener(this);
        mainButton31 = (Button) findViewById(ResourceIds2.main_button_31);
        mainButton31.setOnClickListener(this);
        mainButton32 = (Button) findViewById(ResourceIds2.main_button_32);
        mainButton32.setOnClickListener(this);

        mainButton28 = (Button) findViewById(ResourceIds2.main_button_28);
        mainButton28.setOnClickListener(this);

        mainButton33 = (Button) findViewById(ResourceIds2.main_button_33);
        mainButton33.setOnClickListener(this);
        mainButton35 = (Button) findViewById(ResourceIds2.main_button_35);
        mainButton35.setOnClickListener(this);

        mainButton36 = (Button) findViewById(ResourceIds2.main_button_36);
        mainButton36.setOnClickListener(this);

        mainButton37 = (Button) findViewById(ResourceIds2.main_button_37);
        mainButton37.setOnClickListener(this);

        mainButton38 = (Button) findViewById(ResourceIds2.main_button_38);
        mainButton38.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }
}
