/*
 * Records voice notes, stores them encrypted, and lists them in descending creation-time order,
 * with an optional first entry that leads to cloud records. A single RecordHander, which holds the
 * activity through a SoftReference, receives the background results: timer ticks while recording,
 * a save signal, the end of saving, and the end of decrypting a tapped record. Saving runs on a
 * worker thread: the temporary WAV is encrypted into a .dat file with a new AES key, which is
 * stored with the record, and then the list is rebuilt. Tapping a record decrypts it to its WAV
 * path if needed and opens the detail screen with the record and the list of names. A PIN
 * broadcast closes the screen when the PIN was wrong.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.Analytics;
import app.config.AppPaths;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.zaltator.ZaltaTorHelper;
import app.dialog2.MessageDialog;
import app.guide2.GuideManager;
import app.permission.PermissionManager;
import app.premium.FeatureGate;
import syvevia.DocUtils;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.ResourceLayouts;
import resources.StringRes;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneUtils;
import app.voice.VoiceRecorder;

import call.alert.CallPlusManager;

import crypto.CryptoUtil;
import crypto.SyveViaCrypto;

import adapter.RecordAdapter;

import app.record.RecordFileExporter;
import app.record.RecordScanner;

import app.record2.RecordManifestScanner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordListActivity extends BaseActivity implements OnClickListener, OnItemClickListener {
    public RecordAdapter adapter;
    public ImageView recordStartAndStop;
    /**
     * True between a successful startRecording and stopRecording; the start/stop button and the
     * back button branch on it.
     */
    public boolean recording = false;
    public VoiceRecorder vRecord;
    public RelativeLayout timeArea;
    public TextView recordTime;
    public ListView recordList;
    public Timer timer;
    public Date startTime;// record start time
    /**
     * Elapsed recording seconds, updated on each tick; a stop press under 2 is refused, and
     * saveRecord stores this value as the duration.
     */
    public long recTime;
    public ArrayList<RecordData> records;
    /**
     * Record names without their extensions, rebuilt on every refresh and passed to the detail
     * screen for its duplicate-name check.
     */
    public ArrayList<String> nameList = new ArrayList<String>();
    public LoadingDialog progressDialog;
    /**
     * Set true in onDestroy, so a save message that arrives while the screen is closing does not
     * start a save.
     */
    public boolean isClickRecord = false;
    public RecordScanner recordScanner;
    public RecordManifestScanner recordManifestScanner;
    public BroadcastReceiver receiver = new PinReceiver();

    /**
     * Created on the main thread and also given to VoiceRecorder in initRecorder.
     */
    public Handler handler = new RecordHander(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.record_list);
        findViewById(ResourceIds2.common_back_btn).setOnClickListener(this);
        setTitleText(this.getString(StringRes.record_title));

        bindView();
        initRecorder();

        registerPinReceiver();
    }

    @Override
    public void onDestroy() {
        // Cleanup cancels the tick timer, hides the dialog, blocks late saves, stops any running
        // recording, unregisters the PIN receiver, and deletes the user's temp folder together
        // with any unsaved WAV.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        isClickRecord = true;
        if (recording) {
            vRecord.stopRecording();
            // active was set true when recording started; it is cleared here because no save will
            // run to clear it.
            AppSession.getInstance().active = false;
        }
        // The receiver is registered once in onCreate, so this single unregister matches it.
        unregisterReceiver(receiver);

        String path = AppPaths.recordRoot + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp";
        FileUtils.deleteDirectory(path);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume so that renames and deletes made in the detail screen
        // show up.
        refreshRecordList();
    }

    private void registerPinReceiver() {
        PhoneUtils.registerNotExportedReceiver(this, receiver,
                new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
    }

    private class PinReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a result with input_correct true keeps the screen open; a missing extra counts
            // as false.
            if ("ws.cysano.im.model.constant.ACTION_PIN".equals(intent.getAction())) {
                if (!intent.getBooleanExtra("input_correct", false)) {

                    RecordListActivity.this.finish();
                }
            }
        }

    }

    private void bindView() {
        // start and stop button
        recordStartAndStop = (ImageView) findViewById(ResourceIds2.record_start_stop_btn);
        recordStartAndStop.setOnClickListener(this);

        timeArea = (RelativeLayout) findViewById(ResourceIds2.record_time_area);
        recordTime = (TextView) findViewById(ResourceIds2.record_time);

        recordList = (ListView) findViewById(ResourceIds2.record_list);
        recordList.setOnItemClickListener(this);

        progressDialog = new LoadingDialog(this);

        ZaltaTorHelper.verifyZaltaTor(this, 255, 32);
    }

    /**
     * start Voice recording
     */
    private void startRecording() {
        // 1000 is the only result treated as a start; any other code is logged and nothing else
        // changes.
        int recResult = vRecord.startRecording();
        if (recResult == 1000) {
            recording = true;
            recordStartAndStop.setBackgroundResource(ResourceIds.record_stop_bg);
            timeArea.setVisibility(View.VISIBLE);
            startTime = new Date();
            timer = new Timer("recordTimer");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendTimeMessage();
                }
            };
            // Ticks start at once and repeat every second; sendTimeMessage runs on the timer
            // thread.
            timer.schedule(timerTask, 0, 1000);
            // avoid lock
            AppSession.getInstance().active = true;
        } else {
            CMTracer.error("RecordListActivity", "start record failed, result=" + recResult);
        }
    }

    /**
     * stop record
     */
    private void stopRecording() {
        recording = false;
        recordStartAndStop.setBackgroundResource(ResourceIds.record_start_bg);
        // Saving is not done here: the dialog stays up, and cannot be cancelled, until handler
        // message 2 dismisses it after the save thread ends.
        vRecord.stopRecording();
        timeArea.setVisibility(View.GONE);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void sendTimeMessage() {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        Date endTime = new Date();
        // second
        recTime = (endTime.getTime() - startTime.getTime()) / 1000;
        // For example, 125,900 ms elapsed gives 125 seconds by integer division; the handler adds
        // "/60:00" to the formatted value.
        String str = CallPlusManager.formatDuration(recTime);
        Bundle bundle = new Bundle();
        bundle.putString("time", str);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.isFastClickWithin(1000L)) { // for spam click
            return;
        }

        final int resid = v.getId();
        if (resid == ResourceIds2.common_back_btn) {
            // While recording, Yes stops the recording and sets isExitAfterStop, so handler
            // message 2 finishes the screen after the save. The cancel button closes the screen at
            // once, which leaves onDestroy to stop the recorder without saving.
            if (recording) {
                final MessageDialog messageDialog = new MessageDialog(this);
                messageDialog.setTitle(StringRes.private_contact_title);
                messageDialog.showMessage(StringRes.record_exit_when_recording);
                messageDialog.setCancelable(false);
                messageDialog.setConfirmButton(
                        StringRes.dialog_btn_yes,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                isExitAfterStop = true;
                                stopRecording();
                            }
                        });
                messageDialog.setCancelButton(
                        StringRes.attach_delete_label_cancel,
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RecordListActivity.this.finish();
                            }
                        });
                messageDialog.show();
            } else
                this.finish();
        } else if (resid == ResourceIds2.record_start_stop_btn) {
            checkRecordPermission();
        }
    }

    private void checkRecordPermission() {
        // Returns true only if the microphone permission is already held. When the user grants it
        // later, onGranted calls this method again to carry on with the click; a denial does
        // nothing.
        boolean hasPermission = requestPermissions(
                "RecordListActivityClickVoiceBtn",
                "microphone",
                true,
                new String[]{"android.permission.RECORD_AUDIO"},
                new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted(PermissionManager.PermissionResult result) {
                        checkRecordPermission();
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult result, boolean shouldShowRationale) {

                    }
                });
        if (hasPermission) {
            if (!recording) {
                // free users may keep only a limited number of records
                if (records.size() >= 5) {
                    // records includes the cloud entry when present, so four local records plus a
                    // cloud entry already make five and send a user without premium features to
                    // the premium guide instead of recording.
                    if (!FeatureGate.hasPremiumFeatures()) {
                        GuideManager.startPremiumGuide(
                                "B5",
                                this);
                        return;
                    }
                }
                startRecording();
            } else {
                // Stop presses less than two seconds into a recording are ignored, so every saved
                // recording is at least two seconds long.
                if (recTime >= 2) {
                    stopRecording();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, final int position, long id) {
        // Uses the no-argument fast-click check, not the one-second window used in onClick.
        if (ClickGuard.isFastClick()) { // for spam click
            return;
        }

        final int resid = parent.getId();
        if (resid == ResourceIds2.record_list) {
            CMTracer.info("RecordListActivity", "start onItemClick, position =" + position);
            RecordData rd = (RecordData) parent.getItemAtPosition(position);
            // The cloud entry is recognised by its createTime, which addCloudRecordEntry sets to
            // queryTimeKey; tapping it opens the cloud list instead of a detail screen.
            if (rd.createTime.equals(RecordManifestScanner.queryTimeKey)) {
                Intent intent = new Intent();
                intent.setClass(RecordListActivity.this, RecordMsgListActivity.class);
                startActivity(intent);
            } else {
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Thread() {
                    @Override
                    public void run() {
                        // Decryption runs off the main thread while the dialog is shown; the
                        // record is read from records, the list the adapter was given.
                        RecordData data = records.get(position);
                        File wav = new File(data.wavPath);
                        // The WAV is decrypted from filePath with the record's Base64 key only
                        // when no WAV copy exists yet; message 3 then opens the detail screen for
                        // this position.
                        if (!wav.exists()) {
                            byte[] keyBytes = Base64.decode(data.aesKey, Base64.NO_WRAP);
                            new SyveViaCrypto(keyBytes).decryptFile(data.filePath, data.wavPath);
                        }
                        Message msg = handler.obtainMessage();
                        // decrypt OK
                        msg.what = 3;
                        msg.arg1 = position;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the per-user folder, recordRoot plus the user id, and its temp subfolder. For
     * example, user 42 gets recordRoot + "42" and recordRoot + "42/temp".
     */
    public final void ensureRecordDirs() {
        String userBase = AppPaths.recordRoot + String.valueOf(
                AppSession.getInstance().getCurrentUserId());
        File baseDir = new File(userBase);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        File tempDir = new File(userBase + "/temp");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
    }

    private void initRecorder() {
        ensureRecordDirs();
        // The recorder is obtained with this activity's handler, so its messages arrive in
        // RecordHander.
        vRecord = VoiceRecorder.getInstance(
                handler, false);
        recordScanner = new RecordScanner();
        recordManifestScanner = new RecordManifestScanner();
        recordManifestScanner.ensureDirs();
    }

    /**
     * Save a record audio, encrypt it to db folder
     */
    public final void saveRecord() {
        CryptoUtil crypto = new CryptoUtil();
        // the key is kept with the record so the file can be decrypted later
        byte[] keyBytes = crypto.getAESKeysBytes();
        SyveViaCrypto syveViaCrypto = new SyveViaCrypto(keyBytes);
        String basePath = vRecord.getWavPath();
        // For example, the temp WAV "/r/42/temp/a.wav" gives the target "/r/42/a.dat"; replace
        // changes every "temp/" and ".wav" in the path.
        String target = basePath.replace("temp/", "");
        target = target.replace(".wav", ".dat");
        int ret = syveViaCrypto.encryptFile(vRecord.getWavPath(), target);
        // A negative result from encryptFile counts as failure: only a log entry is written, and
        // the temp WAV stays until onDestroy clears the temp folder.
        if (ret >= 0) {
            RecordData data = new RecordData();
            data.filePath = target;
            data.aesKey = Base64.encodeToString(keyBytes, Base64.NO_WRAP);
            data.userId = AppSession.getInstance().getCurrentUserId();
            data.duration = CallPlusManager.formatDuration(recTime);
            data.createTime = DateUtil.nowDateTime();
            // A counter in preferences numbers new records: a stored 4 becomes 5, and the name is
            // the label followed by "5.wav". The counter is only ever increased here, so deleting
            // records does not reuse numbers.
            int index = AppPreferences.getInt2("audioNumber", this);
            index = index + 1;
            AppPreferences.putInt2("audioNumber", index, this);
            data.fileName = this.getString(StringRes.record_new_label) + index + ".wav";
            // wavPath points at the temp WAV, which is deleted after export; onItemClick decrypts
            // into this path again when the record is opened.
            data.wavPath = vRecord.getWavPath();

            RecordFileExporter recordExporter = new RecordFileExporter(
                    RecordListActivity.this, target);
            try {
                recordExporter.exportRecord(data);
                new File(vRecord.getWavPath()).delete();// delete temp wav
                Analytics.trackEvent("Vault", "audio_create_su");
            } catch (IOException e) {
                // If export fails, both the encrypted file and the temp WAV are removed, so no
                // .dat is left without its export.
                e.printStackTrace();
                CMTracer.error("RecordListActivity", "export record failed :" + target);
                new File(target).delete();
                new File(vRecord.getWavPath()).delete();
            }
        } else {
            CMTracer.error("RecordListActivity", "save record failed :" + target);
        }
    }

    /**
     * refresh the record list
     */
    public final void refreshRecordList() {
        // The same list object is kept and refilled, so the adapter, which holds it, sees the new
        // contents.
        if (records == null) {
            records = new ArrayList<RecordData>();
        } else {
            records.clear();
        }
        records.addAll(recordScanner.listRecords());
        // Sorting ascending by createTime, ignoring case, and then reversing gives descending
        // createTime string order before the cloud entry is put first.
        Collections.sort(records, new RecordNameComparator());
        Collections.reverse(records);
        addCloudRecordEntry();
        if (adapter == null) {
            adapter = new RecordAdapter(this, records);
        } else {
            adapter.setData(records);
        }

        // The names include the cloud entry's title when that entry is present.
        nameList.clear();
        for (RecordData rd : records) {
            nameList.add(DocUtils.stripExtension(rd.fileName));
        }
        recordList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts an entry for the cloud records at the top of the list.
     */
    public final void addCloudRecordEntry() {
        // The entry carries queryTimeKey in its duration, createTime and filePath, which
        // onItemClick uses to tell it apart from real records.
        if (recordManifestScanner.hasManifests()) {
            RecordData cR = new RecordData();
            cR.fileName = this.getString(StringRes.msgCloudTitle);
            cR.userId = AppSession.getInstance().getCurrentUserId();
            cR.duration = RecordManifestScanner.queryTimeKey;
            cR.createTime = RecordManifestScanner.queryTimeKey;
            cR.filePath = RecordManifestScanner.queryTimeKey;
            records.add(0, cR);
        }
    }

    public class RecordNameComparator implements Comparator<RecordData> {
        @Override
        public int compare(RecordData r1, RecordData r2) {
            return r1.createTime.compareToIgnoreCase(r2.createTime);
        }
    }

    /**
     * Record handler.
     * 
     */
    public static class RecordHander extends Handler {
        /**
         * The SoftReference lets the activity be reclaimed while messages are pending; a cleared
         * reference makes handleMessage return without doing anything.
         */
        public SoftReference activityRef;

        public RecordHander(RecordListActivity activity) {
            this.activityRef = new SoftReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordListActivity activity = (RecordListActivity) activityRef
                    .get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {

            case 1:
                // Shown as the elapsed time followed by "/60:00".
                activity.recordTime.setText(msg.getData().getString("time") + "/60:00");
                break;
            case 5:
                // No code in this class sends 5, and it is skipped once onDestroy has set
                // isClickRecord. The save runs on a new thread, clears the session active flag set
                // at start, and posts 2 back to this handler.
                if (!activity.isClickRecord) {
                    new Thread() {

                        @Override
                        public void run() {
                            activity.saveRecord();
                            AppSession.getInstance().active = false;
                            Message msg = obtainMessage();
                            msg.what = 2;
                            sendMessage(msg);
                        }

                    }.start();
                }
                break;
            // refresh the record list after saved the record audio
            case 2:
                // Ends the save started by stopRecording: the dialog closes, and the screen either
                // finishes, when the back-button dialog asked to exit, or reloads the list so the
                // new record appears.
                if (activity.progressDialog != null
                        && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                if (activity.isExitAfterStop) {
                    activity.finish();
                    return;
                }
                CMTracer.info("RecordListActivity", "refresh rec list!");

                activity.refreshRecordList();
                break;
            case 3:
                if (activity.progressDialog != null
                        && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                // arg1 is the tapped position set by the decrypt thread; the record and the
                // current name list go to the detail screen as Serializable extras.
                int position = msg.arg1;
                RecordData data = activity.records.get(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("recordData", data);
                bundle.putSerializable("nameList", activity.nameList);
                intent.putExtras(bundle);
                intent.setClass(activity, RecordDetailActivity.class);

                activity.startActivity(intent);
                break;
            default:
                break;
            }

        }
    }

    /**
     * Set only by Yes in the back-button dialog and read by handler message 2.
     */
    public boolean isExitAfterStop = false;

}
