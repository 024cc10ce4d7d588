package ws.cysano.im.ui;

public class ScanSdFilesReceiver extends android.content.BroadcastReceiver {
}
