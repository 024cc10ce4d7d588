package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import ws.cysano.im.model.record.RecordData;

/**
 * The recording picker: RecordAdapter rows with a play button (id record_send_item_play) and a
 * send button (id record_send_item_send). Both carry the row's RecordData as tag and report taps
 * to the screen's listener.
 */
public class RecordSendAdapter extends RecordAdapter {

    public final View.OnClickListener clickListener;

    public RecordSendAdapter(Context context, List records, View.OnClickListener clickListener) {
        super(context, records);
        this.clickListener = clickListener;
    }

    public void updateData(List records) {
        setData(records);
    }

    @Override
    protected void addExtras(LinearLayout row) {
        ImageView play = new ImageView(context);
        play.setId(ResourceIds2.record_send_item_play);
        play.setBackgroundResource(ResourceIds.record_play);
        play.setOnClickListener(clickListener);
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(dp(36), dp(36));
        playParams.rightMargin = dp(10);
        row.addView(play, playParams);

        ImageView send = new ImageView(context);
        send.setId(ResourceIds2.record_send_item_send);
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setOnClickListener(clickListener);
        row.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void bindExtras(LinearLayout row, RecordData record) {
        row.findViewById(ResourceIds2.record_send_item_play).setTag(record);
        row.findViewById(ResourceIds2.record_send_item_send).setTag(record);
    }
}
