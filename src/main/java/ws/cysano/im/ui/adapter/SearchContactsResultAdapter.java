package ws.cysano.im.ui.adapter;

public class SearchContactsResultAdapter extends android.widget.BaseAdapter {
}
