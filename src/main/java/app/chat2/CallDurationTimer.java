/*
 * Shows a live call duration in a TextView, refreshed once per second. A java.util.Timer thread
 * computes whole seconds since startTime, formats them and posts the text in a Bundle to the
 * Handler, which sets the view on the thread that built this object rather than on the timer
 * thread. stop reads the timer field, so start must run first.
 */
package app.chat2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import call.alert.CallPlusManager;

import app.resources.ResourceIds3;

public class CallDurationTimer {
    public TextView timeView;
    public String elapsedText;
    public Date startTime;
    public Date now;
    public Context context;
    public CallPlusManager timeFormatter = CallPlusManager.getInstance();
    public long offsetSeconds;

    public CallDurationTimer(TextView timeView, long offset, Context context) {
        this.timeView = timeView;
        this.offsetSeconds = offset;
        this.now = new Date();
        // Backdates the start by the offset so the first tick already counts earlier call time; an
        // offset of 65 puts startTime 65,000 ms in the past.
        this.startTime = new Date(now.getTime() - offset * 1000);
        this.context = context;
    }

    public Timer timer;

    public final int updateWhat = 10;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case updateWhat:
                    Bundle data = msg.getData();
                    elapsedText = data.getString("time");
                    timeView.setText(context.getString(ResourceIds3.callDurationText, elapsedText));
                    break;
            }
        }
    };

    public void stop() {
        timer.cancel();
        // Dropping queued updates after cancel keeps a tick posted just before stopping from
        // rewriting the view later.
        if (handler.hasMessages(updateWhat)) {
            handler.removeMessages(updateWhat);
        }
    }

    public final void updateElapsedTime() {
        now = new Date();
        Message msg = handler.obtainMessage();
        msg.what = updateWhat;

        // Integer division drops partial seconds, so 2,999 ms reads as 2.
        offsetSeconds = (now.getTime() - startTime.getTime()) / 1000;
        String valueTime = CallPlusManager.formatDuration(offsetSeconds);
        Bundle data = new Bundle();
        data.putString("time", valueTime);

        msg.setData(data);
        handler.sendMessage(msg);
    }

    public void start() {
        startTimer();
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    public final void startTimer() {
        timer = new Timer("voipHeartbeatTimer");
        TimerTask timetask = new TimerTask() {
            public void run() {
                updateElapsedTime();
            }
        };
        // Zero delay gives an immediate first update, then one every 1000 ms.
        timer.schedule(timetask, 0, 1000);
    }
}
