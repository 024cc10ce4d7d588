package adapter;

import android.content.Context;

import java.util.List;

/** The recordings list of the message screen: RecordAdapter rows, refreshed by updateData. */
public class RecordMsgAdapter extends RecordAdapter {

    public RecordMsgAdapter(Context context, List records) {
        super(context, records);
    }

    public void updateData(List records) {
        setData(records);
    }
}
