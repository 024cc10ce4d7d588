package ws.cysano.im.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.core2.AppSession;

public class InitThread extends Thread {
    public Context context;
    public StartListener listener;
    public AppSession dataManager;

    public InitThread(Context context, StartListener listener) {
        this.context = context;
        dataManager = AppSession.getOrCreateInstance(this.context);
        this.listener = listener;
    }

    public interface StartListener {
        void onHolderStart();
    }

    public final void initData() {
        dataManager.loadRecentContacts();
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (listener != null) {
                    listener.onHolderStart();
                }
            }

        }
    };

    @Override
    public void run() {
        initData();
        handler.sendEmptyMessage(0);
    }

}
