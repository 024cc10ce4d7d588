/*
 * Runs a walkie-talkie recording dialog for one chat group message. onCreate registers a receiver
 * for an incoming call and for a lost connection, finds the views, and reads the message and group
 * from the extras. It then creates an upload task and a walkie-talkie request, starts a 200 ms
 * timer that redraws the volume icon, and attaches itself to the shared FileProgressHandler. The
 * dialog buttons, the back key, the receiver and onStop all end in userStopRecording, which stops
 * the recorder, records the result on the upload task, and finishes with a "success" or "fail"
 * extra based on durationMs. onDestroy unregisters the receiver and detaches from
 * FileProgressHandler.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import app.core3.BroadcastActions;
import app.db2.ChatGroupMessageTable;
import app.profile.UserProfile;
import app.resources.ResourceIds;
import app.chat2.FileProgressHandler;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.core2.AppSession;
import app.transfer.MessageSender;
import app.transfer.UploadTask;
import app.util.PhoneUtils;
import app.walkie.WalkieTalkieManager;
import app.walkie.WalkieTalkieRequest;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.view.BaseActivity;

public class ChatTalkActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChatTalkActivity";

    /**
     * Created in startVolumeTimer and cancelled in onStop.
     */
    public Timer volumeTimer;
    public TextView statusText;
    public ImageView volumeImage;

    public RelativeLayout pressButton;
    public RelativeLayout cancelButton;

    public ISessionInstance sessionInstance;
    public WalkieTalkieInstance walkieTalkie;
    /**
     * Refreshed from walkieTalkie.WTStreamId on every volume tick; a value of zero or less means
     * there is no stream to query.
     */
    public long streamId;
    public int recordResult;
    public UploadTaskCreator uploadTaskCreator = new UploadTaskCreator();
    public int[] sendButtonLocation;

    public Bitmap baseBitmap;
    public BroadcastReceiver stopReceiver;

    public boolean isActive = true;
    /**
     * Set by userStopRecording so onStop does not stop the recording a second time after a button,
     * the back key or a broadcast already did.
     */
    public boolean stoppedByUser = false;

    public ChatGroup group;
    public ChatGroupMessage message;
    public UserProfile userProfile;
    public UploadTask task;
    public AppSession appState;

    /**
     * Compared with 1000 in stopRecording and saved as the message's duration; the code here only
     * reads it.
     */
    public int durationMs;

    public FileProgressHandler fileProgressHandler;

    /**
     * The no-arg Handler runs on the thread that created the activity, and the timer posts message
     * 1 here so the ImageView is only touched on that thread.
     */
    public Handler volumeHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    int volume = readVoiceVolume();

                    Bitmap newBitmap = applyVolumeMask(baseBitmap, volume);
                    volumeImage.setImageBitmap(newBitmap);
                    break;

                default:
                    break;
            }
        }
    };

    // Whitens the rows above the part of the image that matches the volume level
    public static Bitmap applyVolumeMask(Bitmap bitmap, int volume) {

        // Each volume unit is 11% of the height, clamped to 0..1. Volume 5 keeps 55%, so on a
        // 100-pixel icon the top 45 rows turn white, while volume 10 or more keeps the whole icon
        // unchanged.
        int height = bitmap.getHeight();
        double volumePercentage = volume * 0.11;
        if (volumePercentage < 0.0) {
            volumePercentage = 0.0;
        }
        if (volumePercentage > 1.0) {
            volumePercentage = 1.0;
        }

        int keepHeightInPercentage = (int) (height * volumePercentage);

        // Paints on a mutable copy so baseBitmap stays intact for the next tick; each tick
        // allocates a new bitmap.
        Bitmap mask = bitmap.copy(bitmap.getConfig(), true);

        height = height - keepHeightInPercentage;

        int width = bitmap.getWidth();
        Log.i(TAG, "volumePercentage = " + volumePercentage + " height = " + height + " width = " + width);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                int alpha = Color.alpha(color);

                // Keeps each pixel's alpha, so transparent areas stay transparent and only the
                // colour turns white.
                int pixel = Color.argb(alpha, 255, 255, 255);
                mask.setPixel(x, y, pixel);
            }
        }
        return mask;
    }

    /**
     * One receiver is registered under two filters, and either action stops recording as if the
     * user had stopped it; the single unregisterReceiver call in onDestroy removes both
     * registrations.
     */
    public final void registerStopReceiver() {
        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BroadcastActions.chatTalkActivityCallIn.equals(intent.getAction())) {
                    userStopRecording();
                } else if (BroadcastActions.connectStateNoreach.equals(intent.getAction())) {
                    userStopRecording();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BroadcastActions.chatTalkActivityCallIn);
        IntentFilter netConnectionFilter =
                new IntentFilter(BroadcastActions.connectStateNoreach);
        PhoneUtils.registerNotExportedReceiver(this, stopReceiver, filter);
        PhoneUtils.registerNotExportedReceiver(this, stopReceiver, netConnectionFilter);
    }

    private void startVolumeTimer()
    {
        TimerTask task = new TimerTask() {
            public void run() {
                volumeHandler.sendEmptyMessage(1);
            }
        };
        volumeTimer = new Timer();
        // The first tick fires at once and then every 200 ms on the timer's own thread;
        // volumeHandler moves the drawing onto the activity's thread.
        volumeTimer.scheduleAtFixedRate(task, 0, 200);
    }

    private int readVoiceVolume()
    {
        streamId = walkieTalkie.WTStreamId;
        int volumeLevel = 0;
        if (streamId > 0)
        {
            volumeLevel = sessionInstance.GetVoiceVolume(streamId);
            Log.i(TAG, "volumeLevel = " + volumeLevel);
        }
        return volumeLevel;
    }

    /**
     * Deletes the message row by id, drops its upload task and finishes with "result" set to
     * "fail". Both outcomes use RESULT_OK, so the caller must read the extra.
     */
    private void failRecord() {
        markMessageRead();

        uploadTaskCreator.removeUploadTask(task);
        Intent data = new Intent();
        data.putExtra("result", "fail");
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The extras must hold chatGroupMessage, chatGroup and sendButtonLocation. createRecord needs
     * userProfile, group and message, so they are read first, and the timer starts only after
     * walkieTalkie and sessionInstance are set.
     */
    private void initSession() {
        appState = AppSession.getOrCreateInstance(this);
        userProfile = appState.getMyProfile();

        walkieTalkie = Jucore.getInstance().getWalkieTalkie();
        sessionInstance = Jucore.getInstance().getSessionInstance();

        Bundle bundle = getIntent().getExtras();
        message = (ChatGroupMessage) bundle.getSerializable("chatGroupMessage");
        group = (ChatGroup) bundle.getSerializable("chatGroup");
        sendButtonLocation = bundle.getIntArray("sendButtonLocation");

        createRecord();
        startVolumeTimer();
    }

    private void initRecorder() {
        fileProgressHandler = FileProgressHandler.getInstance();
        fileProgressHandler.setTitleView(statusText);
        fileProgressHandler.setTalkActivity(this);
    }

    private void initViews() {
        statusText = (TextView) findViewById(Ids.chat_talk_status_text);
        statusText.setText(Strings.recording_start);

        // The volume timer draws the volume over this icon from its first tick.
        volumeImage = (ImageView) findViewById(R.id.chat_talk_volume_image);
        baseBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.walkie_talkie_icon);

        pressButton = (RelativeLayout) findViewById(Ids.dialog_layout_button);
        pressButton.setOnClickListener(this);

        cancelButton = (RelativeLayout) findViewById(Ids.dialog_cancel);
        cancelButton.setOnClickListener(this);
    }

    public final void createRecord() {
        // The public user id is narrowed to int for the upload task.
        task = uploadTaskCreator.createGroupUploadTask(group, message,
                (int) userProfile.publicUserId);

        WalkieTalkieManager.createWalkieTalkie(new WalkieTalkieRequest(task, 0, message.id));
    }

    /**
     * Clears the view and activity held by the shared FileProgressHandler so it no longer points
     * at this activity.
     */
    private void releaseAudio() {
        fileProgressHandler.setTitleView(null);
        fileProgressHandler.setTalkActivity(null);
    }

    private void markMessageRead() {
        ChatGroupMessageTable.deleteMessageById(message.id, ChatTalkActivity.this);
    }

    private void finishSuccess() {
        reportDuration(durationMs);

        Intent data = new Intent();
        data.putExtra("result", "success");
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Stores the duration in the message row's "data3" column.
     */
    private void reportDuration(int duration) {
        ChatGroupMessageTable
                .updateColumnById(ChatTalkActivity.this, message.id, duration, "data3");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Stops recording on key-down of back and still passes the event on to super.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                userStopRecording();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The return code from WTStopRecord goes to MessageSender and the upload task. Durations over
     * 1000 ms then succeed and anything up to and including 1000 ms fails; for example, 800 ms
     * deletes the message.
     */
    public void stopRecording() {

        recordResult = walkieTalkie.WTStopRecord();
        if (task != null) {
            MessageSender.postAlbumProgress(task.taskId,recordResult);
            task.duration = durationMs;
            task.result = recordResult;
        }
        if (durationMs > 1000) {

            finishSuccess();
        } else {
            failRecord();
        }

    }

    public void userStopRecording() {
        stoppedByUser = true;
        stopRecording();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Ids.dialog_layout_button || id == Ids.dialog_cancel) {
            userStopRecording();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Layouts.chat_talk_dialog);

        registerStopReceiver();
        initViews();
        initSession();
        initRecorder();

        // Set true here and reset to false in onStop.
        appState.isActive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopReceiver);
        releaseAudio();
    }

    @Override
    public void onStop() {
        super.onStop();
        if ( volumeTimer != null ) {
            volumeTimer.cancel();
        }

        // Leaving the screen without an earlier stop ends the recording through the same success
        // or fail path.
        if (!stoppedByUser) {
            userStopRecording();
        }

        appState.isActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
