/*
 * Lists PhoneRecord notes showing countryCode as text and a time derived from phoneNumber, with
 * filtering on areaCode. Two list references are kept: notes is what the list shows, and allNotes
 * is the unfiltered source. NoteFilter builds a subset from allNotes and swaps it into notes, and
 * it switches between the list and the empty view by result count.
 */
package app.notes;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import app.chat.support.DateUtils2;
import app.data.PhoneRecord;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.util.StringHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteAdapter extends BaseAdapter implements Filterable {
    /**
     * The list currently displayed. The filter replaces it, while allNotes keeps the full set to
     * filter from.
     */
    public List<PhoneRecord> notes;
    public List<PhoneRecord> allNotes;
    public Context context;
    public TextView emptyView;
    public ListView listView;
    public NoteFilter filter;

    /**
     * With a non-null list, both fields point to the same instance; with null, each gets its own
     * empty list.
     */
    public NoteAdapter(Context context, List<PhoneRecord> notes, TextView emptyView, ListView listView) {
        this.context = context;
        this.emptyView = emptyView;
        this.listView = listView;
        if(notes != null) {
            this.notes = notes;
            allNotes = notes;
        } else {
            this.notes = new ArrayList<PhoneRecord>();
            allNotes = new ArrayList<PhoneRecord>();
        }
    }

    /**
     * Resets both the shown and the source list without notifying the view itself.
     */
    public void updateNotes(List notes) {
        this.notes = notes;
        allNotes = notes;
    }

    @Override
    public int getCount() {
        return notes == null ? 0 : notes.size();
    }

    @Override
    public PhoneRecord getItem(int position) {
        return notes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever filtering reorders or removes rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteViewHolder holder = null;
        // A recycled convertView already carries its holder in the tag, so inflation and lookups
        // only happen for new rows.
        if (convertView == null) {
            holder = new NoteViewHolder();
            convertView = LayoutInflater.from(context).inflate(ResourceIdsGroupG.note_list_item, null);
            holder.contentView = (TextView) convertView.findViewById(ResourceIds2.note_item_content);
            holder.timeView = (TextView) convertView.findViewById(ResourceIds2.note_item_time);
            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder) convertView.getTag();
        }

        PhoneRecord note = notes.get(position);
        holder.contentView.setText(note.countryCode);
        Log.d("NoteAdapter", "getView() | note.time:" + note.phoneNumber);
        holder.timeView.setText(formatTime(note.phoneNumber));
        return convertView;
    }

    /**
     * The time string is expected as yyyy-MM-dd HH:mm:ss. A time today returns characters 11 to
     * 16, the HH:mm part. A time in the same week returns the weekday name. Any other time returns
     * the first ten characters, the yyyy-MM-dd part. A string that does not parse gives a null
     * Date, which throws inside the try and yields "".
     */
    public final String formatTime(String timeStr) {
        if(StringHelper.isEmpty(timeStr)) {
            return "";
        }

        try {
            Date today = new Date();
            Date then = parseDate(timeStr);
            if(DateUtils.isToday(then.getTime())) {
                Log.d("NoteAdapter", "if(DateUtils.isToday(then.getTime()))");
                return timeStr.substring(11, 16).trim();
            } else if(DateUtils2.isSameWeek(today, then)) {
                Log.d("NoteAdapter", "if(DateUtil.isSameWeekDates(today, then))");
                return DateUtils2.getWeekdayName(timeStr, context);
            } else {
                Log.d("NoteAdapter", "else");
                return timeStr.substring(0, 10);
            }
        } catch (Throwable t) {
            return "";
        }
    }

    public final Date parseDate(String date) {
        // The pattern is parsed with an English locale. With ParsePosition, a failed parse returns
        // null instead of throwing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        ParsePosition pos = new ParsePosition(0);
        return sdf.parse(date, pos);
    }

    @Override
    public Filter getFilter() {
        if(filter == null) {
            filter = new NoteFilter();
        }
        return filter;
    }

    public class NoteViewHolder {
        public TextView contentView;
        public TextView timeView;
    }

    public class NoteFilter extends Filter {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            List<PhoneRecord> newValues = new ArrayList<PhoneRecord>();
            if(TextUtils.isEmpty(constraint)) {
                newValues = allNotes;
            } else {
                for(PhoneRecord record : allNotes) {
                    String areaCode = record.areaCode;
                    // This is a plain substring match on areaCode; records with a null areaCode
                    // never match.
                    if(areaCode != null && areaCode.contains(constraint)) {
                        newValues.add(record);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = newValues;
            results.count = newValues.size();
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            notes = (ArrayList) results.values;
            // A non-empty result shows the list and refreshes it, while an empty result
            // invalidates the data and shows emptyView in place of the list.
            if(results.count > 0) {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
