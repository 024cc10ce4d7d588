/*
 * Shows one saved voice record passed in through intent extras and lets the user play, pause,
 * rename, share or delete it. onCreate wires the views and reads the RecordData and the sibling
 * name list. It closes at once when voiceId, duration or path is missing, and otherwise registers
 * handler with the Jucore session callback. Message 30 on that handler carries the playback
 * position that moves the seek bar and time label. Playback goes through the walkie-talkie
 * instance, is stopped in onStop and torn down in onDestroy; renaming rewrites the record's
 * manifest and deleting removes its files and closes the screen.
 */
package ws.cysano.im.ui.record;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog2.MessageDialog;
import app.record.RecordFileExporter;
import syvevia.DocUtils;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.record2.RecordFileSaver;
import app.chat.support.DateUtils2;
import app.util.ClickGuard;
import app.util.FileUtils;
import app.util.SoftKeyboardUtil;
import app.util.StringHelper;
import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieInstance;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.view.ChatTalkSeekBar;
import ws.cysano.im.ui.view.BaseActivity;

public class RecordMsgDetailActivity extends BaseActivity implements
        View.OnClickListener {
    public TextView fileNameText;
    public TextView titleText;
    public TextView descriptionText;
    public TextView timeText;
    public ImageView playButton;
    public ImageView deleteButton;
    public ImageView shareButton;
    public ChatTalkSeekBar seekBar;
    /**
     * True while the play button shows pause; togglePlayback flips it, and updateProgressFrom and
     * onStop clear it.
     */
    public boolean isPlaying = false;
    
    /**
     * Record on show, deserialized from the "recordData" extra; renameRecord edits its fileName in
     * place.
     */
    public RecordData rec;
    /**
     * Length parsed from rec.duration, 0 when missing or not numeric, which makes onCreate finish;
     * it is also the divisor in updateProgressFrom.
     */
    public long duration;
    public long voiceId;
    public String path;
    
    /**
     * Extension-stripped names of all listed records, from the "nameList" extra; renameRecord
     * rejects a new name already found here.
     */
    public ArrayList nameList;
    
    /**
     * Source of the playback messages delivered to handler; its handler is cleared in onDestroy.
     */
    public ISessionCallback sessionCallback;
    
    public IWalkieTalkieInstance walkieTalkie;

    /**
     * Looks up the controls and makes this activity the click listener for play, delete and share.
     * It must run after setContentView and before loadIntentData, which writes into fileNameText,
     * titleText and descriptionText.
     */
    private void initViews() {
        playButton = (ImageView) findViewById(ResourceIds2.record_detail_play);
        playButton.setOnClickListener(this);
        
        deleteButton = (ImageView) findViewById(ResourceIds2.record_detail_delete);
        deleteButton.setOnClickListener(this);
        
        shareButton = (ImageView) findViewById(ResourceIds2.record_detail_share);
        shareButton.setOnClickListener(this);
        
        timeText = (TextView) findViewById(ResourceIds2.record_detail_time);
        descriptionText = (TextView) findViewById(ResourceIds2.record_detail_description);
        fileNameText = (TextView) findViewById(ResourceIds2.record_detail_file_name);
        titleText = (TextView) findViewById(ResourceIds2.record_detail_title);
        seekBar = (ChatTalkSeekBar) findViewById(ResourceIds2.record_detail_seekbar);
    }
    
    /**
     * Copies the extras into fields and fills the labels; when rec is absent the fields keep 0 or
     * null, so the checks in onCreate close the screen.
     */
    private void loadIntentData() {
        Intent intent = this.getIntent();
        
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            rec = (RecordData) bundle.getSerializable("recordData");
            nameList = (ArrayList) bundle.getSerializable("nameList");
        }
        
        if (rec != null) {
            // Either compatibility mode shows the file name with its extension stripped, while the
            // title shows the full name.
            if (rec.compatibleMode == 1) {
                String name = DocUtils.stripExtension(rec.fileName);
                this.fileNameText.setText(name);
            } else {
                this.fileNameText.setText(DocUtils.stripExtension(rec.fileName));
            }
            titleText.setText(rec.fileName);
            descriptionText.setText(rec.description);
            voiceId = rec.voiceId;
            // Only an all-digit string is parsed, so "125" gives 125 while "" or "12s" give 0.
            duration = StringHelper.isEmpty(rec.duration) || !rec.duration.matches("\\d+") ? 0 : Long.parseLong(rec.duration);
            path = rec.filePath;
        }

        // Taken from the Jucore singleton; play, pause and stop all go through this instance.
        walkieTalkie = Jucore.getInstance().getWalkieTalkie();
    }

    /**
     * Opens RecordShareActivity with the record under "data" and isMsgRecord set, using request
     * code 6.
     */
    private void shareRecord() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", rec);
        bundle.putBoolean("isMsgRecord", true);
        intent.setClass(this, RecordShareActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 6);
    }

    @Override
    public void onClick(View v) {
        // Returns early when ClickGuard reports another click within 1000 ms.
        if (ClickGuard.isFastClickWithin(1000)) {
            return;
        }
        
        int viewId = v.getId();
        if (viewId == ResourceIds2.title_back) {
            finish();
        } else if (viewId == ResourceIds2.record_detail_play) {
            // Toggling first means isPlaying already holds the new state when the icon is chosen.
            togglePlayback(voiceId, path);
            updatePlayButtonIcon();
        } else if (viewId == ResourceIds2.record_detail_rename) {
            showRenameDialog();
        } else if (viewId == ResourceIds2.record_detail_share) {
            shareRecord();
        } else if (viewId == ResourceIds2.record_detail_delete) {
            // The record is deleted only from the confirm button; cancel just closes the dialog.
            final MessageDialog deleteDialog = new MessageDialog(this);
            deleteDialog.setTitle(ResourceIds3.record_delete_title);
            deleteDialog.showMessage(ResourceIds3.record_delete_message);
            deleteDialog.setConfirmButton(ResourceIds3.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != deleteDialog && deleteDialog.isShowing()) {
                        deleteDialog.dismiss();
                    }

                    // Deletes the files for rec.filePath through RecordFileExporter, then closes
                    // the screen because the record no longer exists.
                    RecordFileExporter fileManager = new RecordFileExporter(RecordMsgDetailActivity.this,
                            rec.filePath);
                    fileManager.deleteFiles();
                    RecordMsgDetailActivity.this.finish();
                }
            });
            deleteDialog.setCancelButton(ResourceIds3.cancel, null);
            deleteDialog.show();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must exist before loadIntentData fills them, and the guard below runs before
        // the handler is registered.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(ResourceIdsGroupG.activity_record_msg_detail);
        findViewById(ResourceIds2.title_back).setOnClickListener(this);
        findViewById(ResourceIds2.record_detail_rename).setOnClickListener(this);
        setTitleText(this.getString(ResourceIds3.record_detail_title));
        initViews();
        
        loadIntentData();
        
        // Leaves when the record cannot be played; a zero duration would also make the division in
        // updateProgressFrom impossible.
        if (0 == voiceId || 0 == duration || StringHelper.isEmpty(path)) {
            finish();
            return;
        }
        
        sessionCallback = Jucore.getInstance().getSessionCallback();
        // Without a session callback no position updates arrive, so the screen closes.
        if (null == sessionCallback) {
            finish();
            return;
        }
        sessionCallback.registHandler(handler);
    }
    
    @Override
    public void onDestroy() {
        // Null when onCreate finished early, hence the check.
        if (null != sessionCallback) {
            sessionCallback.clearHandler();
        }

        // Tears down the walkie-talkie that startPlayback may have created through
        // WalkieTalkieManager.
        WalkieTalkieManager.destroyWalkieTalkie();
        
        super.onDestroy();
    }

    /**
     * Created while the activity is constructed, so it runs on the main thread; only what = 30 is
     * handled and every other message is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // playback position update
            case 30:
                // The position arrives in arg2, in the same units as duration.
                int currentTime = msg.arg2;
                updateProgressFrom(currentTime);
                break;
            }
        }
    };

    /**
     * Maps a position to a percentage for the seek bar: with duration 40 and position 10 the bar
     * gets 10*100/40 = 25. A position at or past duration counts as the end, so the voice is
     * stopped and the bar, icon and time label are reset.
     */
    private void updateProgressFrom(int currentTime) {
        int progress = currentTime * 100 / (int) duration;
        seekBar.setProgress(progress);
        timeText.setText(DateUtils2.formatDuration(currentTime));

        if (currentTime >= duration) {
            walkieTalkie.WTStopVoice(voiceId);
            seekBar.setProgress(0);
            isPlaying = false;
            updatePlayButtonIcon();
            timeText.setText("00:00");
        }
    }
    
    /**
     * Shown when the requested name already exists; the message string is HTML, hence
     * Html.fromHtml.
     */
    private void showRenameError() {
        MessageDialog md = new MessageDialog(this);
        md.setTitle(ResourceIds3.record_rename_failed_title);
        md.showSpannedMessage(Html.fromHtml(getResources().getString(
                ResourceIds3.record_name_exists)));
        md.setExtraButton(ResourceIds3.confirm, null);
        md.show();
        
    }
    
    /**
     * Returns true only when the new manifest was written. The new name always gets ".wav"
     * appended, matching the extension stripped for display, so "memo" is stored as "memo.wav".
     */
    private boolean renameRecord(String fileName) {
        // Compares against extension-stripped names with equals, so "memo" clashes with an
        // existing "memo.wav" but not with "Memo.wav".
        if (nameList.contains(fileName)) {
            showRenameError();
            return false;
        }
        
        if (rec.compatibleMode == 1) {
            String oldName = rec.fileName;
            rec.fileName = fileName + ".wav";
            // The manifest path is filePath with its last four characters replaced, so "/d/r1.abc"
            // becomes "/d/r1.manifest"; filePath must end in a four-character extension.
            String path = rec.filePath.substring(0, rec.filePath.length() - 4)
                    + ".manifest";
            // The old manifest is removed before the new one is written, so after a failed write
            // none exists until the restore below.
            File file = new File(path);
            if (file.exists()) {
                FileUtils.deleteFile(file);
            }
            RecordFileSaver saver = new RecordFileSaver(this, rec.filePath);
            try {
                saver.writeManifest(rec);
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the old name is put back and written again so the manifest matches
                // rec; a second failure is only logged and the method still returns false.
                rec.fileName = oldName;
                try {
                    saver.writeManifest(rec);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return false;
            }
            
        } else {
            // Same steps as the compatibility-mode branch: new name, manifest deleted and
            // rewritten, old name restored on failure.
            String oldName = rec.fileName;
            rec.fileName = fileName + ".wav";
            String path = rec.filePath.substring(0, rec.filePath.length() - 4)
                    + ".manifest";
            File file = new File(path);
            if (file.exists()) {
                FileUtils.deleteFile(file);
            }
            RecordFileSaver saver = new RecordFileSaver(this, rec.filePath);
            try {
                saver.writeManifest(rec);
            } catch (IOException e) {
                e.printStackTrace();
                rec.fileName = oldName;
                try {
                    saver.writeManifest(rec);
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Prefills the input with the current name minus its extension and puts the cursor at its end.
     */
    private void showRenameDialog() {
        final MessageDialog dialog = new MessageDialog(this);
        
        final EditText editText = dialog.showTextInput();
        final String original;
        if (rec.compatibleMode == 1) {
            original = DocUtils.stripExtension(rec.fileName);
        } else {
            original = DocUtils.stripExtension(rec.fileName);
        }
        editText.setText(original);
        editText.setSelection(original.length());
        
        dialog.setTitle(ResourceIds3.record_rename_title);
        dialog.showMessage(ResourceIds3.record_rename_message);
        dialog.alignMessageLeft();
        dialog.setCancelButton(ResourceIds3.cancel, null);
        dialog.setConfirmButton(ResourceIds3.confirm,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String rename = editText.getText().toString().trim();
                        dialog.dismiss();
                        // An unchanged name or one that is blank after trimming is ignored without
                        // touching any file.
                        if (original.equals(rename) || rename.equals("")) {
                            return;
                        }
                        // rename file
                        boolean renameResult = renameRecord(rename);
                        // The label changes only when the manifest was rewritten.
                        if (renameResult) {
                            fileNameText.setText(rename);
                        }

                    }
                });

        dialog.show();
        // Opens the soft keyboard straight away for the input field.
        SoftKeyboardUtil.showKeyboard(editText, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        
        // Playback is stopped whenever the screen leaves view; voiceId is 0 only when no usable
        // record was loaded.
        if (null != walkieTalkie && 0 != voiceId) {
            isPlaying = false;
            walkieTalkie.WTStopVoice(voiceId);
            updatePlayButtonIcon();
        }
    }

    /**
     * Shows pause while playing and play otherwise, so callers set isPlaying first.
     */
    public final void updatePlayButtonIcon() {
        if (this.isPlaying) {
            playButton.setBackgroundResource(ResourceIds.record_pause);
        } else {
            playButton.setBackgroundResource(ResourceIds.record_play);
        }
    }
    
    /**
     * Opens MainActivity with the "valut" extra when BaseActivity.pendingFlag is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (BaseActivity.pendingFlag) {
            Intent lockIntent = new Intent(this, MainActivity.class);
            lockIntent.putExtra("valut", true);
            startActivity(lockIntent);
            // Cleared after launching so the next resume does not open MainActivity again.
            BaseActivity.pendingFlag = false;
        }
    }
    
    // When press paly button this method will be called:
    public final void togglePlayback(long voiceId, String path) {
        // A tap while playing pauses the voice; otherwise playback starts through startPlayback.
        if (this.isPlaying) {
            this.isPlaying = false;
            walkieTalkie.WTPauseVoice(voiceId);
        } else {
            this.isPlaying = true;
            startPlayback(voiceId, path);
        }
    }
    
    public void startPlayback(long voiceId, String path) {
        // When WTPlayVoice returns false for voiceId, a WalkieTalkieRequest for path and voiceId
        // goes to WalkieTalkieManager.createWalkieTalkie instead.
        if (!walkieTalkie.WTPlayVoice(voiceId)) {
            WalkieTalkieRequest request = new WalkieTalkieRequest(
                    2, path, voiceId);
            WalkieTalkieManager.createWalkieTalkie(request);
        }
    }

}
