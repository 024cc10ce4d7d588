package ws.cysano.im.ui.dbrestore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ws.cysano.im.R;

/**
 * One row per database backup file, showing its name.
 */
public class DBRestoreAdapter extends BaseAdapter {
    public Context context;
    public String[] fileNames;

    public DBRestoreAdapter(Context context, String[] fileNames) {
        this.context = context;
        this.fileNames = fileNames;
    }

    @Override
    public int getCount() {
        return fileNames.length;
    }

    @Override
    public Object getItem(int position) {
        return fileNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.dbrestore_list_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.dbrestore_item)).setText(fileNames[position]);
        return convertView;
    }
}
