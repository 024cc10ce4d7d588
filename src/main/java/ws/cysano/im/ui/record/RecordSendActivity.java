/*
 * Lets the user pick one of their saved voice records to send back to the calling screen, with
 * optional preview playback. Records come from RecordScanner in descending name order, and each
 * row's play and send buttons report to itemClickListener with the record as the view tag. A
 * preview first decrypts the record to its wavPath on a worker thread when no copy exists there.
 * Handler message 5 then starts a PcmPlayerThread, and message 1 is handled as the end of
 * playback. playingIcon, selectedRecord, isPlaying and player together track the single previewed
 * row; sending stops any preview and finishes with the record's path and manifest path.
 */
package ws.cysano.im.ui.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import adapter.RecordSendAdapter;
import app.config.AppPaths;
import app.core2.AppSession;
import crypto.SyveViaCrypto;
import app.zaltator.ZaltaTorHelper;
import app.record.RecordScanner;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.voice.PcmPlayerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordSendActivity extends BaseActivity implements View.OnClickListener {

    public ListView listView;
    public RecordSendAdapter adapter;
    /**
     * Set by startPlayback and cleared by stopPlayback or a failed start.
     */
    public boolean isPlaying = false;
    public ArrayList records;
    public RecordScanner recordScanner;
    public PcmPlayerThread player;
    /**
     * Play button of the previewed row, switched between the play and pause icons.
     */
    public ImageView playingIcon = null;
    /**
     * Record being previewed; a tap on a row carrying an equal record stops the preview instead of
     * starting another.
     */
    public RecordData selectedRecord = null;

    public LoadingDialog loadingDialog;
    public boolean isBusy = false;

    /**
     * Closes the screen on an ACTION_PIN broadcast whose input_correct extra is false or absent.
     */
    public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
                boolean correct = intent.getBooleanExtra("input_correct",
                        false);
                if (!correct) {
                    finish();
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so both cases run there and may touch views.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // playback finished
            case 1: {
                // player is null once playback was already stopped, so a late end message does
                // nothing.
                if (player != null) {
                    // we had playback, but finish now.
                    stopPlayback();
                    playingIcon = null;
                    selectedRecord = null;
                }

                break;
            }

            // record file is ready to play
            case 5: {
                // Closes the loading dialog that sendRecord showed before playback begins.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                startPlayback();
                break;
            }
            }
        }
    };

    /**
     * init views.
     */
    private void initViews() {
        listView = (ListView) findViewById(ResourceIds2.record_send_list);
        loadingDialog = new LoadingDialog(this);
        ZaltaTorHelper.verifyZaltaTor(this, 255, 32);
    }

    private void initRepository() {
        recordScanner = new RecordScanner();
        // Records are loaded only here, in onCreate; onResume does not reload them.
        loadRecords();
    }
    
    private void registerPinReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN");
        PhoneUtils.registerNotExportedReceiver(this,
                pinReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_record_send);
        findViewById(ResourceIds2.title_back).setOnClickListener(this);
        setTitleText(getString(ResourceIds3.record_send_title));

        initViews();
        initRepository();
        registerPinReceiver();
    }

    @Override
    public void onDestroy() {
        // Stops any preview before the temp folder under recordPath is removed.
        if (isPlaying) {
            stopPlayback();
        }
        
        FileUtils.deleteDirectory(AppPaths.recordPath + 
                AppSession.getInstance().getCurrentUserId() + "/temp");
        unregisterReceiver(pinReceiver);
        
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void loadRecords() {
        // Replaces records with a fresh list on each call, so an existing adapter is handed it
        // through updateData.
        records = recordScanner.listRecords();

        // Ascending case-insensitive sort then reverse: "b", "A", "c" end up as "c", "b", "A".
        Collections.sort(records, new RecordSendNameComparator());
        Collections.reverse(records);

        if (null == adapter) {
            adapter = new RecordSendAdapter(this, records, itemClickListener);
        } else {
            adapter.updateData(records);
        }

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // An empty list is still shown, along with a toast.
        if (records.size() == 0) {
            Toast.makeText(this, ResourceIds3.record_list_empty, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClickWithin(1000)) {
            return;
        }

        int viewId = v.getId();
        if (viewId == ResourceIds2.title_back) {
            finish();
        }
    }

    /**
     * playingIcon and selectedRecord must already be set; the item click listener sets both before
     * calling sendRecord. A failure in prepare or start is logged and the row is reset to idle.
     */
    private void startPlayback() {
        try {
            isPlaying = true;
            playingIcon.setBackgroundResource(ResourceIds.record_pause);

            player = new PcmPlayerThread();
            player.prepare(selectedRecord.wavPath, handler);
            player.start();

            CMTracer.info("RecordSendActivity", "startPlayRec()");
        } catch (Exception e) {
            CMTracer.error("RecordSendActivity",
                    "wav play prepare() failed");
            isPlaying = false;
            player = null;
            if (playingIcon != null) {
                playingIcon.setBackgroundResource(ResourceIds.record_play);
            }
            playingIcon = null;
            selectedRecord = null;
        }
    }

    /**
     * playingIcon must be set, so callers run this only while a row is selected; the player thread
     * is told to stop and the reference dropped.
     */
    private void stopPlayback() {
        isPlaying = false;
        playingIcon.setBackgroundResource(ResourceIds.record_play);

        if (null != player) {
            player.stopPlayback();
            player = null;
        }

        CMTracer.info("RecordSendActivity", "stopPlayRec()");
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (ClickGuard.isFastClickWithin(1000)) {
                return;
            }
            
            int viewId = v.getId();
            if (viewId == ResourceIds2.record_send_item_play) {
                RecordData rec = (RecordData) v.getTag();
                // RecordData.equals decides whether the tapped row is the previewed one; a match
                // stops the preview and clears the selection.
                if (rec.equals(selectedRecord)) {
                    stopPlayback();
                    playingIcon = null;
                    selectedRecord = null;
                } else {
                    // Only one row previews at a time, so a running preview is stopped before the
                    // new row is selected.
                    if (isPlaying) {
                        stopPlayback();
                    }
                    playingIcon = (ImageView) v;
                    selectedRecord = rec;
                    sendRecord();
                }
            } else if (viewId == ResourceIds2.record_send_item_send) {
                RecordData rec = (RecordData) v.getTag();
                // Any preview is stopped and its selection cleared before the result is returned.
                if (isPlaying) {
                    stopPlayback();
                    playingIcon = null;
                    selectedRecord = null;
                }
                
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("path", rec.filePath);
                // The manifest path is filePath with its last four characters replaced, so
                // "/d/r1.abc" becomes "/d/r1.manifest".
                String path = rec.filePath.substring(0, rec.filePath.length() - 4)
                        + ".manifest";
                bundle.putString("manifestPath", path);
                intent.putExtras(bundle);
                // The caller receives "path" and "manifestPath" in the RESULT_OK intent.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Orders records by fileName ignoring case; fileName must not be null.
     */
    public class RecordSendNameComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByTitle((RecordData) lhs, (RecordData) rhs);
        }

        public int compareByTitle(RecordData lhs, RecordData rhs) {
            return lhs.fileName.compareToIgnoreCase(rhs.fileName);
        }
        
    }
    
    /**
     * The worker thread reads selectedRecord, so the item click listener sets it before calling
     * this.
     */
    public final void sendRecord() {
        // decrypt the file if needed, then play it
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Decryption runs off the main thread while the non-cancelable loading dialog stays up.
        new Thread() {
            @Override
            public void run() {

                File file = new File(selectedRecord.wavPath);
                // An existing decrypted copy is reused. Otherwise the record's Base64 key is
                // decoded and the file is decrypted to wavPath.
                if (!file.exists()) {
                    byte[] key = Base64.decode(selectedRecord.aesKey,
                            Base64.NO_WRAP);
                    SyveViaCrypto crypto = new SyveViaCrypto(key);
                    crypto.decryptFile(selectedRecord.filePath,
                            selectedRecord.wavPath);
                }
                
                // The handler runs on the main thread, so message 5 hands control back there for
                // startPlayback.
                Message message = handler.obtainMessage();
                message.what = 5;
                handler.sendMessage(message);
            }
        }.start();
    }
}
