/*
 * Lists phone numbers with a detail line that depends on a mode: hidden in mode 0, minutes left in
 * mode 1, and texts left or an unlimited label in mode 2. setItems replaces the list with a copy
 * and refreshes. setMode only stores the value, so it takes effect when rows next bind.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.dialog2.ItemAdapter;
import app.product.PaySubsHelper;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.StringHelper;

import ws.cysano.im.telvivex.bean.PhoneBean;

public class UsageAdapter
extends ItemAdapter {
    /**
     * 0 hides the detail, 1 shows minutes and 2 shows texts or unlimited; any other value leaves
     * the detail text as it was.
     */
    public int mode = 0;
    public List<PhoneBean> items = new ArrayList<>();

    public UsageAdapter(Context context) {
        super(context, LayoutIds.usageItem);
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new UsageHolder(view);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public PhoneBean getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Copies newItems, so the list being cleared is always one the adapter created, and the
     * caller's list is neither kept nor emptied.
     */
    public void setItems(List<PhoneBean> newItems) {
        this.items.clear();
        this.items = new ArrayList<>(newItems);
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify observers, so visible rows change only when they next bind.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public class UsageHolder extends ViewHolder {
        public TextView detailView;
        public TextView nameView;
        public TextView numberView;

        public UsageHolder(View view) {
            super(view);
            this.nameView = ((TextView) view.findViewById(ViewIds.nameText));
            this.numberView = ((TextView) view.findViewById(ViewIds.numberText));
            this.detailView = ((TextView) view.findViewById(ViewIds.detailText));
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent) {
            PhoneBean item = UsageAdapter.this.getItem(position);
            this.nameView.setText(item.displayName);
            this.numberView.setText(item.formatNationalNumber());
            // In modes 1 and 2 the detail line shows only when the number is non-empty; mode 0
            // hides it regardless.
            if(StringHelper.isEmpty(item.phoneNumber)) {
                this.detailView.setVisibility(View.GONE);
            }
            else {
                this.detailView.setVisibility(View.VISIBLE);
            }

            switch(UsageAdapter.this.mode) {
                case 0: {
                    this.detailView.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    this.detailView.setText(UsageAdapter.this.context.getString(StringIds.minutesLeft, new Object[]{item.subscriptionType}));
                    break;
                }
                case 2: {
                    // && binds tighter than ||, so a sortOrder of -1 matters only in the
                    // isArGroupPrefix case. A null or empty planCode always gets the texts count.
                    if(!StringHelper.isEmpty(item.planCode) && (PaySubsHelper.isCallplan11Product(item.planCode) || (item.planCode.equals("CM_AND_NEWCALLINGPLAN_01")) || (PaySubsHelper.isArGroupPrefix(item.planCode)) && item.sortOrder == -1)) {
                        this.detailView.setText(StringIds.unlimitedUsage);
                    }
                    else {
                        this.detailView.setText(UsageAdapter.this.context.getString(StringIds.textsLeft, new Object[]{item.retentionDays}));
                    }
                }
            }
        }
    }

}
