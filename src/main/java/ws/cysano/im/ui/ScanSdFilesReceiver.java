package ws.cysano.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for the end of the media scanner's run over the SD card. The photo and video screens
 * keep a slot for one and unregister it when they stop.
 */
public class ScanSdFilesReceiver extends BroadcastReceiver {
    public boolean scanFinished;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
            scanFinished = true;
        }
    }
}
