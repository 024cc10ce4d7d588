/*
 * Extends Android's CountDownTimer to report the remaining time to one EventListener as a
 * days-hours-minutes-seconds string with a finished flag. onTick passes through notifyTick, while
 * onFinish reports zero as finished.
 */
package app.dialog;

import android.os.CountDownTimer;

import app.callbacks.EventListener;

public class FreeCountdownTimer extends CountDownTimer {
    /**
     * The only receiver for ticks and the finish; while it is null, notifyTick and onFinish report
     * nothing.
     */
    private EventListener listener;

    public FreeCountdownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);//直接调用指定了总时间及间隔时间的构造方法
        notifyTick(millisInFuture);
    }

    /**
     * Splits the remaining milliseconds by whole-unit division and drops leftover milliseconds;
     * hours and minutes are zero-padded but seconds are not. For 3,725,000 ms it yields 0 days, 1
     * hour, 2 minutes and 5 seconds, giving "0d 01h 02m 5s".
     */
    private String formatTime(long millisUntilFinished){
        // 计算剩余的天
        long day = millisUntilFinished / (1000 * 60 * 60 * 24);

        // 计算剩余的小时
        long hour = (millisUntilFinished - day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);

        // 计算剩余的分钟
        long minutes = (millisUntilFinished - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60)) / (1000 * 60);

        // 计算剩余的秒
        long second = (millisUntilFinished - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60) - minutes * (1000 * 60)) / (1000);

        StringBuilder buffer = new StringBuilder();
        if(day>0) {
            buffer.append(day);
            buffer.append("d ");
        }else
            buffer.append("0d ");
        if(hour>0) {
            buffer.append(hour < 10 ? "0" : "");
            buffer.append(hour);
            buffer.append("h ");
        }else
            buffer.append("00h ");

        if(minutes>0) {
            buffer.append(minutes < 10 ? "0" : "");
            buffer.append(minutes);
            buffer.append("m ");
        }else
            buffer.append("00m ");
        if(second>0) {
            buffer.append(second);
            buffer.append("s");
        }else
            buffer.append("00s  ");
        return  buffer.toString();
    }

    /**
     * The finished flag is true only when exactly zero remains; any positive value, even under a
     * second, is reported as still running.
     */
    public void notifyTick(long millisUntilFinished) {
        if (listener == null) {
            return;
        }
        if (millisUntilFinished == 0) {
            listener.onEvent(formatTime(millisUntilFinished), true);
        } else {
            listener.onEvent(formatTime(millisUntilFinished), false);
        }
    }

    public void setTickListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinish() {
        // An exception thrown by the listener is caught and dropped, so it never leaves the
        // timer's finish callback.
        try {
            if (listener != null) {
                listener.onEvent(formatTime(0), true);
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        notifyTick(millisUntilFinished);
    }
}
