package ws.cysano.im.ui.dbrestore;

public class DBRestoreAdapter extends android.widget.BaseAdapter {
}
