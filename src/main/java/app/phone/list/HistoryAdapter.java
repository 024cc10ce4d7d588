/*
 * Shows call history rows. setItems and removeItem change the backing list and trigger a refresh,
 * and each HistoryViewHolder.bindView reads the HistoryBean at its position to fill a contact
 * line, a relative end time, a status cell and a divider. Formatted phone numbers are memoized in
 * a map that all rows share, keyed by the raw number, so CallPlanDao.formatNumber runs once per
 * distinct number for as long as the adapter lives. Each bean's callCount selects both the contact
 * prefix and what the status cell shows.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.db2.CallPlanDao;
import app.dialog2.ItemAdapter;
import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.DateUtil;
import app.util.StringHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.telvivex.bean.HistoryBean;

public class HistoryAdapter extends ItemAdapter {
    public List items = new ArrayList();
    /**
     * Maps each raw number to its formatted form; entries are never removed.
     */
    public Map cache = null;

    public HistoryAdapter(Context context) {
        super(context, ResourceIdsGroupG.resourceIdLowerL8);
        cache = new HashMap();
    }

    public void setItems(List items) {
        // When a different list is passed, the old list is emptied in place before the field
        // switches to the new one. Passing the same list keeps its contents.
        if (this.items != items) {
            this.items.clear();
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // An out-of-range position throws from List.remove, because nothing here catches it.
        this.items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public HistoryBean getItem(int position) {
        // Any failure, such as an out-of-range position or an element that is not a HistoryBean,
        // yields null instead of throwing; bindView treats null as nothing to draw.
        try {
            return (HistoryBean)items.get(position);
        }
        catch(Exception e) {
            return null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new HistoryViewHolder(view);
    }

    public class HistoryViewHolder extends ItemAdapter.ViewHolder {
        public TextView contactView;
        public TextView dateView;
        public TextView statusView;
        public ImageView divider;

        public HistoryViewHolder(View view) {
            super(view);
            contactView = view.findViewById(ResourceIds2.resourceIdMl);
            dateView = view.findViewById(ResourceIds2.resourceIdB4);
            statusView = view.findViewById(ResourceIds2.resourceIdJ5);
            divider = view.findViewById(ResourceIds2.resourceIdZh);
        }

        @Override
        public void bindView(int position, View view, ViewGroup viewGroup) {
            HistoryBean historyBean = getItem(position);

            if(historyBean == null) {
                return;
            }

            String phoneNumberOrigin = historyBean.phoneNumber;

            // The check uses containsKey rather than testing get for null, so a number whose
            // formatting returned null is cached and not formatted again.
            if(cache.containsKey(phoneNumberOrigin) == false) {
                String phoneNumberFormatted = CallPlanDao.formatNumber(phoneNumberOrigin);
                cache.put(phoneNumberOrigin, phoneNumberFormatted);
            }

            String phoneNumberFormatted = (String)cache.get(phoneNumberOrigin);

            if(StringHelper.isEmpty(phoneNumberFormatted)) {
                phoneNumberFormatted = "";
            }

            // callCount 2 or 3 picks one label resource as the prefix; every other value picks the
            // other.
            if(historyBean.callCount == 2 || historyBean.callCount == 3) {
                contactView.setText(context.getText(ResourceIds3.resourceIdKn)+": "
                        +phoneNumberFormatted);
            }
            else {
                contactView.setText(context.getText(ResourceIds3.resourceIdUn)+": "
                        + phoneNumberFormatted);
            }

            dateView.setText(DateUtil.formatDateTimeRelative(context, historyBean.endTime));
            // The default status color is set before the switch, so a recycled row does not keep
            // the alternate color from an earlier bind. A callCount value not listed below leaves
            // the previous text in place.
            statusView.setTextColor(context.getResources().getColor(ColorRes.resourceIdLowerT));

            switch (historyBean.callCount) {
                case -2:
                case 4:
                    statusView.setText(ResourceIds3.resourceIdOl);
                    statusView.setTextColor(context.getResources().getColor(ColorRes.resourceIdL));
                    break;
                case -1:
                case 0:
                    statusView.setText(ResourceIds3.resourceIdOl);
                    statusView.setTextColor(context.getResources().getColor(ColorRes.resourceIdL));
                    break;
                case 1:
                    // Cases 1 and 3 show startTime, split by DateUtil.splitMillis, as a duration.
                    int[] times1 = DateUtil.splitMillis(historyBean.startTime);
                    formatDuration(statusView, times1);
                    break;
                case 2:
                    statusView.setText(ResourceIds3.resourceIdLowerSB);
                    break;
                case 3:
                    int[] times2 = DateUtil.splitMillis(historyBean.startTime);
                    formatDuration(statusView, times2);
                    break;
            }


            // The last row hides its divider without collapsing it, so all rows keep the same
            // height.
            if (position == items.size() - 1) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Pads each part to at least two digits and drops the leading part when it is zero. For
         * example, {0, 5, 7} gives "05:07", while {1, 2, 3} gives "01:02:03".
         */
        public final void formatDuration(TextView durationView, int[] time) {
            NumberFormat formatter = new DecimalFormat("00");
            String timeString = "";

            if (time[0] == 0) {
                timeString = formatter.format(time[1]) + ":" + formatter.format(time[2]);
            } else {
                timeString = formatter.format(time[0]) + ":" + formatter.format(time[1]) + ":" + formatter.format(time[2]);
            }

            durationView.setText(timeString.trim());
        }
    }
}
