/*
 * Lists backup task records in a ListView. setItems copies a BackupTaskList into the adapter's own
 * list, and getView recycles or inflates a row before bindHolder fills it from the BackupRecord at
 * that index. Each row shows the formatted start time as its title, a status line chosen by
 * record.status, a time-and-size line only for status 5, and an action text that statusText builds
 * from record.taskType and record.contentType. createHolder stores the CallHistoryViewHolder as
 * the row's tag, and getView relies on that tag being present on every recycled row.
 */
package call.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.chat.support.DateUtils2;

import app.storage2.AppUtils;

import model.BackupRecord;
import model.BackupTaskList;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class CallHistoryAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public BackupTaskList items;

    public CallHistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new BackupTaskList();
    }

    public void setItems(BackupTaskList items) {
        // Entries are copied rather than the caller's list being kept, so later changes to that
        // list do not show here. A null or empty argument leaves the current rows unchanged but
        // still triggers a refresh.
        if(items != null && items.size() > 0) {
            this.items.clear();
            this.items.addAll(items);
        }
        
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public BackupRecord getItem(int index) {
        return (BackupRecord)this.items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return index;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        view = createHolder(view);
        CallHistoryViewHolder holder = (CallHistoryViewHolder)view.getTag();
        bindHolder(index, view, holder);

        return view;
    }

    public final View createHolder(View view) {
        // A null view means there is nothing to recycle: the row layout is inflated, its four text
        // views are looked up once, and they are cached in the tag.
        if(view == null) {
            CallHistoryViewHolder holder = new CallHistoryViewHolder();
            view = inflater.inflate(ResourceIdsGroupG.resourceIdLowerK7, null);
            holder.title = (TextView)view.findViewById(ResourceIds2.resourceIdP2);
            holder.status = (TextView)view.findViewById(ResourceIds2.resourceIdQ2);
            holder.duration =(TextView)view.findViewById(ResourceIds2.resourceIdO2);
            holder.action = (TextView)view.findViewById(ResourceIds2.resourceIdN2);
            view.setTag(holder);
        }
        else {
            CallHistoryViewHolder holder = (CallHistoryViewHolder)view.getTag();
        }

        return view;
    }

    public final void bindHolder(int index, View view, CallHistoryViewHolder holder) {
        final BackupRecord record = getItem(index);
        holder.title.setText(DateUtils2.formatDateTimeUs(AppUtils.formatDateTime(record.startTime), context));

        // Statuses 0 to 4 blank the status line without resetting its color. Statuses 5, 6 and 7
        // set both text and color, and any other value leaves the view as it was.
        switch(record.status) {
            case 0:
               holder.status.setText("");
               break;
            case 1:
                holder.status.setText("");
                break;
            case 2:
            case 3:
            case 4:
                holder.status.setText("");
                break;
            case 5:
                holder.status.setText(ResourceIds3.resourceIdLowerW3);
                holder.status.setTextColor(context.getResources().getColor(ColorRes.resourceIdLowerY));
                break;
            case 6:
                holder.status.setText(ResourceIds3.resourceIdLowerO3);
                holder.status.setTextColor(context.getResources().getColor(ColorRes.resourceIdL));
                break;
            case 7:
                holder.status.setText(ResourceIds3.resourceIdLowerX3);
                holder.status.setTextColor(context.getResources().getColor(ColorRes.resourceIdL));
                break;
        }

        if(5 == record.status) {
            long timeRemain = record.endTime - record.startTime;
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(AppUtils.formatTimeAndSize(context, timeRemain, record.dataSize));
        }
        else {
            holder.duration.setVisibility(View.GONE);
        }

        // taskType 0 always uses the "1" action text, and taskType 1 uses the record's
        // contentType; any other type shows nothing.
        if(record.taskType == 0) {
            holder.action.setText(statusText(context, "1"));
        }
        else if(record.taskType == 1) {
            holder.action.setText(statusText(context, record.contentType));
        }
        else {
            holder.action.setText("");
        }
    }

    public class CallHistoryViewHolder {
        public TextView title;
        public TextView status;
        public TextView duration;
        public TextView action;
    }

    /**
     * Returns a newline-joined stack of string resources that grows with the action type: "0"
     * gives two lines, "1" gives three, "2" or "3" gives four, and anything else gives an empty
     * string. actionType must not be null, because equals is called on it.
     */
    public final String statusText(Context context, String actionType) {
        if(actionType.equals("0")) {
            return context.getString(ResourceIds3.resourceIdLowerT3)+"\n"+context.getString(ResourceIds3.resourceIdLowerU3);
        }
        else if(actionType.equals("1")) {
            return context.getString(ResourceIds3.resourceIdLowerT3)+"\n"
                    +context.getString(ResourceIds3.resourceIdG4)+"\n"
                    +context.getString(ResourceIds3.resourceIdLowerU3);
        }
        else if(actionType.equals("3") || actionType.equals("2")) {

            return context.getString(ResourceIds3.resourceIdLowerT3)+"\n"
                    +context.getString(ResourceIds3.resourceIdG4)+"\n"
                    +context.getString(ResourceIds3.resourceIdLowerU3)+"\n"
                    +context.getString(ResourceIds3.resourceIdLowerV3);
        }
        else {
            return "";
        }
    }
}
