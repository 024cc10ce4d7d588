/*
 * Shows one saved voice record, plays its WAV copy, and lets the user rename, share or delete it.
 * The record and the list of existing names arrive as intent extras from the list screen. Playback
 * runs on a PcmPlayerThread while a Timer posts elapsed-time messages every second to the
 * main-thread handler, which updates the time label and seek bar. The fields isPlaying, timer and
 * pcmPlayerThread hold the playback state: startPlayRecord sets them, stopPlayRecord clears them,
 * and onDestroy stops any playback still running. Renaming checks the shared name list before the
 * record's manifest is rewritten.
 */
package ws.cysano.im.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.CloudAlertManager;
import app.dialog2.MessageDialog;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import resources.ResourceLayouts;
import resources.StringRes;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.SoftKeyboardUtil;
import app.voice.PcmPlayerThread;

import call.alert.CallPlusManager;

import app.record.RecordFileExporter;

import syvevia.DocUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Voice Recorder detail screen.
 */
public class RecordDetailActivity extends BaseActivity implements OnClickListener {

    /**
     * True from the start of startPlayRecord until stopPlayRecord runs; the play button toggles on
     * it, and onDestroy and the delete dialog use it to stop playback first.
     */
    public boolean isPlaying = false;
    public RecordData recordData;
    public ImageView recordStop;
    public ImageView reRecord;
    public ImageView share;
    public TextView curTime;
    public TextView totalTime;
    public TextView createTime;
    public TextView recordName;
    /**
     * Names of all listed records without their extensions, as built by the list screen;
     * renameRecordFile rejects any new name found here.
     */
    public ArrayList<String> nameList;

    public ChatTalkSeekBar recStopSeekBar;

    public Timer timer; // update progress for cur time text and seek bar
    /**
     * Whole seconds since startTime, recomputed on each timer tick.
     */
    public long playedTime;

    public Date startTime; // playback start time
    public PcmPlayerThread pcmPlayerThread;
    /**
     * Created on the main thread, so messages posted from the timer thread and the player thread
     * are handled there and may touch views. Message 1 ends playback, 2 carries the formatted time
     * in the "time" bundle entry, and 3 carries seek-bar progress in arg1.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = null;
            switch (msg.what) {
            // No code in this class sends 1 or 3; the handler is handed to
            // PcmPlayerThread.prepare. On 1 the bar is reset and, if a player thread still exists,
            // playback state is cleared through stopPlayRecord.
            case 1:
                recStopSeekBar.setProgress(0);
                if (pcmPlayerThread != null) {
                    stopPlayRecord();
                }
                break;
            case 2:
                data = msg.getData();
                curTime.setText(data.getString("time"));
                break;
            case 3:
                recStopSeekBar.setProgress(msg.arg1);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceLayouts.record_detail);
        findViewById(ResourceIds2.common_back_btn).setOnClickListener(this);
        findViewById(ResourceIds2.record_rename_btn).setOnClickListener(this);
        setTitleText(this.getString(StringRes.record_detail_title));

        // Views must be bound before getDataAndInitializeView writes the record's texts into them.
        bindView();
        getDataAndInitializeView();
    }

    @Override
    public void onDestroy() {
        // Stopping here cancels the timer and the player thread, so neither keeps posting to the
        // handler after the screen is gone.
        if (isPlaying) {
            stopPlayRecord();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // go home if pending
        if (BaseActivity.pendingFlag) {
            // pendingFlag is static on BaseActivity, so once it is set anywhere, this screen sends
            // the user to MainActivity one time; clearing it after startActivity keeps later
            // resumes from redirecting again.
            Intent intent1 = new Intent(this, MainActivity.class);
            intent1.putExtra("valut", true);
            startActivity(intent1);
            BaseActivity.pendingFlag = false;
        }
    }

    private void bindView() {
        recordStop = (ImageView) findViewById(ResourceIds2.record_play_btn);
        recordStop.setOnClickListener(this);

        reRecord = (ImageView) findViewById(ResourceIds2.record_delete_btn);
        reRecord.setOnClickListener(this);

        share = (ImageView) findViewById(ResourceIds2.record_share_btn);
        share.setOnClickListener(this);

        curTime = (TextView) findViewById(ResourceIds2.record_cur_time);
        totalTime = (TextView) findViewById(ResourceIds2.record_total_time);
        recordName = (TextView) findViewById(ResourceIds2.record_name);
        createTime = (TextView) findViewById(ResourceIds2.record_create_time);
        recStopSeekBar = (ChatTalkSeekBar) findViewById(ResourceIds2.record_seek_bar);
    }

    @SuppressWarnings("unchecked")
    private void getDataAndInitializeView() {
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            // Both extras are put by the list screen's handler before it starts this activity; if
            // either is missing, its field stays null.
            recordData = (RecordData) bundle.getSerializable("recordData");
            nameList = (java.util.ArrayList<String>) bundle
                    .getSerializable("nameList");
        }
        if (recordData != null) {
            // In either mode, the title shown is the stored file name passed through
            // DocUtils.stripExtension.
            if (recordData.compatibleMode == 1) {
                recordName.setText(DocUtils.stripExtension(recordData.fileName));
            } else {
                recordName.setText(DocUtils.stripExtension(recordData.fileName));
            }

            createTime.setText(recordData.createTime);
            // Duration and creation time are stored as ready-formatted strings, so they are shown
            // as they are.
            totalTime.setText(recordData.duration);
        }

    }

    private void openShareScreen() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", recordData);
        intent.setClass(this, RecordShareActivity.class);
        intent.putExtras(bundle);
        // Request code 6 goes with the record, which is passed under the "data" key.
        startActivityForResult(intent, 6);
    }

    @Override
    public void onClick(View v) {
        // Clicks within one second of the previous one are dropped, so a double tap cannot start
        // and at once stop playback or open two dialogs.
        if (ClickGuard.isFastClickWithin(1000L)) {// for spam click
            return;
        }

        final int id = v.getId();
        if (id == ResourceIds2.common_back_btn) {
            this.finish();
        } else if (id == ResourceIds2.record_play_btn) {
            if (!isPlaying) {
                startPlayRecord();
            } else {
                stopPlayRecord();
            }
        } else if (id == ResourceIds2.record_rename_btn) {
            renameRecord();
        } else if (id == ResourceIds2.record_share_btn) {
            openShareScreen();
        } else if (id == ResourceIds2.record_delete_btn) {
            // If a cloud alert is due, it is shown instead and the delete dialog is skipped for
            // this click.
            if (CloudAlertManager.getInstance().showCmnAlertIfDue(
                    RecordDetailActivity.this)) {
                return;
            }
            final MessageDialog messageDialog = new MessageDialog(
                    RecordDetailActivity.this);
            messageDialog.setTitle(StringRes.recentCall_dialog_title_delete);
            messageDialog.showMessage(StringRes.delete_sure_one_new);
            messageDialog.setConfirmButton(
                    StringRes.dialog_btn_ok,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (messageDialog != null
                                    && messageDialog.isShowing()) {
                                messageDialog.dismiss();
                            }
                            // Playback is stopped first so the timer and player thread end before
                            // the files and this screen go away.
                            if (isPlaying) {
                                stopPlayRecord();
                            }

                            new RecordFileExporter(RecordDetailActivity.this,
                                    recordData.filePath).deleteFiles();
                            RecordDetailActivity.this.finish();
                        }
                    });
            messageDialog.setCancelButton(
                    StringRes.dialog_btn_cancel, null);
            messageDialog.show();
        }
    }

    /**
     * Rename record file.
     * 
     * @param newName
     * @return true if rename success.
     */
    public final boolean renameRecordFile(String newName) {
        // Names are compared without their extension, as the list screen builds them. The record's
        // own current name is in the list, so renameRecord filters out an unchanged name before
        // calling here.
        if (nameList.contains(newName)) {
            showRecordNameExistForRenameDialog();
            return false;
        }
        // The file name becomes newName plus ".wav", the manifest beside the data file is deleted,
        // and the record is exported again. For example, filePath "/r/7/a.dat" drops its last four
        // characters to "/r/7/a" and becomes "/r/7/a.manifest". On IOException the old name is
        // restored and exported again, and false is returned; true means the export under the new
        // name succeeded.
        if (recordData.compatibleMode == 1) {
            String oldName = recordData.fileName;
            recordData.fileName = newName + ".wav";
            String path = recordData.filePath;
            String mfPath = path.substring(0, path.length() - 4);
            mfPath = mfPath + ".manifest";
            File temp = new File(mfPath);
            if (temp.exists()) {
                FileUtils.deleteFile(new File(mfPath));
            }
            RecordFileExporter recordExporter = new RecordFileExporter(this, recordData.filePath);
            try {
                recordExporter.exportRecord(recordData);
            } catch (IOException e) {
                e.printStackTrace();
                recordData.fileName = oldName;
                try {
                    recordExporter.exportRecord(recordData);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return false;
            }
        } else {
            // Same steps as the mode 1 branch.
            String oldName = recordData.fileName;
            recordData.fileName = newName + ".wav";
            String path = recordData.filePath;
            String mfPath = path.substring(0, path.length() - 4);
            mfPath = mfPath + ".manifest";
            File temp = new File(mfPath);
            if (temp.exists()) {
                FileUtils.deleteFile(new File(mfPath));
            }
            RecordFileExporter recordExporter = new RecordFileExporter(this, recordData.filePath);
            try {
                recordExporter.exportRecord(recordData);
            } catch (IOException e) {
                e.printStackTrace();
                recordData.fileName = oldName;
                try {
                    recordExporter.exportRecord(recordData);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Record name already exist dialog.
     */
    public final void showRecordNameExistForRenameDialog() {
        final MessageDialog messageDialog = new MessageDialog(
                RecordDetailActivity.this);
        messageDialog.setTitle(StringRes.record_exist_title);
        // The message string is HTML, so it is rendered as spanned text.
        messageDialog.showSpannedMessage(Html.fromHtml(this.getResources()
                .getString(StringRes.recordExist)));
        messageDialog.setExtraButton(
                StringRes.dialog_btn_ok,
                null);
        messageDialog.show();
    }

    /**
     * Shows a dialog for entering a new record name.
     */
    public final void renameRecord() {
        String tempName;
        final MessageDialog messageDialog = new MessageDialog(this);
        final EditText input = messageDialog.showTextInput();
        // The input starts with the current name without its extension, with the cursor at its
        // end.
        if (recordData.compatibleMode == 1) {
            tempName = DocUtils.stripExtension(recordData.fileName);
            input.setText(tempName);
            input.setSelection(tempName.length());
        } else {
            tempName = DocUtils.stripExtension(recordData.fileName);
            input.setText(tempName);
            input.setSelection(tempName.length());
        }
        messageDialog
                .setTitle(StringRes.record_dialog_title_change_name);
        messageDialog.showMessage(StringRes.record_label_change_name);
        messageDialog.alignMessageLeft();
        messageDialog.setCancelButton(
                StringRes.dialog_btn_cancel,
                null);
        final String origin = tempName;
        messageDialog.setConfirmButton(
                StringRes.dialog_btn_ok,
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The input is trimmed, so "  a  " is saved as "a". An empty or unchanged
                        // name closes the dialog without renaming, and the title changes only when
                        // renameRecordFile reports success.
                        String newName = input.getText().toString().trim();
                        messageDialog.dismiss();
                        if (!origin.equals(newName) && !newName.equals("")) {
                            if (renameRecordFile(newName)) {
                                recordName.setText(newName);
                            }
                        }
                    }

                });
        messageDialog.show();
        // The keyboard is raised for the input once the dialog is on screen.
        SoftKeyboardUtil.showKeyboard(input, this);
    }

    private void sendTimeMessage() {
        // Runs on the Timer thread; the result goes through the handler so the label is set on the
        // main thread. For example, 65,400 ms elapsed gives 65 seconds after integer division,
        // which is then formatted by CallPlusManager.formatDuration.
        Message msg = handler.obtainMessage();
        msg.what = 2;
        Date endTime = new Date();
        // seconds
        playedTime = (endTime.getTime() - startTime.getTime()) / 1000;

        String str = CallPlusManager.formatDuration(playedTime);
        Bundle bundle = new Bundle();
        bundle.putString("time", str);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * start play record.
     */
    public final void startPlayRecord() {
        try {
            isPlaying = true;
            // The button switches to the pause image before the player is prepared.
            recordStop.setBackgroundResource(ResourceIds.record_pause_bg);
            pcmPlayerThread = new PcmPlayerThread();
            // The player reads the decrypted WAV copy at wavPath, not the encrypted filePath, and
            // reports back through this activity's handler.
            pcmPlayerThread.prepare(recordData.wavPath, handler);
            pcmPlayerThread.start();
            startTime = new Date();
            timer = new Timer("recordTimer");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    sendTimeMessage();
                }
            };
            // The first tick runs at once, then one every 1000 ms.
            timer.schedule(timerTask, 0, 1000);
            CMTracer.info("RecordDetailActivity", "startPlayRec()");
        } catch (Exception e) {
            CMTracer.error("RecordDetailActivity", "wav play prepare() failed");
        }
    }

    /**
     * stop play record.
     */
    public final void stopPlayRecord() {
        // Nulling pcmPlayerThread below makes the handler's message 1 skip this method once
        // playback was already stopped; the null checks let it run even when the timer or player
        // was never created.
        isPlaying = false;
        recordStop.setBackgroundResource(ResourceIds.record_play_bg);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (pcmPlayerThread != null) {
            pcmPlayerThread.stopPlayback();
            pcmPlayerThread = null;
        }

        // The bar and label return to zero so the next play starts from the beginning on screen.
        recStopSeekBar.setProgress(0);
        curTime.setText("00:00");
        CMTracer.info("RecordDetailActivity", "stopPlayRec()");
    }
}
