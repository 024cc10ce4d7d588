package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.record.RecordData;

/**
 * Rows of voice recordings (RecordData): the shown name, and the creation time with the duration.
 * getItem gives the RecordData of the row.
 */
public class RecordAdapter extends BaseAdapter {

    public final Context context;
    public List records;

    public RecordAdapter(Context context, List records) {
        this.context = context;
        this.records = records == null ? new ArrayList() : records;
    }

    public void setData(List records) {
        this.records = records == null ? new ArrayList() : records;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** The row: a vertical block of title and detail, then whatever addExtras puts on the right. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(Color.BLACK);
            TextView detail = new TextView(context);
            detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            detail.setTextColor(Color.GRAY);
            texts.addView(title);
            texts.addView(detail);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            addExtras(row);
            convertView = row;
        } else {
            row = (LinearLayout) convertView;
        }
        RecordData record = (RecordData) records.get(position);
        LinearLayout texts = (LinearLayout) row.getChildAt(0);
        ((TextView) texts.getChildAt(0)).setText(titleOf(record));
        ((TextView) texts.getChildAt(1)).setText(detailOf(record));
        bindExtras(row, record);
        return convertView;
    }

    protected void addExtras(LinearLayout row) {
    }

    protected void bindExtras(LinearLayout row, RecordData record) {
    }

    private static boolean has(String s) {
        return s != null && !s.isEmpty();
    }

    protected String titleOf(RecordData record) {
        if (has(record.fileShowName)) return record.fileShowName;
        if (has(record.showName)) return record.showName;
        return has(record.fileName) ? record.fileName : "";
    }

    protected String detailOf(RecordData record) {
        String time = has(record.createTime) ? record.createTime : "";
        String duration = has(record.duration) ? record.duration : "";
        if (time.isEmpty()) return duration;
        return duration.isEmpty() ? time : time + "  " + duration;
    }
}
