/*
 * Runs the voicemail settings screen for one stored phone number. The user can switch voicemail on
 * or off, choose the default or a custom greeting, record a custom greeting of up to a minute,
 * play either greeting, and upload the recording. Clicks go through onClick to the recording,
 * playback and voicemailSetter calls. Each server request shows the non-cancelable progress dialog
 * and arms a five-second timeout, and settingsReceiver handles the broadcast answers. Timer and
 * worker threads post to handler by message code so that view changes run on the thread that built
 * the activity. Custom greetings are kept encrypted under the user's voicemail directory, and the
 * plain copies in its temp subdirectory are deleted by onDestroy.
 */
package ws.cysano.im.ui.telvivex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core3.BroadcastActions;
import app.callforward.TelviVexCallback;
import app.callforward.TelviVexSettingUpdater;
import app.config.AppPaths;
import app.crypto2.LocalCrypto;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import call.alert.CallPlusManager;
import app.permission.PermissionManager;
import ws.cysano.im.R;
import app.core2.AppSession;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.StringHelper;
import app.voice.PcmPlayerThread;
import app.voice.VoiceMailUtils;
import app.voice.VoiceRecorder;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.CMCheckBox;

public class VoiceMailSetActivity extends BasePrivateActivity implements View.OnClickListener {
    public RadioButton defaultGreetingRadio;
    public ImageView playGreetingButton;
    public RadioButton customGreetingRadio;
    public ImageView playVoicemailButton;
    public TextView timeText;
    public TextView uploadButton;
    public RelativeLayout customGreetingLayout;
    public CMCheckBox voicemailSwitch;
    
    public VoiceRecorder recorder;
    public MediaPlayer mediaPlayer;
    public PcmPlayerThread voicemailPlayer;
    
    /**
     * Recording and the two kinds of playback exclude each other: onClick and toggleRecording
     * check these flags before starting any of them.
     */
    public boolean isRecording = false;
    public boolean isPlayingVoicemail = false;
    public boolean isPlayingGreeting = false;
    
    /**
     * Plain PCM file of the custom greeting. initFields sets it to a decrypted copy in temp, and
     * encryptAndUpload replaces it with the recorder's fresh file.
     */
    public String localFilePath;
    public String phoneNumber;
    public PhoneBean phoneBean;
    public TelviVexCallback voicemailSetter;
    
    /**
     * recordTimer ticks once a second while recording, and each tick measures elapsed whole
     * seconds from recordStartTime.
     */
    public Timer recordTimer;
    public Date recordStartTime;
    public long elapsedSeconds;
    public VoiceMailUtils uploader;
    /**
     * One shared timer runs the request timeouts, and timeoutTask is the one currently pending, so
     * a new request can cancel it.
     */
    public Timer timeoutTimer = new Timer();
    private TimerTask timeoutTask;
    public LoadingDialog progressDialog;

    /**
     * isVoicemailEnabled follows the on/off state the server confirmed. isVoicemailToggle is set
     * once a confirmed change arrives and makes sendVoicemailSettings resend on/off instead of the
     * greeting choice.
     */
    public boolean isVoicemailEnabled = false;
    public boolean isVoicemailToggle = false;
    
    private void initViews() {
        voicemailSwitch = (CMCheckBox) findViewById(R.id.voicemail_checkBox);
        voicemailSwitch.setOnClickListener(this);
        defaultGreetingRadio = (RadioButton) findViewById(R.id.default_greeting_radio);
        defaultGreetingRadio.setOnClickListener(this);
        playGreetingButton = (ImageView) findViewById(R.id.play_default_greeting_img);
        playGreetingButton.setOnClickListener(this);
        customGreetingRadio = (RadioButton) findViewById(R.id.custom_greeting_radio);
        customGreetingRadio.setOnClickListener(this);
        playVoicemailButton = (ImageView) findViewById(R.id.play_custom_greeting_img);
        playVoicemailButton.setOnClickListener(this);
        customGreetingLayout = (RelativeLayout) findViewById(R.id.custom_greeting_layout);
        timeText = (TextView) findViewById(R.id.voicemail_time_txt);
        uploadButton = (TextView) findViewById(R.id.voicemail_upload_btn);
        uploadButton.setOnClickListener(this);
        // Not cancelable, so only a broadcast answer, the finished encryption or the timeout can
        // close it while a request is pending.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * Listens for two actions: the result of a settings request and the status of a file upload.
     */
    private void registerSettingsReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
        filter.addAction(BroadcastActions.voicemailUploadFile);
        safeRegisterReceiver(settingsReceiver, filter);
    }

    public BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the session is idle and dialogs may be shown.
            if(AppSession.getInstance().isIdle 
    		&& isDialogEnabled()){
                String action = intent.getAction();
                if("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
                    boolean success = intent.getBooleanExtra("param_staus", false);
                    if(success) {
                        // The bean, including any local edits made before the request, is stored
                        // under the current user id only after the server confirms.
                        CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
                        // Runs unless the screen already had voicemail on and the bean still has
                        // it on. Example: stored false with bean 1 gives enabled true and toggle
                        // true; stored true with bean 0 gives enabled false and toggle true.
                        if(!isVoicemailEnabled || phoneBean.useVoicemail != 1) {
                            isVoicemailEnabled = phoneBean.useVoicemail == 1;
                            isVoicemailToggle = true;
                        }
                        CMTracer.info("VoiceMailSetActivity", "bean.forwardDestCode-----callback-----------" + phoneBean.forwardDestCode);
                    } else {
                        // A missing errCode reads as -1, so it also shows the failure toast.
                        int errCode = intent.getIntExtra("errCode", -1);
                        if(errCode == -2 || errCode == -1) {
                            Toast.makeText(context, R.string.vip_phone_sip_param_update_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    // Closing the dialog on success and on failure keeps the pending TimeoutTask
                    // from offering a retry.
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else if (BroadcastActions.voicemailUploadFile.equals(action)) {
                    Bundle bundle = intent.getExtras();
                    int fileNumber = bundle.getInt("fileStatus");
                    // 12 marks a finished upload
                    if (fileNumber == 12) {
                        // Encryption runs on its own thread while the returned url becomes the
                        // voicemail id and is sent with the greeting choice. Handler case 4 later
                        // closes the dialog once encryption ends.
                        encryptAndUpload();
                        phoneBean.voicemailId = bundle.getString("url");
                        voicemailSetter.updatePhone(phoneBean.defaultGreetings, phoneBean.voicemailId, phoneBean);
                        scheduleTimeout();
                    } else {
                        // Any upload status other than the finished one closes the dialog and
                        // reports the upload as failed.
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MessageDialog uploadFailDialog = new MessageDialog(VoiceMailSetActivity.this);
                        uploadFailDialog.setTitle(R.string.str_error);
                        uploadFailDialog.showMessage(R.string.str_upload_voicemail_failed);
                        uploadFailDialog.setExtraButton(R.string.str_ok, null);
                        uploadFailDialog.show();
                    }
                }
            }
        }
    };

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes: 1 ends whichever playback is running, 2 is a recording tick, 4 is finished
            // encryption and 5 shows the upload button again.
            switch (msg.what) {
            case 1:
                if (voicemailPlayer != null) {
                    if (isPlayingVoicemail) {
                        stopPlayback(0);
                    } else {
                        stopPlayback(1);
                    }
                }
                break;
            case 2:
                String time = msg.getData().getString("time");
                timeText.setText(time);
                // The one-minute cap relies on formatDuration producing exactly "01:00" at sixty
                // elapsed seconds.
                if (time.equals("01:00")) {
                    stopRecording();
                }
                break;
            case 4:
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Runs after encryption whether or not it succeeded. It swaps the upload button
                // for the play button of the new recording.
                uploadButton.setVisibility(View.GONE);
                playVoicemailButton.setVisibility(View.VISIBLE);
                timeText.setText(R.string.str_upload_finished);
                MessageDialog uploadFileDialog = new MessageDialog(VoiceMailSetActivity.this);
                uploadFileDialog.setTitle(R.string.upload_title);
                uploadFileDialog.showMessage(R.string.upload_file_info);
                uploadFileDialog.setExtraButton(R.string.str_ok, null);
                uploadFileDialog.show();
                break;
            case 5:
                uploadButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }
    };


    /**
     * Called from the timer thread, so the dialog is built on the UI thread. Exit closes the
     * screen, and Retry shows the progress dialog again and resends through sendVoicemailSettings,
     * which arms a new timeout.
     */
    private void showRetryDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                MessageDialog retryDialog = new MessageDialog(VoiceMailSetActivity.this);
                retryDialog.setTitle(R.string.upload_title);
                retryDialog.showMessage(R.string.upload_error);
                retryDialog.setConfirmButton(R.string.exit,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                finish();
                            }
                        });
                retryDialog.setCancelButton(R.string.retry,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if(progressDialog != null && !progressDialog.isShowing()) {
                                    progressDialog.show();
                                }
                                sendVoicemailSettings();
                            }
                        });
                retryDialog.show();
            }
        });
    }

    private void initFields() {
        phoneNumber = getIntent().getStringExtra("phone_number");
        TextView numberText = (TextView) findViewById(R.id.vip_phone_numebr_txt);
        // When no bean exists for this user and number, the screen closes and the rest of the
        // setup is skipped.
        phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);
        if(phoneBean == null) {
            finish();
            return;
        }
        CMTracer.info("VoiceMailSetActivity", "forwardDestCode:" + phoneBean.forwardDestCode);
        voicemailSetter = new TelviVexSettingUpdater();
        createVoicemailDirs();
        // An unchecked switch keeps its state from the layout.
        if(phoneBean.useVoicemail == 1) {
            voicemailSwitch.setChecked(true);
            isVoicemailEnabled = true;
        } else {
            isVoicemailEnabled = false;
        }
        String keyword = phoneBean.keyword;
        // A custom greeting can be played only with a voicemail id, a keyword path and an existing
        // file at that path. Otherwise the play button is hidden and the local choice falls back
        // to the default greeting.
        if(StringHelper.isEmpty(phoneBean.voicemailId) || StringHelper.isEmpty(keyword) 
        		|| !new File(keyword).exists()) {
            playVoicemailButton.setVisibility(View.GONE);
            phoneBean.defaultGreetings = 1;
        } else {
            LocalCrypto crypto = new LocalCrypto();
            // The decrypted copy takes the last path segment of the encrypted file. Example:
            // keyword "/a/42/g.pcm" for user 42 gives voicemailRoot + "42/temp/g.pcm".
            int lastIndexOf = keyword.lastIndexOf("/");
            String fileName = keyword.substring(lastIndexOf + 1);
            localFilePath = AppPaths.voicemailRoot
                    + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp/" + fileName;
            crypto.decryptFileWithIndex(keyword, localFilePath, AppSession.getInstance().getCurrentUserId());
        }
        updateGreetingChoice(phoneBean.defaultGreetings);
        numberText.setText(phoneBean.formatNationalNumber());
        // The recorder is given handler, through which it can post messages such as the
        // upload-button code.
        recorder = VoiceRecorder.getInstance(handler, true);
        uploader = new VoiceMailUtils(this);
    }

    /**
     * Creates the user's voicemail directory and its temp subdirectory. initFields calls it before
     * decrypting, because the decrypted copy is written into temp.
     */
    public final void createVoicemailDirs() {
        String voicemailDir = AppPaths.voicemailRoot
                + String.valueOf(AppSession.getInstance().getCurrentUserId());
        File file = new File(voicemailDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        String voicemailTempDir = voicemailDir + "/temp";
        File tempFile = new File(voicemailTempDir);
        if (!tempFile.exists()) {
            tempFile.mkdirs();
        }
    }

    /**
     * Goes on only when requestPermissions returns true. If the microphone permission is granted
     * later, the callback calls this method again, and a denial does nothing. Recording can't
     * start or stop while either greeting plays.
     */
    public final void toggleRecording() {
        if (requestPermissions("VoiceMailSetActivityClickVoiceBtn", "microphone", true,
                new String[]{ Manifest.permission.RECORD_AUDIO}, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted(PermissionManager.PermissionResult result) {
                toggleRecording();
            }

            @Override
            public void onDenied(PermissionManager.PermissionResult result, boolean neverAsk) {

            }
        }) && !isPlayingVoicemail && !isPlayingGreeting) {
            if (!isRecording) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }

    public final MediaPlayer createMediaPlayer() {
        MediaPlayer player = null;
        // The Chinese greeting resource is chosen when the app language is "zh", and the other one
        // otherwise.
        if ("zh".equals(AppStateUtil.getLanguage2())) {
            player = MediaPlayer.create(this, R.raw.default_greeting_zh);
        } else {
            player = MediaPlayer.create(this, R.raw.default_greeting);
        }
        // MediaPlayer.create returns a prepared player, and stopping it moves it to the stopped
        // state, where the prepare() call in startPlayback is allowed.
        player.stop();
        return player;
    }

    /**
     * Type 1 plays the bundled default greeting and any other type plays the custom PCM file at
     * localFilePath on a PcmPlayerThread.
     */
    public final void startPlayback(int type) {
        if (type == 1) {
            if(mediaPlayer == null) {
                mediaPlayer = createMediaPlayer();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Finishing playback releases the player, so the next play builds a new one
                    // through createMediaPlayer.
                    stopPlayback(1);
                }
            });
            try {
                mediaPlayer.prepare();
                mediaPlayer.start();
                playGreetingButton.setBackgroundResource(R.drawable.btn_pause);
                isPlayingGreeting = true;
            } catch (IllegalStateException e) {
                // If prepare or start throws, the exception is printed and the greeting-playing
                // flag and button keep their idle state.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The flag is set before the thread starts, so a click that arrives during playback
            // stops it instead of starting a second player.
            isPlayingVoicemail = true;
            playVoicemailButton.setBackgroundResource(R.drawable.btn_pause);
            voicemailPlayer = new PcmPlayerThread();
            voicemailPlayer.prepare(localFilePath, handler);
            voicemailPlayer.start();
        }
    }

    /**
     * 1 selects the default greeting and any other value selects the custom one, whose recording
     * controls are shown only in that case.
     */
    public final void updateGreetingChoice(int isDefault) {
        if (isDefault == 1) {
            defaultGreetingRadio.setChecked(true);
            customGreetingRadio.setChecked(false);
            customGreetingLayout.setVisibility(View.GONE);
        } else {
            defaultGreetingRadio.setChecked(false);
            customGreetingRadio.setChecked(true);
            customGreetingLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void encryptAndUpload() {
        new Thread() {
            public void run() {
                LocalCrypto crypto = new LocalCrypto();
                String filePath = recorder.getPcmPath();
                // The encrypted copy goes outside temp by removing every "temp/" from the path, so
                // it survives the temp cleanup in onDestroy. Example: ".../42/temp/r.pcm" becomes
                // ".../42/r.pcm".
                String objectPath = filePath.replace("temp/", "");
                boolean isSuccessful = crypto.encryptFileWithIndex(
                        recorder.getPcmPath(), objectPath,
                        AppSession.getInstance().getCurrentUserId());
                if (isSuccessful) {
                    // The previous encrypted greeting is found by the same path mapping from the
                    // old plain file and is deleted only after the new one was written.
                    if (localFilePath != null) {
                        String tempFile = localFilePath.replace("temp/", "");
                        FileUtils.deleteFile(new File(tempFile));
                    }
                    phoneBean.keyword = objectPath;
                    localFilePath = recorder.getPcmPath();
                } else {
                    CMTracer.info("VoiceMailSetActivity", "encrypt File error! ");
                }
                // Code 4 is posted in both outcomes, so the UI leaves the uploading state even if
                // encryption failed.
                Message message = handler.obtainMessage();
                message.what = 4;
                handler.sendMessage(message);
            }
        }.start();
    }
    
    public final void uploadVoicemail() {
        showErrorDialog();
        // The upload starts only while the session is idle, and its result comes back as the
        // upload broadcast handled in settingsReceiver.
        if(AppSession.getInstance().isIdle) {
            progressDialog.show();
            uploader.uploadVoiceMail(recorder.getPcmPath());
        }
    }

    public final void sendVoicemailSettings() {
        // Without an uploaded voicemail id the custom greeting can't be used, so the request falls
        // back to the default greeting.
        if(StringHelper.isEmpty(phoneBean.voicemailId)) {
            phoneBean.defaultGreetings = 1;
        }
        // The progress dialog is shown before the idle check and closed again when the session
        // isn't idle, since no request is sent then.
        progressDialog.show();
        if(!AppSession.getInstance().isIdle) {
            progressDialog.dismiss();
            return;
        }
        // When a confirmed on/off change exists, the switch state is resent. Otherwise the
        // greeting choice and voicemail id are sent.
        if (isVoicemailToggle) {
        	if (phoneBean.useVoicemail == 1) {
        		voicemailSetter.deletePhone(phoneBean.useVoicemail, phoneBean);
        	} else {
        		voicemailSetter.deletePhone(phoneBean.useVoicemail, phoneBean);
        	}
        } else {
            voicemailSetter.updatePhone(phoneBean.defaultGreetings,
                    phoneBean.voicemailId, phoneBean);
        }
        
        scheduleTimeout();
    }

    /**
     * Warns that voicemail is on with the custom greeting chosen but no recording is stored.
     */
    public final void showNoRecordingDialog() {
        MessageDialog noRecordingDialog = new MessageDialog(this);
        noRecordingDialog.setTitle(R.string.callplan_warn);
        noRecordingDialog.showMessage(R.string.voicemail_noset_msg);
        noRecordingDialog.setExtraButton(R.string.str_ok, null);
        noRecordingDialog.show();
    }

    /**
     * Exit discards the unsaved recording. Save starts the upload and leaves the screen open until
     * the user goes back again.
     */
    public final void showExitConfirmDialog() {
        MessageDialog editNotSaveDialog = new MessageDialog(this);
        editNotSaveDialog.setTitle(R.string.voicemail_warn);
        editNotSaveDialog.showMessage(R.string.voicemail_change_msg);
        editNotSaveDialog.setCancelButton(R.string.str_exit, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        editNotSaveDialog.setConfirmButton(R.string.save, new View.OnClickListener() {
            public void onClick(View v) {
                uploadVoicemail();
            }
        });
        editNotSaveDialog.show();
    }
    
    public final void startRecording() {
        ImageView volumeImage = (ImageView) findViewById(R.id.volume_leval);
        // The volume image is the record button, and it gets this activity as its click listener
        // here.
        volumeImage.setOnClickListener(this);
        // 1000 means the recorder has started
        if (recorder.startRecording() == 1000) {
            recordStartTime = new Date();
            recordTimer = new Timer("recordTimer");
            TimerTask task = new TimerTask() {
                public void run() {
                    sendElapsedTime();
                }
            };
            // The first tick runs at once and shows zero seconds, then one tick comes each second.
            recordTimer.schedule(task, 0, 1000);
            isRecording = true;
            // The upload button stays hidden while recording, and handler case 5 shows it again.
            uploadButton.setVisibility(View.GONE);
            volumeImage.setBackgroundResource(R.drawable.spread_video);
        }

    }
    
    public final void stopRecording() {
        ImageView volumeImage = (ImageView) findViewById(R.id.volume_leval);
        // Clears the flag and cancels the timer so that no further ticks come in. Nulling
        // recordTimer lets onDestroy skip it.
        isRecording = false;
        volumeImage.setBackgroundResource(R.drawable.spread_voice);
        recorder.stopRecording();
        if(recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }
    
    /**
     * Type 1 stops and releases the default-greeting player, and any other type stops the PCM
     * thread. The matching player must be non-null.
     */
    public final void stopPlayback(int type) {
        if (type == 1) {
            isPlayingGreeting = false;
            playGreetingButton.setBackgroundResource(R.drawable.btn_play);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            isPlayingVoicemail = false;
            playVoicemailButton.setBackgroundResource(R.drawable.btn_play);
            voicemailPlayer.stopPlayback();
            voicemailPlayer = null;
        }
    }

    /**
     * Runs on the timer thread and hands the formatted time to handler as code 2. Whole seconds
     * come from integer division, so 61500 ms gives 61.
     */
    private void sendElapsedTime() {
        Message message = handler.obtainMessage();
        message.what = 2;
        Date recordEndTime = new Date();
        long diff = recordEndTime.getTime() - recordStartTime.getTime();
        elapsedSeconds = diff / 1000;
        String time = CallPlusManager.formatDuration(elapsedSeconds);
        Bundle data = new Bundle();
        data.putString("time", time);
        message.setData(data);
        handler.sendMessage(message);
    }
    
    /**
     * A back press while recording only stops the recording. With voicemail on and the custom
     * greeting chosen, an unsaved recording (upload button visible) asks to save, a missing stored
     * recording warns and stays, and every other case leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isRecording) {
            stopRecording();
        } else if(phoneBean.useVoicemail == 1){
            if(phoneBean.defaultGreetings == 0) {
                if(uploadButton.getVisibility() == View.VISIBLE) {
                    showExitConfirmDialog();
                } else if(StringHelper.isEmpty(phoneBean.keyword)){
                    showNoRecordingDialog();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back) {
            onBackPressed();
        } else if (id == R.id.custom_greeting_radio) {
            progressDialog.show();
            // After the click the custom radio is normally checked, giving 0 (custom). The choice
            // is sent at once and the layout follows.
            int mIsDefaultGreeting = !customGreetingRadio.isChecked()?1:0;
            phoneBean.defaultGreetings = mIsDefaultGreeting;
            voicemailSetter.updatePhone(mIsDefaultGreeting, phoneBean.voicemailId, phoneBean);
            scheduleTimeout();
            updateGreetingChoice(mIsDefaultGreeting);
        } else if (id == R.id.default_greeting_radio) {
            progressDialog.show();
            // Any running recording is stopped before the custom controls are hidden.
            int mIsDefaultGreeting = defaultGreetingRadio.isChecked()?1:0;
            phoneBean.defaultGreetings = mIsDefaultGreeting;
            if(isRecording) {
                stopRecording();
            }
            updateGreetingChoice(mIsDefaultGreeting);
            voicemailSetter.updatePhone(phoneBean.defaultGreetings, phoneBean.voicemailId, phoneBean);
            scheduleTimeout();
        } else if (id == R.id.voicemail_checkBox) {
            showErrorDialog();
            if(AppSession.getInstance().isIdle) {
                progressDialog.show();
                // The bean takes the opposite of the switch's current state and the switch is set
                // to match. Switching off also sets voicemailSwitchedOff. The result comes back
                // through settingsReceiver.
                if (voicemailSwitch.isChecked() == false) {
                    phoneBean.useVoicemail = 1;
                    voicemailSwitch.setChecked(true);
                } else {
                    phoneBean.useVoicemail = 0;
                    phoneBean.voicemailSwitchedOff = 1;
                    voicemailSwitch.setChecked(false);
                }
                voicemailSetter.deletePhone(phoneBean.useVoicemail, phoneBean);
                scheduleTimeout();
                CMTracer.info("VoiceMailSetActivity", "bean.forwardDestCode-----switch-----------" + phoneBean.forwardDestCode);
            }
        } else if (id == R.id.voicemail_upload_btn) {
            uploadVoicemail();
        } else if (id == R.id.volume_leval) {
            toggleRecording();
        } else if (id == R.id.play_custom_greeting_img) {
            // Custom playback toggles on each click but is ignored while recording or while the
            // default greeting plays. The default-greeting branch below mirrors it.
            if (!isRecording && !isPlayingGreeting) {
                if (!isPlayingVoicemail) {
                    startPlayback(0);
                } else {
                    stopPlayback(0);
                }
            }
        } else if (id == R.id.play_default_greeting_img) {
            if (!isRecording && !isPlayingVoicemail) {
                if (!isPlayingGreeting) {
                    startPlayback(1);
                } else {
                    stopPlayback(1);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before initViews, and initViews must run before initFields, which
        // reads the switch, radios and play button. The receiver is registered last.
        setContentView(R.layout.activity_voicemail_set);
        findViewById(R.id.back).setOnClickListener(this);
        setTitleText(getString(R.string.sys_setting_callplan_voicemail));
        initViews();
        initFields();
        registerSettingsReceiver();
    }

    /**
     * Cancels any pending timeout so that only the latest request's five-second window can close
     * the dialog and offer a retry.
     */
    private void scheduleTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = new TimeoutTask();
        timeoutTimer.schedule(timeoutTask, 5000);
    }

    // Dismisses the progress dialog and offers a retry when no answer came in time
    public class TimeoutTask extends TimerTask{

        @Override
        public void run() {
            // Runs on the timer thread, and it acts only if no answer closed the dialog first.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                showRetryDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops both timers, any recording and any playback before the activity goes away.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if(recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if(isRecording) {
            recorder.stopRecording();
        }
        if (voicemailPlayer != null) {
            voicemailPlayer.stopPlayback();
        }
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(settingsReceiver != null) {
            try {
                // Unregistering errors are swallowed, for example when the receiver was never
                // registered because initFields closed the screen.
                unregisterReceiver(settingsReceiver);
            } catch(Exception ignored) {
            }
        }
        String voicemailDir = AppPaths.voicemailRoot
                + String.valueOf(AppSession.getInstance().getCurrentUserId()) + "/temp";
        // Deletes temp with the decrypted greeting and the raw recording, while the encrypted
        // greeting stays in the user's directory.
        FileUtils.deleteDirectory(voicemailDir);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground stops a recording, while playback is left running.
        if(isRecording) {
            stopRecording();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
